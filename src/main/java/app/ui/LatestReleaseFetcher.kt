package app.ui

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import app.punch.VersionInfo

/**
 * Fetches the backend's release manifest and returns the release if it is newer than this
 * build (version code 15). Only reports it; nothing is downloaded or installed here.
 * Null on any failure or when there is no newer release.
 */
suspend fun latestReleaseFetcher(host: String): VersionInfo? {
    val info: VersionInfo? = try {
        val obj: JSONObject? = run {
            val base = host.trimEnd('/')
            // current_version_code=15 must stay equal to the 15 compared below, so change both
            // together.
            val endpoint = "/api/app-releases/latest?app_key=hr_kiosk&platform=android&channel=stable&architecture=universal&current_version_code=15"
            val u = URL(base + endpoint)
            val conn = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            val text = try {
                val code = conn.responseCode
                // A non-2xx status leaves the text empty, so obj is null and the result is null.
                if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else ""
            } finally {
                conn.disconnect()
            }
            if (text.isNotBlank()) JSONObject(text) else null
        }
        // A missing version_code reads as 0 and fails the > 15 check.
        val latestVc = obj?.optInt("version_code") ?: 0
        val url = obj?.optString("download_url").orEmpty()
        if (obj != null && obj.optBoolean("ok") && latestVc > 15 && url.isNotBlank()) {
            VersionInfo(
                obj.optString("version"),
                latestVc,
                url,
                obj.optString("sha256").ifBlank { null },
                obj.optBoolean("mandatory"),
                obj.optString("release_notes").ifBlank { null },
            )
        } else {
            null
        }
    } catch (e: Exception) {
        // A malformed URL, network errors, timeouts and bad JSON all end here as null.
        null
    }
    return info
}
