/*
 * Refreshes the sync panel's server settings: DeviceSync fetches them, and the panel is redrawn
 * only if the fetch reports success while its dialog is open.
 */
package app.comm

import kiosk.admin.DeviceSyncPanel
import kotlinx.coroutines.CoroutineScope

/** ดึงค่าตั้งจากเซิร์ฟเวอร์ ถ้าสำเร็จและหน้าต่างยังเปิดอยู่ให้รีโหลด */
internal suspend fun serverConfigReloadJob(panel: DeviceSyncPanel) {
    val synced = DeviceSync.fetchServerConfig(panel.prefs, panel.api)
    // The dialog may be null or closed by the time the fetch returns.
    if (synced && panel.dialog?.isShowing == true) {
        // false redraws without fetching again, so this job does not start itself once more.
        panel.reload(false)
    }
}

/** Runs [serverConfigReloadJob] as a launch block; the panel's reload(true) starts it. */
class ServerConfigReloadJob(val panel: DeviceSyncPanel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = serverConfigReloadJob(panel)
}
