/*
 * Runs a landscape, always-on kiosk that either pairs the device with a store server or, once
 * paired, shows a PIN-pad punch screen. onCreate and showHome choose the screen from
 * config().isPaired(). Pairing requests and deep links lead toward showKiosk, while resetPairing
 * and startPairing lead back to showPairingScreen. Services come from lazy fields through api(),
 * clock(), config() and queue(). The kiosk UI lives in kioskController, which is null whenever the
 * pairing screen is up. Two coroutine jobs, the clock updater and the sync loop, start in
 * showKiosk and onStart and are cancelled by onStop, onDestroy and every return to pairing.
 */
package com.dorvitro

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorvitro.kiosk.R
import app.punch.ApiClient
import app.punch.ButtonStyles
import app.punch.AppConfig
import app.punch.PunchComponents
import app.punch.PunchHistory
import app.punch.Theme
import app.punch.PunchQueue
import app.punch.PunchRejectionStore
import app.punch.ServerClock
import core.UpdateDownloadReceiver
import app.punch.VersionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.ui.LauncherCallback
import app.ui.MenuClickListener
import app.ui.ServiceFactory
import app.ui.ActivityResultHandler
import app.ui.RefreshAction
import app.ui.ActionClickListener
import app.ui.OpenSettingsAction
import app.ui.StatusCard
import app.ui.MainButtonListener
import app.ui.pairDeviceRequest
import app.ui.runClockUpdater
import app.ui.runSyncLoop
import screen.UpdateDownloadTask
import screen.UpdateFileTask
import app.ui.latestReleaseFetcher
import app.ui.KeypadListener
import app.comm.ZkPrefsStore
import app.comm.retryPollJob
import app.comm.DeviceSync
import app.screen.KioskScreen
import app.screen.ActionRunner
import app.screen.ClickHandler
import com.dorvitro.zk.ZkWorker
import app.punch.HttpResult
import app.ui.ClaimDeviceCoroutine
import app.ui.JoinStaffCoroutine
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import widgets.digitLabel
import widgets.dp
import widgets.inputField
import widgets.label
import widgets.roundedBackground
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Kiosk activity: pairing screen, PIN kiosk screen, bootstrap refresh and update checks.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Runs runSyncLoop. onStart and showKiosk cancel it before relaunching, and onStop, onDestroy,
     * resetPairing and showPairingScreen cancel it, so at most one instance runs.
     */
    var updateCheckJob: Job? = null
    /**
     * Runs runClockUpdater, with the same cancel-then-launch lifecycle as updateCheckJob.
     */
    var statusJob: Job? = null
    /**
     * Built by showKiosk and set to null by showPairingScreen. While it is null, refreshKiosk and
     * setConnectionState do nothing.
     */
    var kioskController: StatusCard? = null
    /**
     * Set to true at the end of showKiosk and to false by showPairingScreen. onStart checks it
     * together with isPaired() before restarting the two jobs.
     */
    var kioskShown: Boolean = false
    /**
     * The last release info that checkForUpdate fetched. It is reused to offer the install prompt
     * during the 30-minute throttle window without another fetch.
     */
    var pendingUpdate: VersionInfo? = null
    /**
     * Wall-clock milliseconds of the last release fetch. It is set before fetching, so a failed
     * fetch still blocks another one for 30 minutes.
     */
    var lastUpdateCheckAt: Long = 0L
    /**
     * Set once the install prompt has been shown, so later checks do not show it again. Nothing in
     * this class sets it back to false.
     */
    var updatePromptShown: Boolean = false
    /**
     * Pairing-screen widgets, created anew by each showPairingScreen call. They are lateinit, so
     * pair flows and setPairingBusy need that screen to have been built first.
     */
    lateinit var pairingCode: EditText
    lateinit var pairingHost: EditText
    lateinit var pairingName: EditText
    lateinit var pairingButton: Button
    lateinit var pairingProgress: ProgressBar
    @JvmField
    var permissionCallback: ((Any?) -> Unit)? = null
    @JvmField
    var documentCallback: ((Any?) -> Unit)? = null

    /**
     * Service holders created on first access by ServiceFactory with the given selector. The
     * accessor functions cast each value to its type, so a selector that yields the wrong object
     * fails with ClassCastException at first use.
     */
    val configLazy: Lazy<Any> = lazy(ServiceFactory(this, 2))
    val clockLazy: Lazy<Any> = lazy(ServiceFactory(this, 1))
    val apiLazy: Lazy<Any> = lazy(ServiceFactory(this, 0))
    val rejectedStoreLazy: Lazy<Any> = lazy(ServiceFactory(this, 5))
    val storeLazy: Lazy<Any> = lazy(ServiceFactory(this, 3))
    val queueLazy: Lazy<Any> = lazy(ServiceFactory(this, 4))
    var backoffMs: Long = 2000L

    /**
     * Activity-result launchers must be registered before the activity reaches STARTED, so they
     * are created as property initializers. Each one passes its own selector to
     * ActivityResultHandler so results are routed apart.
     */
    @JvmField
    val scanLauncher = registerForActivityResult(ScanContract(), ActivityResultHandler(this, 0))
    @JvmField
    val inviteScanLauncher = registerForActivityResult(ScanContract(), ActivityResultHandler(this, 1))
    @JvmField
    val badgeScanLauncher = registerForActivityResult(ScanContract(), ActivityResultHandler(this, 2))
    @JvmField
    val permissionRequester = registerForActivityResult(RequestMultiplePermissions(), ActivityResultHandler(this, 3))
    @JvmField
    val documentRequester = registerForActivityResult(OpenDocument(), ActivityResultHandler(this, 4))

    /** Refreshes time/store data from the server; a full bootstrap when the cached one is missing or stale. */
    suspend fun refreshBootstrap(): Boolean {
        // An unpaired device has nothing to authenticate with, so nothing is fetched and the
        // result is false.
        if (!config().isPaired()) {
            return false
        }
        // elapsedRealtime stamp of the last full bootstrap. The default of -1 means there has been
        // none yet.
        val bootstrapAt = config().prefs.getLong("bootstrap_at_elapsed", -1L)
        // The cache counts as fresh when the stamp is under 30 minutes (1,800,000 ms) old and not
        // ahead of now. The second check covers a reboot, which restarts elapsedRealtime. Example:
        // stamp 5,000,000 and now 6,000,000 gives 1,000,000, so it is fresh. After a reboot with
        // now at 40,000, the stamp is ahead, so it is stale.
        val bootstrapFresh = bootstrapAt >= 0L &&
            SystemClock.elapsedRealtime() - bootstrapAt <= 1800000L &&
            SystemClock.elapsedRealtime() >= bootstrapAt
        // A full bootstrap runs unless a store name is cached and the stamp is fresh. Otherwise
        // only the lighter time endpoint is requested.
        val fullBootstrap = !(config().storeName() != null && bootstrapFresh)
        val response = api().request(if (fullBootstrap) "/api/hr/bootstrap" else "/api/hr/time", "GET", null)
        // A 401 means the server rejects the device's credentials. The pairing is cleared and the
        // user is returned to the pairing screen.
        if (response.code == 401) {
            resetPairing("การจับคู่หมดอายุ กรุณาเชื่อมต่อร้านใหม่")
            return false
        }
        // Any other failure keeps the cached data and only shows the described error on the
        // connection pill.
        if (!response.isOk()) {
            setConnectionState(api().describeError(response.code), false)
            return false
        }
        // A body that isn't valid JSON is ignored, yet the call still counts as a success below.
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        if (json != null) {
            // Server time anchors the local clock only when epoch_ms is positive. A missing field
            // reads as 0 and is skipped.
            json.optLong("epoch_ms", 0L).takeIf { it > 0L }?.let { clock().saveAnchor(it) }
            // The store object may arrive as "store" or "shop", with a top-level store_name as
            // fallback for the name. A blank name never overwrites the cached one.
            val store = json.optJSONObject("store") ?: json.optJSONObject("shop")
            var storeName = store?.optString("name") ?: ""
            if (storeName.isBlank()) {
                storeName = json.optString("store_name")
            }
            if (!storeName.isBlank()) {
                config().prefs.edit().putString("store_name", storeName).apply()
            }
            // The id is read from the store object when there is one, otherwise from top-level
            // store_id. Zero or negative ids are not saved.
            val storeId = if (store != null) store.optLong("id", 0L) else json.optLong("store_id", 0L)
            if (storeId > 0L) {
                config().prefs.edit().putLong("store_id", storeId).apply()
            }
            // Policy, store location and device binding are handled only on a full bootstrap,
            // since the time endpoint is not read for them.
            if (fullBootstrap) {
                val prefs = config().prefs
                val policy = json.optJSONObject("policy")
                if (policy != null) {
                    // A missing field keeps the value already stored (default 60 s). The result is
                    // clamped to 0–3600, so a server value of 7200 is stored as 3600.
                    val minGap = policy.optInt(
                        "min_punch_gap_seconds",
                        prefs.getInt("policy_min_punch_gap_seconds", 60)
                    )
                    prefs.edit().putInt("policy_min_punch_gap_seconds", minGap.coerceIn(0, 3600)).apply()
                    // Same pattern for the offline age: stored default 72 hours, clamped to 1–720,
                    // so a server 0 becomes 1.
                    val maxOfflineAge = policy.optInt(
                        "max_offline_age_hours",
                        prefs.getInt("policy_max_offline_age_hours", 72)
                    )
                    prefs.edit().putInt("policy_max_offline_age_hours", maxOfflineAge.coerceIn(1, 720)).apply()
                    // These flags do not fall back to stored values. A policy object that lacks a
                    // flag switches it off.
                    prefs.edit().putBoolean("policy_qr_punch_enabled", policy.optBoolean("qr_punch_enabled", false)).apply()
                    prefs.edit().putBoolean("policy_mobile_punch_enabled", policy.optBoolean("mobile_punch_enabled", false)).apply()
                    prefs.edit().putBoolean("policy_geofence_required", policy.optBoolean("geofence_required", false)).apply()
                    prefs.edit().putBoolean("policy_geofence_block_on_fail", policy.optBoolean("geofence_block_on_fail", false)).apply()
                    prefs.edit().putBoolean("policy_selfie_required", policy.optBoolean("selfie_required", false)).apply()
                }
                val storeInfo = json.optJSONObject("store") ?: json.optJSONObject("shop")
                if (storeInfo != null) {
                    // SharedPreferences has no Double type, so coordinates are saved as raw long
                    // bits. A null or absent value is saved as NaN, so readers must check for NaN.
                    val latitude = if (storeInfo.isNull("latitude")) Double.NaN
                    else storeInfo.optDouble("latitude", Double.NaN)
                    prefs.edit().putLong("store_latitude_bits", java.lang.Double.doubleToRawLongBits(latitude)).apply()
                    val longitude = if (!storeInfo.isNull("longitude")) storeInfo.optDouble("longitude", Double.NaN)
                    else Double.NaN
                    prefs.edit().putLong("store_longitude_bits", java.lang.Double.doubleToRawLongBits(longitude)).apply()
                    prefs.edit().putBoolean("store_geofence_enabled", storeInfo.optBoolean("geofence_enabled", false)).apply()
                    // A radius of zero or less, including an absent one, leaves the stored radius
                    // unchanged. Other values are clamped to 10–20000 m, so 5 becomes 10.
                    storeInfo.optInt("geofence_radius_m", 0).takeIf { it > 0 }?.let { radius ->
                        prefs.edit().putInt("store_geofence_radius_m", radius.coerceIn(10, 20000)).apply()
                    }
                }
                val device = json.optJSONObject("device")
                if (device != null) {
                    // A null or non-positive employee_id means the device is bound to no one, and
                    // any locally stored binding is cleared.
                    val employeeId = if (device.isNull("employee_id")) 0L else device.optLong("employee_id", 0L)
                    if (employeeId <= 0L && config().prefs.getLong("bound_employee_id", 0L) > 0L) {
                        config().clearBoundEmployee()
                    }
                    // A different positive id replaces the binding. The cached name is blanked so
                    // the previous employee's name is not shown for the new one.
                    if (employeeId > 0L && employeeId != config().prefs.getLong("bound_employee_id", 0L)) {
                        config().prefs.edit().putLong("bound_employee_id", employeeId).apply()
                        config().prefs.edit().putString("bound_employee_name", null).apply()
                    }
                }
                // Only a full bootstrap renews the stamp. Time-only refreshes therefore never
                // extend freshness, and a full bootstrap follows at least every 30 minutes.
                config().prefs.edit().putLong("bootstrap_at_elapsed", SystemClock.elapsedRealtime()).apply()
            }
        }
        // Reached for every successful response, even when the body gave no usable JSON.
        setConnectionState(null, true)
        return true
    }

    /** Turns an invite/pairing error response into a message for the user. */
    fun inviteErrorMessage(code: Int, json: JSONObject?): String {
        // The server's own message is used unless it is blank, the literal text "null" (as
        // org.json yields for a JSON null) or starts with "The ".
        val message = json?.optString("message")
        if (message != null) {
            val usable = message.takeUnless { it.isBlank() || it == "null" || it.startsWith("The ") }
            if (usable != null) {
                return usable
            }
        }
        // Known error codes map to fixed user messages. An unknown or absent code falls through to
        // the status-based text.
        when (json?.optString("error")) {
            "invite_used" -> return "ลิงก์นี้ถูกใช้ไปแล้ว — ขอลิงก์ใหม่จาก HR หรือเข้าด้วยรหัสพนักงาน + PIN"
            "employee_inactive" -> return "บัญชีพนักงานนี้ใช้งานแอปไม่ได้ในขณะนี้ — ติดต่อ HR"
            "invite_revoked" -> return "ลิงก์นี้ถูกยกเลิกเพราะ HR ออกลิงก์ใหม่ให้แล้ว — ใช้ลิงก์ล่าสุด"
            "invite_invalid" -> return "ไม่พบลิงก์นี้ — ตรวจว่าสแกน/ก๊อปลิงก์มาครบ หรือขอลิงก์ใหม่จาก HR"
            "feature_not_enabled" -> return "ร้านนี้ยังไม่ได้เปิดใช้งาน Zun HR บนมือถือ — ติดต่อ HR"
            "invite_expired" -> return "ลิงก์นี้หมดอายุแล้ว — ขอลิงก์ใหม่จาก HR"
            "too_many_attempts" -> return "ลองหลายครั้งเกินไป — รอสักครู่แล้วลองใหม่"
        }
        // Last resort by HTTP status. Code 0 is a transport failure and includes describeError's
        // text, and 404 covers a missing link or an unsupported server. A 5xx status shows the
        // code, for example "(503)". Anything else gives the generic text with its status.
        return when {
            code == 0 -> "ต่อเซิร์ฟเวอร์ของร้านไม่ได้ (${api().describeError(0)}) — ตรวจอินเทอร์เน็ตแล้วลองใหม่"
            code == 404 -> "ไม่พบลิงก์นี้ หรือระบบของร้านยังไม่รองรับลิงก์เชิญ — ขอลิงก์ใหม่จาก HR"
            code in 500..599 -> "เซิร์ฟเวอร์ของร้านขัดข้อง ($code) — ลองใหม่ภายหลัง"
            else -> "ใช้ลิงก์เชิญไม่สำเร็จ (HTTP $code)"
        }
    }

    /** Checks for an app update at most every 30 minutes and offers to install a downloaded one. */
    suspend fun checkForUpdate(suppressPrompt: Boolean) {
        // With no server URL there is nowhere to ask, so the check ends at once.
        val host = api().baseUrl()
        if (host.isBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        val cached = pendingUpdate
        // Within 30 minutes of the last fetch no network call is made. The cached release may only
        // be offered for install, and only when prompts aren't suppressed and it hasn't been
        // offered already.
        if (now - lastUpdateCheckAt < 1800000L) {
            if (cached == null || suppressPrompt || updatePromptShown) {
                return
            }
            // UpdateFileTask runs on the IO dispatcher. A null result means no installable file is
            // ready, so no dialog is shown.
            val file = withContext(Dispatchers.IO, UpdateFileTask(this, cached))
            if (file != null) {
                updatePromptShown = true
                val builder = AlertDialog.Builder(this)
                builder.setTitle("อัปเดต DorviTro ${cached.version}")
                // Release notes are cut to 300 characters and set off by a blank line. Absent
                // notes add nothing.
                val notes = cached.releaseNotes?.let { "\n\n" + it.take(300) } ?: ""
                builder.setMessage("ตอนนี้ไม่มีรายการค้าง ระบบจะติดตั้งเวอร์ชันใหม่ให้เลย" + notes)
                // Install goes to ActionClickListener selector 2 with the file. The negative
                // button goes to MenuClickListener selector 3.
                builder.setPositiveButton("ติดตั้งเลย", ActionClickListener(this, 2, file))
                // For a mandatory release, the negative button gets the short-delay label and the
                // dialog can't be dismissed by back or outside taps. Otherwise it gets a plain
                // postpone label and can be cancelled.
                val deferrable = cached.mandatory
                builder.setNegativeButton(
                    if (deferrable) "อีก 5 นาที" else "ไว้ก่อน",
                    MenuClickListener(this, 3)
                )
                builder.setCancelable(!deferrable)
                builder.show()
            }
            return
        }
        // The stamp is set before fetching, so an empty or failed fetch still throttles the next
        // one for 30 minutes.
        lastUpdateCheckAt = now
        // A null from latestReleaseFetcher ends the check and leaves pendingUpdate unchanged.
        val info = withContext(Dispatchers.IO) { latestReleaseFetcher(host) } ?: return
        pendingUpdate = info
        // A null from UpdateDownloadTask switches to the system DownloadManager path below.
        val result = withContext(Dispatchers.IO, UpdateDownloadTask(this, info))
        if (result == null) {
            // Fall back to the system DownloadManager
            val context: Context = this
            // Removes any earlier copy at the fixed destination name before queueing a new
            // download to the same place.
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-hr_kiosk-update.apk").delete()
            val apkUrl = info.downloadUrl
            // A downloadUrl that doesn't start with "http" is treated as a path on the store host,
            // whose trailing slashes are dropped first. Example: host ending in "/" plus
            // "/files/app.apk" yields a single slash between them. Absolute http and https URLs
            // are used as is.
            val url = if (!apkUrl.startsWith("http")) host.trimEnd('/') + apkUrl else apkUrl
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("${context.applicationInfo.loadLabel(context.packageManager)} ${info.version}")
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    "dorvitro-hr_kiosk-update.apk"
                )
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Enqueue errors are swallowed. With no id, no receiver is registered and the update
            // waits for a later check.
            val downloadId = runCatching { manager.enqueue(request) }.getOrNull()
            if (downloadId != null) {
                // From API 33, runtime receivers take an exported flag. The completion broadcast
                // comes from the system download service, so it is registered as exported. The
                // receiver gets the id so it can match its own download.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(
                        UpdateDownloadReceiver(downloadId),
                        IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"),
                        Context.RECEIVER_EXPORTED
                    )
                } else {
                    context.registerReceiver(UpdateDownloadReceiver(downloadId), IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"))
                }
            }
        }
    }

    /**
     * Redraws the status of both the PIN screen and the status card. Does nothing while the
     * pairing screen is shown.
     */
    fun refreshKiosk() {
        kioskController?.let { controller ->
            controller.pinScreen.refreshStatus()
            controller.refreshStatus()
        }
    }

    /**
     * Changes only the connection pill. The offline text is the offline label plus the message,
     * trimmed so a null message leaves no trailing space.
     */
    fun setConnectionState(message: String?, online: Boolean) {
        val controller = kioskController ?: return
        val ui = controller.pinScreen
        ui.connectionPill?.apply {
            text = if (online) "ออนไลน์" else "ออฟไลน์ ${message.orEmpty()}".trim()
            setTextColor(if (online) Theme.success else Theme.danger)
        }
    }

    /**
     * Disables the pair button and shows the spinner while a pairing request runs. Both views must
     * exist, so showPairingScreen must have run.
     */
    fun setPairingBusy(busy: Boolean) {
        pairingButton.isEnabled = !busy
        pairingProgress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * One clock reading is taken up front and used for the time-anchor line.
     */
    fun showSettingsDialog() {
        val status = clock().currentReading()
        AlertDialog.Builder(this)
            .setTitle("ตั้งค่า DorviTro")
            .setMessage(
                buildString {
                    append("บทบาท: จอลงเวลาหน้าร้าน (hr_kiosk)\nเวอร์ชัน 0.7.0 (15)\n")
                    append("เครื่อง: ${Build.MODEL}\n")
                    append("ร้าน: ${config().serverUrl}\n")
                    // The effective-URL line appears only when the API client's base URL differs
                    // from the configured server URL.
                    if (api().baseUrl() != config().serverUrl) append("ใช้จริง: ${api().baseUrl()}\n")
                    append("Central: ${config().centralUrl()}\n")
                    append("คิวรอส่ง: ${queue().pendingCount()} รายการ\n")
                    append("ถูกปฏิเสธที่บันทึกไว้: ${(rejectedStoreLazy.value as PunchRejectionStore).loadEntries().size} รายการ\n")
                    append("Anchor เวลา: ${if (status.anchorLost) "ใช้ไม่ได้ (${status.reason})" else "ปกติ"}\n")
                    // The last stored recoverable error, if any, is appended after a blank line.
                    config().prefs.getString("last_recoverable_error", null)
                        ?.let { append("\nข้อผิดพลาดล่าสุด: $it") }
                }
            )
            .setPositiveButton("ปิด", null)
            .setNeutralButton("เปลี่ยน Central", MenuClickListener(this, 0))
            .setNegativeButton("เปลี่ยนร้าน/เครื่อง", MenuClickListener(this, 1))
            .show()
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Clears the pairing and returns to the pairing screen. */
    fun resetPairing(message: String?) {
        // All jobs, including the shared device-sync job, stop before the pairing is cleared. This
        // keeps any of them from calling the server with the cleared config.
        updateCheckJob?.cancel()
        statusJob?.cancel()
        DeviceSync.job?.cancel()
        config().clearPairing()
        showPairingScreen()
        message?.let { toast(it) }
    }

    /**
     * The update and clock jobs are cancelled explicitly, as in onStop, before the lifecycle scope
     * ends.
     */
    override fun onDestroy() {
        updateCheckJob?.cancel()
        statusJob?.cancel()
        super.onDestroy()
    }

    /**
     * On returning to the foreground, both loops restart, but only when paired and the kiosk is
     * showing. Cancelling first keeps a single instance of each.
     */
    override fun onStart() {
        super.onStart()
        if (config().isPaired() && kioskShown) {
            statusJob?.cancel()
            statusJob = lifecycleScope.launch { runClockUpdater(this@MainActivity) }
            updateCheckJob?.cancel()
            updateCheckJob = lifecycleScope.launch { runSyncLoop(this@MainActivity) }
        }
    }

    /**
     * Both loops stop in the background. DeviceSync.job is not touched here.
     */
    override fun onStop() {
        updateCheckJob?.cancel()
        statusJob?.cancel()
        super.onStop()
    }

    /**
     * Hides the status and navigation bars. It is called from onCreate and again whenever the
     * window regains focus, since the bars can come back after dialogs or swipes.
     */
    fun enterImmersive() {
        val decor = window.decorView
        try {
            // API 30 and later use WindowInsetsController, with bars revealed briefly by a swipe.
            // Older versions use the deprecated sticky-immersive flags instead.
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false)
                val controller = decor.windowInsetsController
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars())
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                decor.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
            }
        } catch (t: Throwable) {
            // best effort only
        }
    }

    /**
     * Normalises input before pairing. The host loses surrounding spaces and trailing slashes. The
     * token is upper-cased with Locale.US so the result doesn't depend on the device language; "
     * abc123 " becomes "ABC123". A blank device name becomes Build.MODEL.
     */
    fun pair(rawHost: String, rawToken: String, rawName: String) {
        val host = rawHost.trim().trimEnd('/')
        val token = rawToken.trim().uppercase(Locale.US)
        val name = rawName.trim().ifBlank { Build.MODEL }
        // A missing host or token stops here with a toast and no network call.
        if (host.isBlank() || token.isBlank()) {
            toast("ข้อมูลเชื่อมต่อไม่ครบ")
            return
        }

        // The request runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        setPairingBusy(true)
        lifecycleScope.launch { pairDeviceRequest(token, this@MainActivity, name, host) }
    }

    /**
     * Each accessor casts its lazy value, and the first call creates the object.
     */
    fun api(): ApiClient = apiLazy.value as ApiClient

    fun clock(): ServerClock = clockLazy.value as ServerClock

    fun config(): AppConfig = configLazy.value as AppConfig

    fun queue(): PunchQueue = queueLazy.value as PunchQueue

    /**
     * Reads the host and token query parameters from a scanned or linked pairing URI. Both must be
     * non-blank, or the user is told the QR isn't a pairing code. The device name is read from the
     * pairing screen's field, so that screen must exist.
     */
    fun handlePairingUri(s: String) {
        try {
            val uri = Uri.parse(s.trim())
            val host = uri.getQueryParameter("host").orEmpty()
            val token = uri.getQueryParameter("token").orEmpty()
            if (host.isNotBlank() && token.isNotBlank()) {
                pair(host, token, pairingName.text.toString())
            } else {
                toast("QR นี้ไม่ใช่รหัสเชื่อมต่อของระบบ")
            }
        } catch (e: Exception) {
            toast("อ่าน QR ไม่สำเร็จ")
        }
    }

    /** Builds the kiosk screen: clock and status on the left, PIN pad on the right. */
    fun showKiosk() {
        // StatusCard is built from these services, stores, the settings action and launcher
        // callbacks. It exposes pinScreen, whose view fields the layout code below fills in one by
        // one.
        val deps = PunchComponents(
            this, config(), clock(), api(), queue(), storeLazy.value as PunchHistory,
            rejectedStoreLazy.value as PunchRejectionStore, OpenSettingsAction(this), ServiceFactory(this, 6),
            LauncherCallback(this, 0), LauncherCallback(this, 1)
        )
        val controller = StatusCard(deps)
        kioskController = controller

        val ui = controller.pinScreen
        val activity = ui.activity
        val configuration = activity.resources.configuration
        val screenHeightDp = configuration.screenHeightDp
        val screenWidthDp = configuration.screenWidthDp
        // Clock text size is 13% of the screen height in dp, kept between 34 and 76. A 400 dp tall
        // screen gives 52; a 600 dp one gives 78, clamped to 76.
        val clockSize = (screenHeightDp * 0.13f).coerceIn(34.0f, 76.0f)

        val root = FrameLayout(activity)
        root.setBackgroundColor(Theme.background)
        ui.root = root

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.HORIZONTAL
        content.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14))

        val leftColumn = LinearLayout(activity)
        leftColumn.orientation = LinearLayout.VERTICAL

        val header = LinearLayout(activity)
        header.gravity = Gravity.CENTER_VERTICAL
        val logo = ImageView(activity)
        logo.setImageResource(R.drawable.dorvitro_logo)
        logo.adjustViewBounds = true
        val logoParams = LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34))
        logoParams.marginEnd = dp(activity, 10)
        header.addView(logo, logoParams)
        val textPrimary = Theme.textPrimary
        val storeLine = label(activity, "", 17.0f, textPrimary, true)
        storeLine.maxLines = 1
        storeLine.ellipsize = TextUtils.TruncateAt.END
        ui.storeLine = storeLine
        header.addView(storeLine, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        val textSecondary = Theme.textSecondary
        val pill = label(activity, "กำลังเชื่อมต่อ", 14.0f, textSecondary, true)
        pill.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6))
        val surface = Theme.surface
        val border = Theme.border
        // A 999 corner radius keeps the pill fully rounded at any height it gets.
        pill.background = roundedBackground(activity, surface, 999.0f, border)
        ui.connectionPill = pill
        header.addView(pill)
        leftColumn.addView(header)

        val clockCard = LinearLayout(activity)
        clockCard.orientation = LinearLayout.VERTICAL
        clockCard.gravity = Gravity.CENTER
        clockCard.setPadding(dp(activity, 18), dp(activity, 10), dp(activity, 18), dp(activity, 10))
        clockCard.background = roundedBackground(activity, surface, 20.0f, border)
        val title = label(activity, "ลงเวลาเข้า-ออกงาน", 22.0f, textPrimary, true)
        title.gravity = Gravity.CENTER
        clockCard.addView(
            title,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val hint = label(
            ui.activity,
            "ใส่ PIN 6 หลักที่แป้นด้านขวา แล้วกด “ตกลง”",
            15.0f,
            textSecondary,
            false
        )
        hint.gravity = Gravity.CENTER
        val hintParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        hintParams.topMargin = dp(activity, 2)
        hintParams.bottomMargin = dp(activity, 4)
        clockCard.addView(hint, hintParams)
        val clockLabel = digitLabel(activity, "--:--:--", clockSize, textPrimary)
        clockLabel.gravity = Gravity.CENTER
        clockLabel.includeFontPadding = false
        ui.clockLabel = clockLabel
        clockCard.addView(
            clockLabel,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val clockDate = label(activity, "", 15.0f, textPrimary, true)
        clockDate.gravity = Gravity.CENTER
        ui.clockDate = clockDate
        val statusParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        statusParams.topMargin = dp(activity, 6)
        clockCard.addView(clockDate, statusParams)
        val clockNote = label(ui.activity, "", 12.5f, textSecondary, false)
        clockNote.gravity = Gravity.CENTER
        ui.clockNote = clockNote
        val detailParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        detailParams.topMargin = dp(activity, 2)
        clockCard.addView(clockNote, detailParams)
        // Zero height with weight 1 makes the clock card take the left column's leftover height.
        val clockCardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
        clockCardParams.topMargin = dp(activity, 12)
        leftColumn.addView(clockCard, clockCardParams)

        val qrCard = LinearLayout(activity)
        qrCard.orientation = LinearLayout.VERTICAL
        qrCard.gravity = Gravity.CENTER
        qrCard.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
        qrCard.background = roundedBackground(activity, surface, 20.0f, border)
        // Starts hidden. The card, image and caption are stored on ui so status code can fill and
        // show them.
        qrCard.visibility = View.GONE
        ui.mobileQrCard = qrCard
        val qrTitle = label(activity, "หรือสแกน QR นี้ด้วยแอปพนักงานบนมือถือ", 14.0f, textPrimary, true)
        qrTitle.gravity = Gravity.CENTER
        qrCard.addView(
            qrTitle,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val qrImage = ImageView(activity)
        qrImage.setBackgroundColor(Color.WHITE)
        qrImage.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
        ui.mobileQrImage = qrImage
        val qrImageParams = LinearLayout.LayoutParams(dp(activity, 132), dp(activity, 132))
        qrImageParams.topMargin = dp(activity, 8)
        ui.mobileQrCard.addView(qrImage, qrImageParams)
        val qrCaption = label(ui.activity, "", 12.5f, textSecondary, false)
        qrCaption.gravity = Gravity.CENTER
        ui.mobileQrCaption = qrCaption
        val qrCaptionParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrCaptionParams.topMargin = dp(activity, 6)
        ui.mobileQrCard.addView(qrCaption, qrCaptionParams)
        val qrCardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrCardParams.topMargin = dp(activity, 10)
        leftColumn.addView(ui.mobileQrCard, qrCardParams)

        val queueLine = label(activity, "", 14.0f, textSecondary, true)
        queueLine.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12))
        queueLine.background = roundedBackground(ui.activity, Theme.infoBackground, 14.0f, null)
        ui.queueLine = queueLine
        val noticeParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        noticeParams.topMargin = dp(activity, 10)
        leftColumn.addView(queueLine, noticeParams)

        // Rejected-items badge, hidden at first. Taps go to ClickHandler selector 0.
        val rejectBadge = label(activity, "", 14.0f, Color.WHITE, true)
        rejectBadge.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10))
        rejectBadge.background = roundedBackground(ui.activity, Theme.danger, 12.0f, null)
        rejectBadge.visibility = View.GONE
        rejectBadge.setOnClickListener(ClickHandler(0, ui))
        ui.rejectBadge = rejectBadge
        val bannerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bannerParams.topMargin = dp(activity, 8)
        leftColumn.addView(rejectBadge, bannerParams)

        val footer = LinearLayout(activity)
        footer.gravity = Gravity.CENTER_VERTICAL
        footer.addView(
            ui.createButton("รายการที่ถูกปฏิเสธ", textSecondary, ActionRunner(ui, 1)),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // A zero-width view with weight 1 pushes the views after it to the right end of the
        // footer.
        footer.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1.0f))
        // The scanner chip is added only when pinScreen supplies one.
        val scannerChip = ui.scannerChip
        if (scannerChip != null) {
            val badgeParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            badgeParams.marginEnd = dp(activity, 6)
            footer.addView(scannerChip, badgeParams)
        }
        footer.addView(
            ui.createButton("ตั้งค่า", textSecondary, ActionRunner(ui, 2)),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val footerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        footerParams.topMargin = dp(activity, 6)
        leftColumn.addView(footer, footerParams)

        val leftParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
        leftParams.marginEnd = dp(activity, 14)
        content.addView(leftColumn, leftParams)

        // The pad column is 42% of the screen width in dp, clamped to 240–420, then converted to
        // pixels. An 800 dp screen gives 336 dp; a 1200 dp one gives 504, clamped to 420.
        val padWidth = dp(activity, (screenWidthDp * 0.42f).coerceIn(240.0f, 420.0f).toInt())
        val padColumn = LinearLayout(activity)
        padColumn.orientation = LinearLayout.VERTICAL
        padColumn.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12))
        padColumn.background = roundedBackground(activity, surface, 20.0f, border)

        val pinCard = LinearLayout(activity)
        pinCard.orientation = LinearLayout.VERTICAL
        pinCard.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
        pinCard.background = roundedBackground(activity, Theme.surfaceAlt, 12.0f, border)
        // Called with 0, these helpers give the dots and hint for an empty PIN.
        val pinDots = label(activity, KioskScreen.pinDotsText(0), 30.0f, Theme.pinText, true)
        pinDots.gravity = Gravity.CENTER
        pinDots.letterSpacing = 0.3f
        ui.pinDots = pinDots
        pinCard.addView(
            pinDots,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val pinHint = label(ui.activity, KioskScreen.pinHintText(0), 14.0f, textSecondary, false)
        pinHint.gravity = Gravity.CENTER
        ui.pinHint = pinHint
        val pinHintParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        pinHintParams.topMargin = dp(activity, 6)
        pinCard.addView(pinHint, pinHintParams)
        val pinCardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        pinCardParams.bottomMargin = dp(activity, 10)
        padColumn.addView(pinCard, pinCardParams)

        val keypad = LinearLayout(activity)
        keypad.orientation = LinearLayout.VERTICAL
        // Four rows of equal height, with clear and confirm sharing the bottom row with 0.
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("clr", "0", "ok")
        )
        for (rowCells in rows) {
            val rowLayout = LinearLayout(activity)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            for (cell in rowCells) {
                // Single-character cells are digits and use the larger digit font. The two word
                // cells get text labels, and confirm also gets the accent colours.
                val keyLabel = if (cell == "clr") "ลบ" else if (cell == "ok") "ตกลง" else cell
                val bgColor = if (cell == "ok") Theme.accent else if (cell == "clr") Theme.clearKey else Theme.surface
                val keyView = if (cell.length == 1) {
                    digitLabel(activity, keyLabel, 32.0f, Theme.textPrimary)
                } else {
                    label(activity, keyLabel, 20.0f, if (cell == "ok") Theme.onAccent else Theme.textPrimary, true)
                }
                keyView.gravity = Gravity.CENTER
                keyView.isClickable = true
                keyView.contentDescription = keyLabel

                val radius = dp(activity, 16).toFloat()
                val plainKey = Theme.surface
                // Only plain keys get a border. The pressed colour is a darkened accent for the
                // confirm key and the border colour for plain and clear keys.
                val borderColor: Int? = if (bgColor == plainKey) Theme.buttonBorder else null
                val pressedColor =
                    if (bgColor != plainKey && bgColor != Theme.clearKey) ButtonStyles.darken(bgColor) else Theme.border

                val keyBackground = StateListDrawable()
                val pressed = GradientDrawable()
                pressed.setColor(pressedColor)
                pressed.cornerRadius = radius
                if (borderColor != null) {
                    pressed.setStroke(dp(ui.activity, 1), borderColor)
                }
                // StateListDrawable uses the first state that matches. Pressed must come before
                // the empty default state, which matches everything.
                keyBackground.addState(intArrayOf(android.R.attr.state_pressed), pressed)
                val normal = GradientDrawable()
                normal.setColor(bgColor)
                normal.cornerRadius = radius
                if (borderColor != null) {
                    normal.setStroke(dp(ui.activity, 1), borderColor)
                }
                keyBackground.addState(IntArray(0), normal)
                keyView.background = keyBackground
                // Each key hands its raw cell value (a digit, "clr" or "ok") to KeypadListener.
                keyView.setOnClickListener(KeypadListener(ui, 1, cell))

                val keyParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                keyParams.marginStart = dp(activity, 4)
                keyParams.marginEnd = dp(activity, 4)
                keyParams.topMargin = dp(activity, 4)
                keyParams.bottomMargin = dp(activity, 4)
                rowLayout.addView(keyView, keyParams)
            }
            keypad.addView(rowLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))
        }
        padColumn.addView(keypad, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))

        // Badge-scan button, hidden until status code shows it. Taps go to ActionRunner selector
        // 0.
        val qrScanButton = ui.createButton("สแกนบัตร QR แทนการใส่ PIN", Theme.textPrimary, ActionRunner(ui, 0))
        qrScanButton.gravity = Gravity.CENTER
        qrScanButton.visibility = View.GONE
        qrScanButton.setPadding(dp(activity, 12), dp(activity, 11), dp(activity, 12), dp(activity, 11))
        qrScanButton.background = roundedBackground(activity, Theme.surfaceAlt, 12.0f, Theme.border)
        ui.qrScanButton = qrScanButton
        val qrScanParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrScanParams.topMargin = dp(activity, 10)
        padColumn.addView(qrScanButton, qrScanParams)

        content.addView(padColumn, LinearLayout.LayoutParams(padWidth, ViewGroup.LayoutParams.MATCH_PARENT))

        ui.root.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        ui.refreshStatus()
        val rootView = ui.root
        controller.statusView.setOnClickListener(ClickHandler(2, controller))
        controller.refreshStatus()

        // Restart background sync for this kiosk
        val hostActivity = controller.activity
        val scope = hostActivity.lifecycleScope
        val controllerDeps = controller.components
        val syncConfig = controllerDeps.config
        val onRevoked = RefreshAction(controller, 0)
        val syncClock = controllerDeps.clock
        val syncApi = controllerDeps.api
        // The previous device-sync coroutine is cancelled first so only one retry loop runs.
        DeviceSync.job?.cancel()
        try {
            // Fifteen minutes is WorkManager's minimum periodic interval, and the work runs only
            // with a network. KEEP leaves an existing "zk-sync" schedule untouched, so calling
            // showKiosk again doesn't restart its period. Scheduling errors are ignored.
            val workBuilder = PeriodicWorkRequest.Builder(ZkWorker::class.java, 15, TimeUnit.MINUTES)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            workBuilder.setConstraints(constraints)
            val workRequest = workBuilder.build()
            WorkManager.getInstance(hostActivity.applicationContext)
                .enqueueUniquePeriodicWork("zk-sync", ExistingPeriodicWorkPolicy.KEEP, workRequest)
        } catch (t: Throwable) {
            // periodic sync scheduling is optional
        }
        val syncEngine = ZkPrefsStore(hostActivity)
        // The retry loop runs in the activity's lifecycleScope and gets RefreshAction selector 0
        // as its callback.
        DeviceSync.job = scope.launch { retryPollJob(syncEngine, syncConfig, syncClock, syncApi, onRevoked) }
        setContentView(rootView)

        // Set only after the content is shown, so onStart restarts jobs only for a kiosk that is
        // actually built.
        kioskShown = true
        ui.refreshStatus()
        controller.refreshStatus()
        // onStart, which follows onCreate, cancels and relaunches these, leaving one instance of
        // each.
        statusJob?.cancel()
        statusJob = lifecycleScope.launch { runClockUpdater(this@MainActivity) }
        updateCheckJob?.cancel()
        updateCheckJob = lifecycleScope.launch { runSyncLoop(this@MainActivity) }
    }

    fun showInviteError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("ใช้ลิงก์เชิญไม่ได้")
            .setMessage(message)
            .setPositiveButton("เข้าใจแล้ว", null)
            .show()
    }

    /** Shows the pairing screen (QR scan or pairing code). */
    fun showPairingScreen() {
        // Stops the kiosk loops and drops the controller, which turns the kiosk update helpers
        // into no-ops while pairing.
        updateCheckJob?.cancel()
        statusJob?.cancel()
        kioskController = null
        kioskShown = false

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER_HORIZONTAL
        page.setPadding(dp(this, 24), dp(this, 28), dp(this, 24), dp(this, 28))
        val background = Theme.background
        page.setBackgroundColor(background)

        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(this, 28), dp(this, 24), dp(this, 28), dp(this, 24))
        card.background = roundedBackground(this, Theme.surface, 18.0f, Theme.border)

        val header = LinearLayout(this)
        header.gravity = Gravity.CENTER_VERTICAL
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.dorvitro_logo)
        logo.adjustViewBounds = true
        val logoParams = LinearLayout.LayoutParams(dp(this, 56), dp(this, 56))
        logoParams.marginEnd = dp(this, 16)
        header.addView(logo, logoParams)
        val titles = LinearLayout(this)
        titles.orientation = LinearLayout.VERTICAL
        val textPrimary = Theme.textPrimary
        titles.addView(label(this, "เชื่อมต่อร้าน", 24.0f, textPrimary, true))
        val textSecondary = Theme.textSecondary
        titles.addView(label(this, "DorviTro จอลงเวลาหน้าร้าน", 14.0f, textSecondary, false))
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        card.addView(header)

        card.addView(
            label(this, "1  สแกน QR เพื่อเชื่อมต่อ", 17.0f, textPrimary, true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@MainActivity, 24) }
        )
        card.addView(
            label(this, "เร็วที่สุด ไม่ต้องกรอก URL ร้าน", 13.0f, textSecondary, false),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@MainActivity, 4) }
        )
        val accent = Theme.accent
        card.addView(
            Button(this).apply {
                text = "สแกน QR"
                isAllCaps = false
                textSize = 17.0f
                setTextColor(Color.WHITE)
                this.background = roundedBackground(this@MainActivity, accent, 10.0f, null)
                setOnClickListener(MainButtonListener(this@MainActivity, 0))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 52))
                .apply { topMargin = dp(this@MainActivity, 12) }
        )

        card.addView(
            label(this, "—  หรือกรอกรหัสจับคู่  —", 13.0f, textSecondary, false).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    topMargin = dp(this@MainActivity, 20)
                    bottomMargin = dp(this@MainActivity, 12)
                }
        )

        // Input fields are created anew on each call. The name field is prefilled with the stored
        // device name.
        pairingCode = inputField(this, "รหัสจับคู่ 10 ตัวอักษร", InputType.TYPE_CLASS_TEXT).apply {
            gravity = Gravity.CENTER
            textSize = 24.0f
            letterSpacing = 0.22f
        }
        pairingName = inputField(this, "ชื่อเครื่อง เช่น หน้าร้าน 1", InputType.TYPE_CLASS_TEXT).apply {
            setText(config().deviceName())
        }
        card.addView(pairingCode)
        card.addView(
            pairingName,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@MainActivity, 10) }
        )

        pairingButton = Button(this).apply {
            text = "เชื่อมต่อร้าน"
            isAllCaps = false
            textSize = 17.0f
            setTextColor(Color.WHITE)
            this.background = roundedBackground(this@MainActivity, accent, 10.0f, null)
            setOnClickListener(MainButtonListener(this@MainActivity, 1))
        }

        card.addView(
            pairingButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 52))
                .apply { topMargin = dp(this@MainActivity, 12) }
        )

        // Hidden until setPairingBusy(true) shows it.
        pairingProgress = ProgressBar(this).apply { visibility = View.GONE }
        card.addView(
            pairingProgress,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 32))
                .apply { topMargin = dp(this@MainActivity, 6) }
        )

        // Advanced (LAN / self-host)
        val advanced = LinearLayout(this).apply {
            // The custom-host section starts hidden. The toggle button below switches it through
            // KeypadListener selector 0.
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        advanced.addView(
            label(this, "ใช้เฉพาะร้าน LAN / Self-host หรือระบบทดสอบ", 13.0f, textSecondary, false)
        )

        // Prefilled with the configured server URL, so the existing value is sent again if left
        // unchanged.
        pairingHost = inputField(this, "URL ร้าน เช่น http://192.168.1.153:8087", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply {
            setText(config().serverUrl)
        }
        advanced.addView(
            pairingHost,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@MainActivity, 8) }
        )
        card.addView(
            advanced,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@MainActivity, 8) }
        )

        val advancedToggle = Button(this)
        advancedToggle.text = "ตั้งค่าร้าน LAN / Self-host (ขั้นสูง)"
        advancedToggle.isAllCaps = false
        advancedToggle.setTextColor(textSecondary)
        advancedToggle.setBackgroundColor(Color.TRANSPARENT)
        advancedToggle.setOnClickListener(KeypadListener(advanced, 0, advancedToggle))
        card.addView(advancedToggle)

        intent?.data?.let { deepLink ->
            if (deepLink.scheme == "dorvitro" && deepLink.host == "pair") {
                // Only links with the "dorvitro" scheme and "pair" host are handled. When the link
                // names a host, the user confirms that host in a dialog before pairing. Without
                // one, handlePairingUri runs at once and reports that the link isn't a pairing
                // code.
                val linkHost = runCatching { deepLink.getQueryParameter("host") }.getOrNull().orEmpty().trim()
                if (linkHost.isBlank()) {
                    handlePairingUri(deepLink.toString())
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("เชื่อมต่อร้าน")
                        .setMessage("เชื่อมต่อเครื่องนี้กับร้าน:\n$linkHost")
                        .setPositiveButton("เชื่อมต่อ") { _, _ -> handlePairingUri(deepLink.toString()) }
                        .setNegativeButton("ยกเลิก", null)
                        .show()
                }
            }
        }

        // Card width is the smaller of 720 dp and the screen width minus the page's two 24 dp side
        // paddings. On a 1280 px screen at density 2 that is min(1440, 1184) = 1184 px.
        val maxCardWidth = dp(this, 720)
        val availableWidth = resources.displayMetrics.widthPixels - dp(this, 48)
        page.addView(
            card,
            LinearLayout.LayoutParams(minOf(maxCardWidth, availableWidth), ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // The ScrollView lets the form scroll when the keyboard or a short landscape screen hides
        // part of it.
        setContentView(
            ScrollView(this).apply {
                setBackgroundColor(background)
                addView(page)
            }
        )
    }

    /** Re-pairs from the settings dialog: forgets the store, queued punches included, as its warning says. */
    fun startPairing(message: String?) {
        // reset() runs first. resetPairing then cancels the jobs, calls clearPairing on the
        // already reset config and shows the pairing screen.
        config().reset()
        resetPairing(message)
    }

    /** Shows the kiosk when paired, else the pairing screen. */
    fun showHome() {
        if (config().isPaired()) {
            showKiosk()
        } else {
            showPairingScreen()
        }
    }

    /** A link typed into the code field: a `…://pair?host=&token=` link pairs, any other is an invite. */
    fun openLink(input: String) {
        // The host check ignores case, so "PAIR" also pairs. Every other input, including text
        // that isn't a URI, goes to openInvite.
        if (Uri.parse(input.trim()).host.equals("pair", ignoreCase = true)) {
            handlePairingUri(input)
        } else {
            ActivityResultHandler.openInvite(this, input)
        }
    }

    /** Scans a staff invite QR. */
    fun startScan() {
        // Accepts only QR codes, beeps on a read and lets the scanner rotate despite this
        // activity's landscape lock.
        inviteScanLauncher.launch(
            ScanOptions().setPrompt("สแกน QR เชิญพนักงาน").setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setBeepEnabled(true).setOrientationLocked(false)
        )
    }

    /** Central turns a 6-character pairing code into the store URL and a pairing token. */
    fun pairingRequest(centralUrl: String, body: String): HttpResult =
        api().sendRequest(centralUrl.trimEnd('/') + CENTRAL_PAIRING_PATH, "POST", null, body)

    /** Trades an invite token for this device's API token. */
    fun loginPostRequest(serverUrl: String, body: String): HttpResult =
        api().sendRequest(serverUrl.trimEnd('/') + "/api/hr/staff/login", "POST", null, body)

    /** The invite preview (GET /api/hr/staff/join/<token>). */
    suspend fun scanRequest(serverUrl: String, token: String): HttpResult =
        coroutineScope(JoinStaffCoroutine(this, serverUrl, token, null) as suspend CoroutineScope.() -> HttpResult)

    /** Claims this device with a pairing token (POST /api/devices/claim). */
    suspend fun claimDevice(serverUrl: String, body: String): HttpResult =
        coroutineScope(ClaimDeviceCoroutine(this, serverUrl, body, null) as suspend CoroutineScope.() -> HttpResult)

    /**
     * Only forwards to the default back handling.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Landscape in either direction, following the sensor. The screen is kept on while this
        // window is visible.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterImmersive()

        // Same choice as showHome: kiosk when paired, pairing screen otherwise.
        if (config().isPaired()) {
            showKiosk()
        } else {
            showPairingScreen()
        }
    }

    /**
     * Only forwards to super. The new intent isn't stored with setIntent, so showPairingScreen
     * still reads the data of the intent that started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * Immersive mode is reapplied each time the window gets focus back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enterImmersive()
        }
    }

    companion object {
        /** Central's path for turning a 6-character code into a store and a pairing token. */
        const val CENTRAL_PAIRING_PATH = "/api/pairing/resolve"

        @JvmStatic
        fun normalizeHost(s: String): String =
            s.trim().substringAfter("://").trimEnd('/').lowercase(Locale.US)
    }
}
