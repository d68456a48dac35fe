/*
 * Exercises the paired kiosk screen end to end: the PIN pad, confirm and result cards, the
 * server-anchored clock, the offline queue and its sync loop, badge and mobile QR, the
 * rejected-punch list and the settings chooser. Tests start from kiosk(), act through views found
 * by visible text or through kioskController.pinScreen fields, and check both the screen and the
 * requests the test server recorded. The app schedules its work on the main looper, so helpers
 * idle or advance virtual time after each click; waits that depend on network replies use waitFor
 * or advance, which also sleep briefly in real time.
 */
package com.dorvitro

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs

/** The kiosk screen and punching, driven through MainActivity's views. */
class PunchJobsTest : KioskTestBase() {
    /**
     * Read on each use, so every helper acts on the current main looper shadow.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun root(a: MainActivity) = a.window.decorView

    /** Lets virtual time run a second at a time (the app's delays) until [done]. */
    private fun advance(what: String, done: () -> Boolean) {
        // 400 one-second steps bound the wait at 400 virtual seconds; the short real sleep lets
        // work off the main thread post its result before the next check.
        repeat(400) {
            looper.idleFor(Duration.ofSeconds(1))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Digits are tapped by their key labels, then the confirm key submits the PIN.
     */
    private fun enterPin(a: MainActivity, pin: String) {
        pin.forEach { click(root(a), it.toString()) }
        click(root(a), "ตกลง")
    }

    /** Clicks the nearest clickable view around the text (the confirm button wraps its label). */
    private fun clickAround(a: MainActivity, text: String) {
        // fail throws with the current screen texts when the label is missing, so the cast is
        // reached only when find succeeds.
        var v: View? = find(root(a), text) ?: fail("no '$text' in ${screenTexts(a)}") as View
        // The label itself has no click listener, so the walk climbs parents until one has.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        looper.idle()
    }

    private fun dismissOverlay(a: MainActivity) {
        // Tapping the overlay clears the card on it so the next PIN can be entered.
        a.kioskController!!.pinScreen.overlay.performClick()
        looper.idle()
    }

    /** Clicks the QR button and hands the scanner's answer back as the platform does. */
    private fun scanBadge(a: MainActivity, text: String) {
        click(root(a), "สแกนบัตร QR แทนการใส่ PIN")
        val shadow = shadowOf(a)
        // Answers the started scan intent with RESULT_OK and a SCAN_RESULT extra, the extra the
        // activity reads.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        looper.idle()
    }

    private val dialog get() = latestDialog as AlertDialog

    private fun button(which: Int) {
        dialog.getButton(which).performClick()
        looper.idle()
    }

    private fun settingsItem(a: MainActivity, item: Int) {
        click(root(a), "ตั้งค่า")
        // performItemClick needs a row view, so one is built from the chooser's adapter at the
        // given position.
        val list = dialog.listView
        list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
        looper.idle()
    }

    @Test
    fun kioskShowsStoreAndQueueAndUnpairsWhenTheServerRefusesTheDevice() {
        val a = kiosk()
        val texts = screenTexts(a)
        assertTrue(texts.toString(), "ออนไลน์" in texts && "ส่งข้อมูลครบแล้ว ไม่มีรายการค้าง" in texts)
        // Once the server revokes devices, a later sync is refused and the activity returns to the
        // pairing screen and drops its pairing; advance lets the delayed passes run.
        server.revokeDevices()
        advance("pairing screen") { "เชื่อมต่อร้าน" in screenTexts(a) }
        assertFalse(a.config().isPaired())
    }

    @Test
    fun clockRunsFromTheServerAnchor() {
        // 3 h 17 min is 11,820 seconds, far outside the 5-second tolerance, so a clock that
        // followed the device instead of the server would fail.
        server.setClockOffset(3 * 3_600_000L + 17 * 60_000L)
        val a = kiosk()
        looper.idleFor(Duration.ofSeconds(1))
        val shown = LocalTime.parse(a.kioskController!!.pinScreen.clockLabel.text).toSecondOfDay()
        val expected = Instant.ofEpochMilli(server.now()).atZone(ZoneId.of("Asia/Bangkok")).toLocalTime().toSecondOfDay()
        val diff = abs(shown - expected)
        // The difference is folded around midnight: 86,398 against 2 gives 86,396, folded to 4,
        // which passes.
        assertTrue("shown $shown, server $expected", minOf(diff, 86_400 - diff) <= 5)
        assertTrue(a.kioskController!!.pinScreen.clockNote.text.startsWith("ซิงก์กับเซิร์ฟเวอร์เมื่อ"))
    }

    @Test
    fun pinPunchIsConfirmedSentShownAndCountedBack() {
        server.addEmployee(1, "Somchai Jaidee", "Chai", "123456")
        val a = kiosk()
        // A PIN with no recent punch offers check-in, shown with the employee's nickname.
        enterPin(a, "123456")
        waitFor("confirm card") { "Chai" in screenTexts(a) }
        clickAround(a, "เข้างาน")
        waitFor("result card") { "เข้างานแล้ว" in screenTexts(a) }
        val punch = server.punches().single()
        assertEquals(listOf("in", "pin"), listOf(punch.direction(), punch.method()))
        assertEquals(1, server.requests("/api/hr/punch/batch").size)
        // After 7 virtual seconds the result card must be gone.
        looper.idleFor(Duration.ofSeconds(7))
        assertFalse(screenTexts(a).toString(), "เข้างานแล้ว" in screenTexts(a))
        // The same PIN now offers check-out, with worked time counted from this device's own
        // history, here under a minute.
        enterPin(a, "123456")
        waitFor("out card") { "ออกงาน" in screenTexts(a) }
        assertTrue(screenTexts(a).toString(), "ทำงานมาแล้ว 0 ชม. 0 นาที (นับจากเครื่องนี้)" in screenTexts(a))
    }

    @Test
    fun confirmCardWarnsOfTheSameDirectionJustPunched() {
        server.addEmployee(1, "Somchai Jaidee", "Chai", "123456")
        val a = kiosk()
        enterPin(a, "123456")
        waitFor("confirm card") { "Chai" in screenTexts(a) }
        // With the server stopped the punch is kept on the device, and the next entry of the same
        // PIN warns about repeating the direction just punched.
        server.stop()
        clickAround(a, "เข้างาน")
        waitFor("kept on device") { "บันทึกไว้ในเครื่องแล้ว ระบบจะส่งให้อัตโนมัติเมื่อเน็ตกลับมา" in screenTexts(a) }
        dismissOverlay(a)
        server.start()
        enterPin(a, "123456")
        waitFor("confirm card") { "Chai" in screenTexts(a) }
        assertTrue(screenTexts(a).toString(), screenTexts(a).any { it.startsWith("⚠ เพิ่งตอก “เข้างาน”") })
    }

    @Test
    fun noWarningForAnOlderOrALaterStampedPunch() {
        server.addEmployee(1, "Somchai Jaidee", "Chai", "123456")
        val a = kiosk()
        val now = a.clock().currentReading().epochMs
        // One entry 61 s old and one stamped 30 s ahead of the current reading; the first stays
        // recorded during the second pass, and neither pass may show a warning.
        for (at in listOf(now - 61_000, now + 30_000)) {
            a.kioskController!!.pinScreen.history.record(1, at, "in")
            enterPin(a, "123456")
            waitFor("confirm card") { "Chai" in screenTexts(a) }
            assertFalse(screenTexts(a).toString(), screenTexts(a).any { it.startsWith("⚠") })
            click(root(a), "ไม่ใช่ฉัน / ยกเลิก")
        }
    }

    @Test
    fun pinAlertsAndShortPinHint() {
        // Two employees share 222222, which brings the duplicate-PIN alert.
        server.addEmployee(2, "Suda Meesuk", "Da", "222222")
        server.addEmployee(3, "Nok Srisuk", "Nok", "222222")
        val a = kiosk()
        // Two digits only give a hint without a request; the two deletes clear them.
        enterPin(a, "12")
        assertEquals("ใส่ PIN ให้ครบ 6 หลักก่อน", a.kioskController!!.pinScreen.pinHint.text.toString())
        click(root(a), "ลบ")
        click(root(a), "ลบ")
        enterPin(a, "222222")
        waitFor("409 alert") { "PIN นี้ซ้ำกับพนักงานคนอื่น" in dialogTexts() }
        enterPin(a, "999999")
        waitFor("401 alert") { "PIN ไม่ถูกต้อง" in dialogTexts() }
        // After the duplicate and one wrong PIN, five more wrong PINs bring the too-many-attempts
        // text: 1 + 1 + 5 = 7 PIN requests, and none of them queues a punch.
        repeat(5) {
            latestDialog!!.dismiss()
            enterPin(a, "999999")
            waitFor("alert") { latestDialog!!.isShowing }
        }
        assertTrue(dialogTexts().toString(), "ใส่ PIN ผิดหลายครั้งเกินไป" in dialogTexts())
        assertEquals(7, server.requests("/api/hr/auth/pin").size)
        assertEquals(0, a.queue().pendingCount())
    }

    @Test
    fun offlinePinPunchesWaitInTheQueueAndTheSyncLoopSendsThem() {
        server.addEmployee(1, "Somchai Jaidee", "Chai", "123456")
        val a = kiosk()
        // While the server is down, PINs are saved on the device without a confirm card, so both
        // the valid and the unknown PIN count as pending.
        server.stop()
        enterPin(a, "123456")
        waitFor("saved on device") { "บันทึกการตอกบัตรแล้ว" in screenTexts(a) }
        dismissOverlay(a)
        enterPin(a, "999999")
        waitFor("second saved") { "บันทึกการตอกบัตรแล้ว" in screenTexts(a) }
        dismissOverlay(a)
        assertTrue(a.kioskController!!.pinScreen.queueLine.text.startsWith("ยังไม่ส่ง 2 รายการ"))
        server.start()
        // When the server returns, the loop sends the queue: the valid PIN becomes an offline
        // punch for employee 1, the unknown one comes back as invalid_pin, shown by the badge and
        // a toast.
        advance("flush") { a.kioskController!!.pinScreen.queueLine.text == "ส่งข้อมูลครบแล้ว ไม่มีรายการค้าง" }
        val punch = server.punches().single()
        assertTrue(punch.employeeId() == 1L && punch.offline())
        assertEquals("invalid_pin", a.kioskController!!.pinScreen.rejections.loadEntries().single().reason)
        assertEquals(View.VISIBLE, a.kioskController!!.pinScreen.rejectBadge.visibility)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("มีการตอกบัตร 1 รายการถูกปฏิเสธ"))
    }

    @Test
    fun badgeScanPunchesWhenTheStoreEnablesQr() {
        // The first policy flag enables badge QR; scanning punches at once without a confirm card,
        // sends the token as qr_token and records method qr.
        server.setPolicy(true, false, 60)
        server.addEmployee(1, "Somchai Jaidee", "Chai", "123456")
        val token = server.addBadge(1)
        val a = kiosk()
        scanBadge(a, "dorvitro:emp:$token")
        waitFor("result card") { "เข้างานแล้ว" in screenTexts(a) }
        assertTrue("Somchai Jaidee" in screenTexts(a))
        assertEquals(token, server.requests("/api/hr/punch").single().json().getString("qr_token"))
        assertEquals("qr", server.punches().single().method())
    }

    @Test
    fun mobileQrIsFetchedDrawnAndRotated() {
        // With mobile QR on and a 10-second rotation, advance waits for the first image, then for
        // a second payload and a new bitmap.
        server.setPolicy(false, true, 60)
        server.setQrRotateSeconds(10)
        val a = kiosk()
        val image = a.kioskController!!.pinScreen.mobileQrImage
        advance("first QR") { image.drawable != null }
        assertEquals(View.VISIBLE, a.kioskController!!.pinScreen.mobileQrCard.visibility)
        assertEquals(1, server.requests("/api/hr/kiosk/qr").size)
        val first = (image.drawable as BitmapDrawable).bitmap
        // Different bitmap objects could hold equal pixels, so sameAs checks the content changed.
        advance("second QR") { server.qrPayloads().size == 2 && (image.drawable as BitmapDrawable).bitmap !== first }
        assertFalse(first.sameAs((image.drawable as BitmapDrawable).bitmap))
    }

    @Test
    fun rejectedPunchBannerOpensTheListAndAcknowledgeClearsIt() {
        server.setPolicy(true, false, 60)
        val a = kiosk()
        // An unknown badge token is refused and leaves the rejected-punch banner showing.
        scanBadge(a, "dorvitro:emp:unknownBadgeToken")
        waitFor("rejected result") { "ตอกบัตรไม่สำเร็จ" in screenTexts(a) }
        dismissOverlay(a)
        val banner = a.kioskController!!.pinScreen.rejectBadge
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        looper.idle()
        assertTrue(dialogTexts().toString(), "การตอกบัตรที่ถูกปฏิเสธ (1)" in dialogTexts())
        // The negative button acknowledges and hides the banner; the list still opens from the
        // kiosk button, but without that button.
        button(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.GONE, banner.visibility)
        click(root(a), "รายการที่ถูกปฏิเสธ")
        assertTrue("การตอกบัตรที่ถูกปฏิเสธ (1)" in dialogTexts())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun settingsChooserOpensAppSettingsAndTheScannerPin() {
        val a = kiosk()
        // Row 1 opens the scanner admin PIN dialog, row 0 the app settings.
        settingsItem(a, 1)
        assertTrue(dialogTexts().toString(), "ตั้ง PIN ผู้ดูแลเครื่องสแกนนิ้ว" in dialogTexts())
        settingsItem(a, 0)
        assertTrue(dialogTexts().toString(), "ตั้งค่า DorviTro" in dialogTexts())
        button(DialogInterface.BUTTON_NEUTRAL)
        // Surrounding spaces and the trailing slash are trimmed before the value is saved as
        // central_url.
        editTexts(dialog.window!!.decorView).first().setText(" http://central.test/ ")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://central.test", prefs.getString("central_url", null))
        settingsItem(a, 0)
        // Negative in settings, then positive on the dialog that follows, unpairs the device and
        // returns to the pairing screen.
        button(DialogInterface.BUTTON_NEGATIVE)
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screenTexts(a).toString(), "เชื่อมต่อร้าน" in screenTexts(a))
        assertFalse(a.config().isPaired())
    }
}
