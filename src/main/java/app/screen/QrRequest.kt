package app.screen

import app.punch.HttpResult

/** Fetches the rotating mobile QR payload (`/api/hr/kiosk/qr`). */
internal class QrRequest(private val host: KioskScreen) {
    suspend fun run(): HttpResult {
        // Always a GET with no body; the caller runs it on Dispatchers.IO.
        return host.api.request("/api/hr/kiosk/qr", "GET", null)
    }
}
