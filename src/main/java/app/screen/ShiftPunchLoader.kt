/*
 * Sends a shift punch through the kiosk queue, looks for a stored rejection whose uuid equals the
 * target code, then shows the outcome and refreshes status.
 */
package app.screen

import app.punch.ClockReading
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Submits a shift punch, matches it against the known rejections and shows the result. */
internal class ShiftPunchLoader(
    private val host: KioskScreen,
    private val response: JSONObject,
    private val employeeName: String?,
    private val direction: String?,
    private val shift: ClockReading,
    private val punchId: Int?,
    private val note: String?,
    private val targetCode: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = load()

    suspend fun load() {
        val result = host.queue.sendPunch(response)
        // Cleared once sendPunch returns, whatever its result.
        host.submitting = false

        val rejection = host.rejections.loadEntries().firstOrNull { it.uuid == targetCode }
        val leftEarly = result.pending
        // Success needs an ok result, no matching rejection and a pending count of zero, so ok
        // with 2 pending shows as unsuccessful.
        val success = result.ok && rejection == null && leftEarly == 0

        KioskScreen.showPunchResult(
            host,
            employeeName, direction, shift.epochMs, shift,
            success, leftEarly, rejection, punchId, note,
            false,
        )
        host.refreshStatus()
    }
}
