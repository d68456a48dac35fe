/*
 * Finds, fetches and verifies the update APK at one fixed path. UpdateDownloadTask streams the
 * file there over HTTP, and UpdateFileTask later returns the same path; both accept it only when
 * isVerified passes. The download deletes the file when an exception occurs or the check rejects
 * it.
 */
package screen

import android.content.Context
import android.os.Environment
import app.punch.VersionInfo
import com.dorvitro.MainActivity
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Where the update APK is kept: the app's external Download folder. */
internal fun updateApkFile(context: Context): File =
    File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-hr_kiosk-update.apk")

/** True when [file] is not empty and, where the release gives a sha256, matches it. */
internal fun isVerified(file: File, info: VersionInfo): Boolean {
    if (!file.isFile || file.length() <= 0L) return false
    // Without a published sha256, any non-empty file passes.
    val expected = info.sha256 ?: return true
    val digest = MessageDigest.getInstance("SHA-256")
    // Hashing 64 KiB at a time keeps the whole APK out of memory.
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, e.g. 0x0a as "0a", giving 64 characters; the
    // expected value is trimmed and compared ignoring case.
    return digest.digest().joinToString("") { "%02x".format(it) }.equals(expected.trim(), ignoreCase = true)
}

/** The downloaded update for [info], or null when none is there or it fails the check. Runs on IO. */
class UpdateFileTask(private val activity: Context, private val info: VersionInfo) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? =
        updateApkFile(activity).takeIf { isVerified(it, info) }
}

/**
 * Downloads the update APK into the Download folder and checks its sha256. Null when the
 * download or the check fails (the caller then hands the download to the system). Runs on IO.
 */
class UpdateDownloadTask(private val activity: MainActivity, private val info: VersionInfo) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? {
        val file = updateApkFile(activity)
        val apkUrl = info.downloadUrl
        // A relative path is joined to the API base after the base's trailing slashes are removed,
        // so a base ending in "/" and a path starting with "/" meet at one slash.
        val url = if (!apkUrl.startsWith("http")) activity.api().baseUrl().trimEnd('/') + apkUrl else apkUrl
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            try {
                // A reply outside 2xx returns before any byte is written, and the finally still
                // disconnects.
                if (connection.responseCode !in 200..299) return null
                file.parentFile?.mkdirs()
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            // A rejected file is deleted, so UpdateFileTask cannot pick it up later.
            if (isVerified(file, info)) file else null.also { file.delete() }
        } catch (e: Exception) {
            file.delete()
            null
        }
    }
}
