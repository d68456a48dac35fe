package app.ui

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import app.punch.Theme
import app.screen.KioskScreen
import app.screen.QrRefresher
import com.dorvitro.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Date

/**
 * One-second clock tick on the PIN screen. It shows the server-anchored time, the Buddhist-era date
 * and the sync state. When mobile punching is enabled, it also starts a QR refresh once the refresh
 * is due.
 */
internal suspend fun CoroutineScope.runClockUpdater(activity: MainActivity) {
    // Each pass takes one reading, so the time, date and note shown on a tick all come from the
    // same reading.
    while (isActive) {
        val reading = activity.clock().currentReading()
        val pinScreen = activity.kioskController!!.pinScreen
        pinScreen.run {
            // Nothing to update until the clock views exist.
            val label = clockLabel
            if (label != null) {
                if (config.prefs.getBoolean("policy_mobile_punch_enabled", false) && !mobileQrRequested) {
                    val nowElapsed = SystemClock.elapsedRealtime()
                    // mobileCheckTime is compared with elapsedRealtime, so wall-clock changes do
                    // not move the QR due time.
                    if (nowElapsed >= mobileCheckTime) {
                        // The flag is set before launching, so later ticks skip while this refresh
                        // runs.
                        mobileQrRequested = true
                        CoroutineScope(scopeContext).launch { refreshQr(pinScreen, nowElapsed) }
                    }
                }

                label.apply {
                    text = KioskScreen.timeFormat.format(Date(reading.epochMs))
                    setTextColor(if (reading.anchorLost) Theme.warning else Theme.textPrimary)
                }
                clockDate.apply {
                    val date = KioskScreen.thaiDateFormat.format(Date(reading.epochMs))
                    // The Buddhist-era year is the Gregorian year plus 543, e.g. 2024 becomes
                    // 2567.
                    val thaiYear = KioskScreen.yearFormat.format(Date(reading.epochMs)).toInt() + 543
                    text = "$date $thaiYear  ·  เวลาตามเซิร์ฟเวอร์"
                }
                clockNote.apply {
                    text = when {
                        // This case must come before the general anchorLost branch, or it would
                        // never be reached.
                        reading.anchorLost && reading.reason == "no_anchor" ->
                            "ยังไม่เคยซิงก์เวลากับเซิร์ฟเวอร์ — การตอกจะต้องให้หัวหน้ายืนยันเวลา"
                        reading.anchorLost ->
                            "เวลาเครื่องเปลี่ยน (${KioskScreen.reasonLabel(reading.reason)}) — การตอกจะถูกติดธงให้หัวหน้าตรวจ"
                        else -> "ซิงก์กับเซิร์ฟเวอร์เมื่อ ${reading.anchorAgeMs / 1000} วินาทีก่อน"
                    }
                    setTextColor(if (reading.anchorLost) Theme.warning else Theme.textMuted)
                }
            }
        }
        delay(1_000)
    }
}

private suspend fun refreshQr(screen: KioskScreen, startedAt: Long) {
    val qr = screen.providePunchQr()
    screen.run {
        if (qr != null) {
            // A refresh that started earlier than the one already applied is dropped, so a stale
            // image never overwrites a newer one.
            if (startedAt >= mobileCheckTime) {
                mobileQrImage?.setImageBitmap(qr)
                // The next refresh falls due one rotation after this refresh started, not after it
                // finished.
                mobileCheckTime = startedAt + MOBILE_QR_ROTATE_MS
            }
            mobileQrRequested = false
        } else {
            // On failure, clear the in-progress flag and wait one full rotation before retrying.
            mobileQrRequested = false
            // maxOf keeps a later due time already set by a newer refresh.
            mobileCheckTime = maxOf(mobileCheckTime, startedAt + MOBILE_QR_ROTATE_MS)
        }
    }
}

private const val MOBILE_QR_ROTATE_MS = 60_000L

private suspend fun KioskScreen.providePunchQr(): Bitmap? = QrRefresher(this, SystemClock.elapsedRealtime()).refresh()

private val KioskScreen.scopeContext get() = activity.lifecycleScope.coroutineContext
