package app.screen

import android.widget.ImageView
import android.widget.TextView
import android.view.View

// The kiosk screen's views under the other names MainActivity, the clock tick and the QR refresh use.
internal var KioskScreen.storeNameText: TextView get() = storeLine; set(value) { storeLine = value }
internal var KioskScreen.connectionPill: TextView? get() = titleLabel; set(value) { titleLabel = value }
internal var KioskScreen.clockText: TextView get() = timeLabel; set(value) { timeLabel = value }
internal val KioskScreen.clockLabel: TextView? get() = timeLabel
internal var KioskScreen.statusText: TextView get() = dateLabel; set(value) { dateLabel = value }
internal val KioskScreen.clockDate: TextView get() = dateLabel
internal var KioskScreen.detailText: TextView get() = subtitleLabel; set(value) { subtitleLabel = value }
internal val KioskScreen.clockNote: TextView get() = subtitleLabel
internal var KioskScreen.mobileQrImage: ImageView get() = qrImage; set(value) { qrImage = value }
internal var KioskScreen.mobileQrCaption: TextView get() = footerLabel; set(value) { footerLabel = value }
internal val KioskScreen.mobileQrHint: TextView get() = footerLabel
internal var KioskScreen.mobileQrInProgress: Boolean get() = mobileQrRequested; set(value) { mobileQrRequested = value }
internal var KioskScreen.noticeText: TextView get() = queueLine; set(value) { queueLine = value }
internal var KioskScreen.actionBanner: TextView get() = rejectBadge; set(value) { rejectBadge = value }
internal var KioskScreen.qrScanButton: TextView get() = scanButton; set(value) { scanButton = value }
internal val KioskScreen.callBadge: View? get() = anchorView
internal fun KioskScreen.linkButton(text: String, color: Int, action: Function0<*>) = createButton(text, color, action)
internal fun KioskScreen.refresh() = refreshStatus()
