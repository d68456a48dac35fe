package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Claims this device with a pairing code. It posts the code, this device's UUID, its name and the app
 * version to the server. On success it stores the returned API token, server URL, device UUID, store
 * id and device name, then reloads the screen. Failures are shown as messages.
 */
internal suspend fun pairDeviceRequest(pairingToken: String, activity: MainActivity, deviceName: String, serverUrl: String) {
    val body = JSONObject()
        .put("pairing_token", pairingToken)
        .put("platform", "android")
        .put("app_key", "hr_kiosk")
        .put("device_uuid", activity.config().deviceUuid())
        .put("name", deviceName)
        .put("app_version", "0.7.0")
        .toString()

    val resp = withContext(Dispatchers.IO) {
        activity.claimDevice(serverUrl, body)
    }
    // Busy is cleared before any outcome is handled, so every return below leaves the screen
    // usable.
    activity.setPairingBusy(false)

    if (!resp.isOk) {
        val msg = when (resp.code) {
            410 -> "รหัสหมดอายุหรือถูกใช้ไปแล้ว"
            422 -> "รหัสนี้ไม่ได้ออกให้แอป จอลงเวลาหน้าร้าน"
            // Code 0 is shown as no connection to the server.
            0 -> "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้"
            else -> "เชื่อมต่อไม่สำเร็จ (${resp.code})"
        }
        activity.toast(msg)
        return
    }

    val data: JSONObject = try {
        JSONObject(resp.body)
    } catch (e: Throwable) {
        activity.toast("เซิร์ฟเวอร์ตอบกลับไม่ถูกรูปแบบ")
        return
    }
    val tokenVal = data.optString("api_token")
    // optString gives an empty string for a missing key. Without a token nothing is stored and the
    // screen is not reloaded.
    if (tokenVal.isBlank()) {
        activity.toast("เซิร์ฟเวอร์ไม่ได้ให้ token กลับมา")
        return
    }

    val serverUrlReply = data.optString("server_url")
    // Falls back to the URL the request was sent to when the server names none.
    activity.config().serverUrl = serverUrlReply.ifBlank { serverUrl }
    activity.config().prefs.edit().putString("api_token", tokenVal).apply()

    val deviceUuidReply = data.optString("device_uuid")
    // The reply's UUID wins, and the local one is kept when the reply has none.
    activity.config().prefs.edit()
        .putString("device_uuid", deviceUuidReply.ifBlank { activity.config().deviceUuid() })
        .apply()

    // A reply without store_id stores 0.
    activity.config().prefs.edit().putLong("store_id", data.optLong("store_id", 0L)).apply()

    // The name is stored trimmed, though the request sent it as typed.
    activity.config().prefs.edit().putString("device_name", deviceName.trim()).apply()

    activity.showHome()
}
