/*
 * Arms a delayed reset: the suspend function waits, then clears the activity's updatePromptShown
 * flag, and the class wraps it as a block that takes a CoroutineScope, for launch.
 */
package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the activity's update-prompt flag after five minutes, so a put-off update prompts again. */
suspend fun updatePromptResetTask(activity: MainActivity) {
    // 5 × 60 × 1000 = 300,000 ms, five minutes.
    delay(5 * 60 * 1000L)
    // delay is cancellable, so a coroutine cancelled during the wait leaves the flag as it was.
    activity.updatePromptShown = false
}

/** Launch block for [updatePromptResetTask]. */
class UpdatePromptResetTask(val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = updatePromptResetTask(activity)
}
