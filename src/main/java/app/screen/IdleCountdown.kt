/*
 * Counts a label down one second at a time, then asks the kiosk screen to dismiss its overlay;
 * invoking it as a coroutine block runs the same loop.
 */
package app.screen

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Counts [seconds] down on [label], then calls [KioskScreen.dismissOverlay].
 */
internal class IdleCountdown(
    private val seconds: Int,
    private val label: TextView,
    private val host: KioskScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = start()

    suspend fun start() {
        // A value of zero or less skips the loop and dismisses at once; 3 shows 3, 2, 1 over about
        // three seconds.
        var remaining = seconds
        while (remaining > 0) {
            label.text = "แตะที่ใดก็ได้เพื่อปิด · ปิดเองใน $remaining วินาที"
            delay(1000)
            remaining--
        }
        host.dismissOverlay()
    }
}
