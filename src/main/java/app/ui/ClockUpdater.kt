package app.ui

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import app.punch.Theme
import app.screen.KioskScreen as TerminalScreen
import app.screen.QrRefresher
import app.screen.clockDate
import app.screen.clockLabel
import app.screen.clockNote
import app.screen.mobileQrImage
import app.screen.mobileQrInProgress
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
        val reading = activity.clockService.currentReading()
        val pinScreen = activity.pinScreen
        pinScreen.run {
            // Nothing to update until the clock views exist.
            val label = clockLabel
            if (label != null) {
                if (config.prefs.getBoolean("policy_mobile_punch_enabled", false) && !mobileQrInProgress) {
                    val nowElapsed = SystemClock.elapsedRealtime()
                    // mobileCheckTime is compared with elapsedRealtime, so wall-clock changes do
                    // not move the QR due time.
                    if (nowElapsed >= mobileCheckTime) {
                        // The flag is set before launching, so later ticks skip while this refresh
                        // runs.
                        mobileQrInProgress = true
                        CoroutineScope(scopeContext).launch { refreshQr(pinScreen, nowElapsed) }
                    }
                }

                label.apply {
                    text = TerminalScreen.timeFormat.format(Date(reading.epochMs))
                    setTextColor(if (reading.anchorLost) Theme.ACTIVE else Theme.INACTIVE)
                }
                clockDate.apply {
                    val date = TerminalScreen.thaiDateFormat.format(Date(reading.epochMs))
                    // The Buddhist-era year is the Gregorian year plus 543, e.g. 2024 becomes
                    // 2567.
                    val thaiYear = TerminalScreen.yearFormat.format(Date(reading.epochMs)).toInt() + 543
                    text = "$date $thaiYear  ·  เวลาตามเซิร์ฟเวอร์"
                }
                clockNote.apply {
                    text = when {
                        // This case must come before the general anchorLost branch, or it would
                        // never be reached.
                        reading.anchorLost && reading.reason == "no_anchor" ->
                            "ยังไม่เคยซิงก์เวลากับเซิร์ฟเวอร์ — การตอกจะต้องให้หัวหน้ายืนยันเวลา"
                        reading.anchorLost ->
                            "เวลาเครื่องเปลี่ยน (${TerminalScreen.reasonLabel(reading.reason)}) — การตอกจะถูกติดธงให้หัวหน้าตรวจ"
                        else -> "ซิงก์กับเซิร์ฟเวอร์เมื่อ ${reading.anchorAgeMs / 1000} วินาทีก่อน"
                    }
                    setTextColor(if (reading.anchorLost) Theme.ACTIVE else Theme.TEXT_MUTED)
                }
            }
        }
        delay(1_000)
    }
}

private suspend fun refreshQr(screen: TerminalScreen, startedAt: Long) {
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
            mobileQrInProgress = false
        } else {
            // On failure, clear the in-progress flag and wait one full rotation before retrying.
            mobileQrInProgress = false
            // maxOf keeps a later due time already set by a newer refresh.
            mobileCheckTime = maxOf(mobileCheckTime, startedAt + MOBILE_QR_ROTATE_MS)
        }
    }
}

// QrRefresher fetches, draws and shows the QR; KioskScreen's other field names are in KioskScreenNames.kt.
private const val MOBILE_QR_ROTATE_MS = 60_000L

private suspend fun TerminalScreen.providePunchQr(): Bitmap? = QrRefresher(this, SystemClock.elapsedRealtime()).refresh()

private val TerminalScreen.scopeContext get() = activity.lifecycleScope.coroutineContext
