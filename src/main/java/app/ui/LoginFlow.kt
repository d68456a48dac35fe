package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Trades the link `token` for an `api_token` bound to this device and stores what the server
 * returns: the shop `server_url`, the device uuid, the store id and the bound employee.
 */
suspend fun loginFlow(activity: MainActivity, token: String, serverUrl: String) {
    val body = JSONObject()
        .put("token", token)
        .put("app_key", "hr_kiosk")
        .apply { activity.config().deviceUuid()?.let { put("device_uuid", it) } }   // only when one is stored
        .put("device_name", activity.config().deviceName())
        .put("app_version", "0.7.0")
        .toString()
    val resp = withContext(Dispatchers.IO) { activity.loginPostRequest(serverUrl, body) }
    val json: JSONObject? = runCatching { JSONObject(resp.body) }.getOrNull()

    if (resp.isOk() && json != null) {
        val apiToken = json.optString("api_token").orEmpty()
        if (apiToken.isBlank()) {
            activity.showInviteError("เซิร์ฟเวอร์ไม่ได้ให้สิทธิ์เข้าใช้งานกลับมา — แจ้ง HR")
            return
        }
        // The shop URL from the server, else the one we were given.
        val shopHost = json.optString("server_url").let { if (it.isBlank()) serverUrl else it }

        // Already paired: the same shop keeps its config but drops the session and cached
        // store name; a different shop resets the config.
        if (activity.config().isPaired()) {
            // Both sides go through normalizeHost, as in the status screen's warning, so that
            // warning and this reset agree.
            val differentShop = MainActivity.normalizeHost(activity.config().serverUrl) != MainActivity.normalizeHost(shopHost)
            if (differentShop) {
                // The reset runs before the writes below, so it cannot wipe the new token and ids.
                activity.config().reset()
            } else {
                activity.config().clearSession()
                activity.config().prefs.edit().putString("store_name", null).apply()
            }
        }

        activity.config().serverUrl = json.optString("server_url").ifBlank { serverUrl }
        activity.config().prefs.edit().putString("api_token", apiToken).apply()
        // Keeps the current uuid when the server sends none.
        activity.config().prefs.edit().putString("device_uuid", json.optString("device_uuid").ifBlank { activity.config().deviceUuid() }).apply()
        // A missing store_id is stored as 0.
        activity.config().prefs.edit().putLong("store_id", json.optLong("store_id", 0L)).apply()
        // With no employee object in the response, the bound_employee keys are not written here.
        json.optJSONObject("employee")?.let { emp ->
            activity.config().prefs.edit().putLong("bound_employee_id", emp.optLong("id", 0L)).apply()
            activity.config().prefs.edit().putString("bound_employee_name", emp.optString("name").let { if (it.isBlank() || it == "null") null else it }).apply()
            activity.config().prefs.edit().putString("bound_employee_code", emp.optString("code").let { if (it.isBlank() || it == "null") null else it }).apply()
        }
        activity.config().prefs.edit().putLong("bootstrap_at_elapsed", -1L).apply()   // reset the bootstrap timestamp
        activity.showHome()
    } else {
        activity.showInviteError(activity.inviteErrorMessage(resp.code, json))
    }
}

/** Launch block for [loginFlow] with the invite token and the shop's base URL. */
class ClaimDeviceTask(val activity: MainActivity, val baseUrl: String, val token: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loginFlow(activity, token, baseUrl)
}
