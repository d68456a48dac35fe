/*
 * Drives MainActivity's pairing screen against the test server and checks each way a kiosk becomes
 * paired: a typed code with an optional store URL and device name, a code redeemed through
 * central_url, a scanned QR, a confirmed deep link, and a pasted invite link. Each test feeds
 * input through the activity's views or result intents, then polls until paired holds or a toast
 * or dialog explains the refusal. The failure checks read the latest toast, so ShadowToast is
 * reset before every new attempt to keep an earlier message from being read.
 */
package com.dorvitro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pairing by code, by Central code, by QR and deep link, and joining by invite. */
class PairingJobsTest : KioskTestBase() {
    /**
     * A pairing counts only when both a kiosk controller exists and an api_token is stored, so a
     * half-finished pairing does not pass.
     */
    private fun paired(activity: MainActivity) = activity.kioskController != null && prefs.getString("api_token", null) != null

    private fun connect(activity: MainActivity, code: String, host: String? = null, name: String? = null) {
        // The host field sits in an advanced section that opens when its label is clicked; without
        // a host the field keeps its text, which is how later attempts reuse a URL typed earlier.
        if (host != null) {
            click(activity.window.decorView, "ตั้งค่าร้าน LAN / Self-host (ขั้นสูง)")
            activity.pairingHost.setText(host)
        }
        if (name != null) activity.pairingName.setText(name)
        activity.pairingCode.setText(code)
        activity.pairingButton.performClick()
    }

    /**
     * Waits for any toast, asserts the refusal left the device unpaired, and returns the text for
     * comparison.
     */
    private fun toastAfter(activity: MainActivity): String {
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(paired(activity))
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The cast fails if the newest dialog is not an AlertDialog.
     */
    private fun positive(): Button = (latestDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

    @Test
    fun pairsByTypedCodeWithTheStoreUrlFromTheAdvancedSection() {
        val activity = launch().get()
        // The code is lowercased, so pairing must succeed whatever the case of the typed code; the
        // typed host is later stored as server_url.
        connect(activity, server.issuePairingCode("hr_kiosk").lowercase(), server.baseUrl(), "หน้าร้าน 2")
        waitFor("kiosk") { paired(activity) }
        assertEquals("หน้าร้าน 2", server.devices().single().name)
        assertEquals(server.baseUrl(), prefs.getString("server_url", null))
    }

    @Test
    fun typedCodeErrorsAreExplained() {
        val activity = launch().get()
        // An empty code is refused without a request, so the toast is checked at once without
        // waiting.
        connect(activity, "")
        assertEquals("กรอกรหัสจับคู่จากหน้า อุปกรณ์ หรือสแกน QR", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val used = server.issuePairingCode("hr_kiosk")
        server.expirePairingCode(used)
        connect(activity, used, server.baseUrl())
        assertEquals("รหัสหมดอายุหรือถูกใช้ไปแล้ว", toastAfter(activity))
        ShadowToast.reset()
        // A code issued for hr_staff rather than hr_kiosk reaches the server but is refused as
        // belonging to another app.
        connect(activity, server.issuePairingCode("hr_staff"))
        assertEquals("รหัสนี้ไม่ได้ออกให้แอป จอลงเวลาหน้าร้าน", toastAfter(activity))
        ShadowToast.reset()
        val code = server.issuePairingCode("hr_kiosk")
        // Stopping the server turns a valid code into a connection error.
        server.stop()
        connect(activity, code)
        assertEquals("เชื่อมต่อเซิร์ฟเวอร์ไม่ได้", toastAfter(activity))
    }

    @Test
    fun pairsByCentralCode() {
        // With central_url set before launch, the code goes to the central pairing path, counted
        // once below.
        prefs.edit().putString("central_url", server.baseUrl()).apply()
        val activity = launch().get()
        connect(activity, server.issueCentralCode(), name = "kiosk A")
        waitFor("kiosk") { paired(activity) }
        assertEquals(1, server.requests(MainActivity.CENTRAL_PAIRING_PATH).size)
        ShadowToast.reset()
        val again = launch().get()
        // resetPairing clears the pairing on a second activity so an unknown code can be tried;
        // the central path answers with one combined message for wrong, expired or unreachable.
        again.resetPairing(null)
        connect(again, "ZZZZZZ")
        assertEquals("รหัสไม่ถูกต้อง หมดอายุ หรือเชื่อมต่อเซิร์ฟเวอร์ไม่ได้", toastAfter(again))
    }

    @Test
    fun pairsByScanningThePairingQr() {
        val activity = launch().get()
        click(activity.window.decorView, "สแกน QR")
        // The scan button starts an activity for result; its intent is answered with a SCAN_RESULT
        // extra holding a pairing URI, and the server URL stored afterwards comes from that URI.
        val scan = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().putExtra("SCAN_RESULT", server.pairingUri(server.issuePairingCode("hr_kiosk")))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
        waitFor("kiosk") { paired(activity) }
        assertEquals(server.baseUrl(), prefs.getString("server_url", null))
    }

    @Test
    fun pairsByDeepLinkAfterConfirming() {
        val link = Uri.parse(server.pairingUri(server.issuePairingCode("hr_kiosk")))
        // An ACTION_VIEW launch shows a dialog naming the server first; pairing happens only after
        // the positive button.
        val activity = launch(Intent(Intent.ACTION_VIEW, link)).get()
        assertTrue(dialogTexts().toString(), dialogTexts().any { server.baseUrl() in it })
        positive().performClick()
        waitFor("kiosk") { paired(activity) }
    }

    @Test
    fun joinsByInviteLinkPastedInTheCodeField() {
        // Employee 7 must exist for the invite to resolve; the confirm dialog shows the full name
        // and the kiosk ends bound to id 7.
        server.addEmployee(7, "Malee Srisuk", "Lee", "111111")
        val activity = launch().get()
        connect(activity, server.inviteLink(server.issueInvite(7)))
        waitFor("confirm") { dialogTexts().any { "Malee Srisuk" in it } }
        positive().performClick()
        waitFor("kiosk") { paired(activity) }
        assertEquals(7L, prefs.getLong("bound_employee_id", 0))
    }

    @Test
    fun usedInviteIsExplained() {
        server.addEmployee(7, "Malee Srisuk", "Lee", "111111")
        val token = server.issueInvite(7)
        // A revoked invite is explained in an error dialog rather than a toast, and the device
        // stays unpaired.
        server.revokeInvite(token)
        val activity = launch().get()
        connect(activity, server.inviteLink(token))
        waitFor("invite error") { dialogTexts().contains("ใช้ลิงก์เชิญไม่ได้") }
        assertTrue(dialogTexts().toString(), dialogTexts().any { "ถูกยกเลิก" in it })
        assertFalse(paired(activity))
    }
}
