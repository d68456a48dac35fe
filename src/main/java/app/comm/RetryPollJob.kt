/*
 * Syncs devices in a loop until cancelled, logging failures and calling onLoginGuard after each
 * attempt, then waits the shortest device poll, or ten minutes while a disabled reason is stored.
 */
package app.comm

import app.punch.ApiClient
import app.punch.AppConfig
import app.punch.ServerClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** วนซิงค์เครื่องเป็นรอบ ๆ — ล้มเหลวก็บันทึก log แล้วรอตามช่วงเวลา poll ที่สั้นที่สุด → ซิงค์ใหม่ */
internal suspend fun CoroutineScope.retryPollJob(
    prefs: ZkPrefsStore,
    cfg: AppConfig,
    clock: ServerClock,
    api: ApiClient,
    onLoginGuard: () -> Unit,
) {
    // หน่วง 3 วินาทีก่อนเริ่มรอบแรก
    delay(3000)
    while (isActive) {
        try {
            DeviceSync.syncDevices(prefs, cfg, clock, api, verifyAfter = false)
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the loop instead of being logged.
            throw e
        } catch (e: Exception) {
            cfg.log("zk", "${e::class.java.simpleName}: ${e.message.orEmpty().take(120)}")
        }
        onLoginGuard()

        // With no stored devices this falls back to 60 seconds; polls of 30 and 90 give 30.
        val minPoll = DeviceSync.loadDevices(prefs).minOfOrNull { it.pollSeconds } ?: 60
        // ถูกปิดใช้งานอยู่ → รอ 10 นาที
        val delaySec = if (prefs.prefs.getString("disabled_reason", null) != null) 600 else minPoll
        // Seconds become Long milliseconds.
        delay(delaySec * 1000L)
    }
}
