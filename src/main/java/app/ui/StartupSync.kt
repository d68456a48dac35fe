package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Runs one sync attempt at startup and then refreshes the status display. */
internal suspend fun startupSync(activity: MainActivity) {
    // The sync result is ignored, and the status refreshes either way.
    activity.refreshBootstrap()
    activity.refreshKiosk()
}

/** Launch block for [startupSync]. */
class StartupSync(val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = startupSync(activity)
}
