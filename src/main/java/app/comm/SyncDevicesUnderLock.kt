/*
 * Wraps DeviceSync's locked sync pass so callers need not take its mutex themselves; every
 * argument passes through unchanged.
 */
package app.comm

import app.punch.ApiClient
import app.punch.AppConfig
import app.punch.ServerClock
import kotlinx.coroutines.sync.withLock

/** เรียก [DeviceSync.syncDevicesLocked] ภายใต้ Mutex ของ [DeviceSync] */
internal suspend fun syncDevicesUnderLock(
    prefs: ZkPrefsStore,
    cfg: AppConfig,
    clock: ServerClock,
    api: ApiClient,
    verifyAfter: Boolean,
) {
    // Holding DeviceSync.mutex stops this sync from overlapping any other code that takes the same
    // lock.
    DeviceSync.mutex.withLock {
        // withLock suspends instead of blocking while another holder runs, and it releases the
        // lock even when the sync throws.
        DeviceSync.syncDevicesLocked(prefs, cfg, clock, api, verifyAfter)
    }
}
