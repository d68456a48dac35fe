/*
 * The tap reads the screen's clock once. That one reading is used for the worked time, the history
 * entry and the submission, so all three agree.
 */
package app.common

import app.screen.IdentifiedEmployee
import app.screen.KioskScreen
import org.json.JSONObject

/**
 * The big confirm button on the PIN card (kind 2, the only kind): records the punch in the
 * kiosk's history, builds it for [person] and hands it to [KioskScreen.submitPunch].
 */
class BigActionListener(val screen: KioskScreen, val kind: Int, val person: IdentifiedEmployee) : () -> Unit {
    override fun invoke() {
        // A second tap while the punch is being saved does nothing.
        if (screen.submitting) return
        val direction = person.nextDirection
        val reading = screen.clock.currentReading()
        // The worked time goes with a clock-out, taken before this punch joins the history.
        val worked = if (direction == "out") screen.history.workedSince(person.id, reading.epochMs) else null
        // The history entry is written before submission, whatever the server later answers.
        screen.history.record(person.id, reading.epochMs, direction)
        // _who names the employee in a rejection record; it is not sent.
        val extra = JSONObject().put("employee_id", person.id).put("_who", person.name)
        val punch = screen.queue.buildPunch(direction, "pin", extra)
        screen.submitPunch(punch, person.name, direction, reading, worked, null)
    }
}
