package app.screen

import app.punch.ClockReading
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Submits a punch, records it in the employee history and shows the result on [KioskScreen].
 */
internal class PunchLoader(
    private val host: KioskScreen,
    private val response: JSONObject,
    private val shift: ClockReading,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = load()

    suspend fun load() {
        val result = host.queue.submitPunch(response)
        host.submitting = false
        val data = result.data
        val employee = data?.optJSONObject("employee")
        val employeeId = employee?.optLong("id", 0L) ?: 0L
        // optString returns the text "null" for a JSON null, so that is rejected like a blank
        // value.
        val employeeName = employee?.optString("name")?.takeIf { !it.isBlank() && !"null".equals(it) }
        val punchedDirection = data?.optString("direction")?.takeIf { !it.isBlank() && !"null".equals(it) }
        // Prefer the server's punched_at.
        var verifiedAt = data?.optString("punched_at")?.let {
            runCatching {
                // A parse failure is caught and falls back to the reading's time instead of
                // throwing.
                if (!it.isBlank() && !"null".equals(it)) KioskScreen.isoFormat.parse(it)?.time else null
            }.getOrNull()
        } ?: shift.epochMs  // no usable server timestamp → fall back to the reading's time

        // For an OUT punch, derive the shift length from the recorded history.
        val totalShiftMinutes = if (employeeId > 0L && "out".equals(punchedDirection)) host.history.workedSince(employeeId, verifiedAt) else null

        // Record the punch with its timestamp and direction.
        if (employeeId > 0L && punchedDirection != null) {
            host.history.record(employeeId, verifiedAt, punchedDirection)
        }
        val displayOffline = !result.online

        KioskScreen.showPunchResult(
            host,
            employeeName, punchedDirection, verifiedAt, shift,
            result.accepted, result.queueSize, result.rejection, totalShiftMinutes,
            if (displayOffline) {
                // An error description is passed only when the result was not online.
                host.api.describeError(result.error)
            } else {
                null
            },
            data != null && data.optBoolean("needs_confirmation", false),
        )

        // Reflect this punch in the status without waiting for the next poll.
        host.refreshStatus()
    }
}
