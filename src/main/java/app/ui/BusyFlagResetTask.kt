package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.delay

/** Clears the activity's busy flag after five minutes. */
suspend fun busyFlagResetTask(activity: MainActivity) {
    // 5 × 60 × 1000 = 300,000 ms, five minutes.
    delay(5 * 60 * 1000L)
    activity.busy = false
}
