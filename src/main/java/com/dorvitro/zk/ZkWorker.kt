/*
 * Runs a background device sync, skipping it when a sync ran recently or the app is unpaired. It
 * builds the config, server clock and API client, passes them to DeviceSync, and turns the outcome
 * into a work Result, logging any failure.
 */
package com.dorvitro.zk

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.comm.DeviceSync
import app.comm.ZkPrefsStore
import app.punch.ApiClient
import app.punch.AppConfig
import app.punch.ServerClock
import kotlinx.coroutines.CancellationException

/**
 * Background worker that syncs the ZK devices.
 */
class ZkWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    // Skip if a sync already ran within the last two minutes.
    val elapsed = SystemClock.elapsedRealtime() - DeviceSync.lastSyncElapsed
    // A negative difference falls outside the range, so the sync still runs; 90,000 ms since the
    // last sync skips it.
    if (elapsed in 0L..120_000L) return Result.success()
    val cfg = AppConfig(applicationContext)
    if (!cfg.isPaired()) return Result.success()
    val clock = ServerClock(cfg.prefs)
    val api = ApiClient(cfg, clock)
    return try {
      DeviceSync.syncDevicesInBackground(
          ZkPrefsStore(applicationContext), cfg, clock, api, userInitiated = false)
      Result.success()
    } catch (e: CancellationException) {
      // Rethrown so cancellation stops the worker instead of being reported as a failure.
      throw e
    } catch (e: Exception) {
      // Only the first 120 characters of the message are logged.
      cfg.log("zk-worker", "${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}")
      Result.failure()
    }
  }
}
