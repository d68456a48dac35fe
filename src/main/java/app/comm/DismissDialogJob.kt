package app.comm

import kiosk.admin.DeviceSyncPanel

/** ดึงค่าตั้งจากเซิร์ฟเวอร์ ถ้าสำเร็จและหน้าต่างยังเปิดอยู่ให้รีโหลด */
internal suspend fun dismissDialogJob(panel: DeviceSyncPanel) {
    val synced = DeviceSync.fetchServerConfig(panel.prefs, panel.api)
    // The dialog may be null or closed by the time the fetch returns.
    if (synced && panel.dialog?.isShowing == true) {
        panel.reload(false)
    }
}
