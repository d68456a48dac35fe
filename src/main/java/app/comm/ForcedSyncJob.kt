package app.comm

import androidx.appcompat.app.AlertDialog
import kiosk.admin.DeviceSyncPanel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * ซิงค์บังคับทุกเครื่อง → แจ้งข้อความถ้าไม่สำเร็จ → ปิดหน้าต่างรอ → เรียก callback → รีโหลด
 */
internal suspend fun DeviceSyncPanel.forcedSyncJob(pd: AlertDialog) {
    // runCatching catches every failure; a cancelled panel scope is passed on, so only a failed
    // sync shows a toast.
    val result = runCatching {
        DeviceSync.syncDevices(prefs, cfg, clock, api, verifyAfter = true)
    }
    result.exceptionOrNull()?.let { e ->
        if (e is CancellationException) throw e
        showToast("ซิงค์ไม่สำเร็จ: ${e.message}")
    }

    // These steps run whether the sync failed or not.
    pd.dismiss()
    onChanged()
    reload(false)
}

/** Runs [forcedSyncJob] as a launch block; ConnectAction starts it in the activity's scope. */
class ForcedSyncJob(val dialog: AlertDialog, val panel: DeviceSyncPanel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = panel.forcedSyncJob(dialog)
}
