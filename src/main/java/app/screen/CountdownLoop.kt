package app.screen

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Ticks the "returning to the home screen" label and calls [KioskScreen.dismissOverlay] after 30 seconds. */
internal class CountdownLoop(private val label: TextView, private val host: KioskScreen) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = start()

    suspend fun start() {
        var remaining = 30
        while (remaining > 0) {
            label.text = "กลับหน้าหลักอัตโนมัติใน $remaining วินาที"
            // The label shows 30 down to 1, never 0; cancelling during delay skips dismissOverlay.
            delay(1000)
            remaining--
        }
        host.dismissOverlay()
    }
}
