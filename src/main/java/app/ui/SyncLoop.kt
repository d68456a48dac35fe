package app.ui

import com.dorvitro.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.random.Random

/**
 * The repeating sync loop. Each pass syncs and, on success, flushes the punch queue. It then waits:
 * for a shorter time while punches are still queued, or for the activity's doubling back-off (capped
 * at 30 s) after a failed sync or an error.
 */
internal suspend fun CoroutineScope.runSyncLoop(activity: MainActivity) {
    while (isActive) {
        try {
            val ok = activity.refreshBootstrap()
            val interval: Long
            activity.run {
                if (ok) {
                    val flushed = queue().flushQueue()
                    if (flushed.rejected > 0) {
                        toast("มีการตอกบัตร ${flushed.rejected} รายการถูกปฏิเสธ — แตะป้ายสีแดงบนจอเพื่อดูรายละเอียด")
                    }
                    // A successful sync resets the back-off, so a later failure starts again from
                    // 4 s.
                    backoffMs = 2_000L
                    checkForUpdate(queue().pendingCount() > 0)
                } else {
                    // Back-off doubles per failure: 2 s becomes 4, 8, 16, then stays at the 30 s
                    // cap.
                    backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
                }
                refreshKiosk()
                // Queued punches are retried every 5 s, and an empty queue waits 30 s.
                val queuedInterval = if (queue().pendingCount() > 0) 5_000L else 30_000L
                interval = if (ok) queuedInterval else backoffMs
            }
            delay(interval + Random.nextLong(1_000L))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.config().recordError("sync", "${e.javaClass.simpleName}: ${e.message ?: ""}")
            activity.setConnectionState("${e.javaClass.simpleName}", false)
            activity.backoffMs = (activity.backoffMs * 2).coerceAtMost(30_000L)
            delay(Random.nextLong(1_000L) + activity.backoffMs)
        }
    }
}
