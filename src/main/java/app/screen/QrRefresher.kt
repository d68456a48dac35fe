package app.screen

import android.graphics.Bitmap
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import widgets.dp

/**
 * Fetches a fresh rotating mobile-punch QR and renders it. The server's `rotate_after`
 * (clamped to 10–600 seconds) sets when the next refresh is due.
 */
internal class QrRefresher(private val host: KioskScreen, private val startedAt: Long) {
    suspend fun refresh(): Bitmap? {
        val result = withContext(Dispatchers.IO) { QrRequest(host).run() }
        val data = result.takeIf { it.isOk() }?.let { runCatching { JSONObject(it.body) }.getOrNull() }
        val payload = data?.optString("payload").orEmpty()
        // A failed request, an unparsable body and a blank payload all end up here.
        if (payload.isBlank()) {
            // No payload: keep the PIN fallback and retry in 15 s.
            host.mobileCheckTime = startedAt + 15000L
            // A QR that is already shown is kept; the hint changes only when nothing is drawn.
            if (host.mobileQrImage.drawable == null) {
                host.mobileQrCaption.text = "ยังโหลด QR ไม่ได้ — ใช้ PIN ที่ตู้ไปก่อนได้"
            }
            return null
        }

        // Render the QR bitmap off the main thread, then show it.
        val size = dp(host.activity, 132)
        @Suppress("UNCHECKED_CAST")
        val bitmap = withContext(Dispatchers.Default, QrBitmapTask(payload, size, null) as suspend CoroutineScope.() -> Bitmap?)
        // A null bitmap keeps the previous image, but the next refresh is still scheduled.
        if (bitmap != null) {
            host.mobileQrImage.setImageBitmap(bitmap)
            host.mobileQrCaption.text = "เปลี่ยนรหัสอัตโนมัติทุกนาที"
        }
        // For example, rotate_after 5 gives 10 s, 900 gives 600 s, and a missing value gives 60 s.
        host.mobileCheckTime = (data?.optInt("rotate_after", 60)
            ?: 60).coerceIn(10, 600) * 1000L + SystemClock.elapsedRealtime()
        return bitmap
    }
}
