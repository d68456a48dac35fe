package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Kiosk pairing. Redeems a pairing `code` at the server; when the answer carries both the
 * shop `server_url` and a `token`, login starts with them and the name typed for this device.
 */
suspend fun pairingFlow(activity: MainActivity, code: String, serverUrl: String) {
    val body = JSONObject().put("code", code).toString()
    val resp = withContext(Dispatchers.IO) { activity.pairingRequest(serverUrl, body) }
    // Loading is switched off before any outcome, so every error path and the login start run with
    // it already off.
    activity.setPairingBusy(false)
    if (!resp.isOk()) { activity.toast("รหัสไม่ถูกต้อง หมดอายุ หรือเชื่อมต่อเซิร์ฟเวอร์ไม่ได้"); return }

    val p = runCatching { JSONObject(resp.body) }.getOrNull()
        ?: return activity.toast("เซิร์ฟเวอร์ตอบกลับไม่ถูกรูปแบบ").let { }
    val shopHost = p.optString("server_url")
    val bearer = p.optString("token")
    // optString gives an empty string when a key is absent, so both values must be present to
    // continue.
    if (shopHost.isBlank() || bearer.isBlank()) {
        activity.toast("ข้อมูลร้านไม่สมบูรณ์ กรุณาขอรหัสใหม่"); return
    }

    activity.pair(shopHost, bearer, activity.pairingName.text.toString())
}

/** Launch block for [pairingFlow]. */
class PairingFlow(val activity: MainActivity, val code: String, val serverUrl: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = pairingFlow(activity, code, serverUrl)
}
