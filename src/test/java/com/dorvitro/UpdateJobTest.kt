/*
 * Checks the update flow run by the paired kiosk's sync loop: it asks for the latest release,
 * downloads a newer one into the app's downloads folder, verifies its checksum, then prompts to
 * install or put off. passes moves virtual time in 5-second steps with short real sleeps so
 * background downloads can finish between steps. Each test pairs through pairDirectly before
 * launch and finds the prompt as the newest showing dialog whose text starts with the update
 * title.
 */
package com.dorvitro

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The app update: check for a release, download and verify it, prompt, install or put off. */
class UpdateJobTest : KioskTestBase() {
    /**
     * 4096 bytes from a fixed formula, so the downloaded file can be compared byte for byte.
     */
    private val apk = ByteArray(4096) { (it * 7).toByte() }

    private fun updatePrompt(): AlertDialog? =
        (latestDialog as? AlertDialog)?.takeIf { it.isShowing && dialogTexts().any { t -> t.startsWith("อัปเดต") } }

    /** Lets the sync loop run its passes (one every 30 s with an empty queue). */
    private fun passes(seconds: Long) {
        // seconds / 5 steps: passes(120) runs 24 steps of 5 s, and any remainder under 5 s is
        // dropped.
        repeat((seconds / 5).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            Thread.sleep(30)
        }
    }

    private fun apkFile() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-hr_kiosk-update.apk")

    @Test
    fun downloadsVerifiesPromptsAndInstalls() {
        // A newer, non-mandatory release; the file must match the served bytes once the prompt
        // appears.
        server.setRelease(16, "0.8.0", apk, false, "แก้ไขการตอกบัตร")
        pairDirectly()
        val activity = launch().get()
        waitFor("update prompt") { passes(5); updatePrompt() != null }
        assertTrue(apkFile().readBytes().contentEquals(apk))
        val prompt = updatePrompt()!!
        assertEquals("ไว้ก่อน", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // Putting off hides the prompt for five minutes: none after 120 s, and it returns as later
        // passes run.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        passes(120)
        assertNull("put off for five minutes", updatePrompt())
        waitFor("prompt again") { passes(30); updatePrompt() != null }
        updatePrompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Install opens the file through the app's FileProvider with the APK MIME type.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dorvitro.kiosk.fileprovider/downloads/dorvitro-hr_kiosk-update.apk", install.data.toString())
    }

    @Test
    fun mandatoryUpdateCannotBeDismissed() {
        server.setRelease(17, "0.9.0", apk, true, null)
        pairDirectly()
        launch()
        waitFor("update prompt") { passes(5); updatePrompt() != null }
        assertFalse(shadowOf(updatePrompt()!!).isCancelable)
    }

    @Test
    fun wrongChecksumIsRefusedAndTheNextCheckRetries() {
        server.setRelease(16, "0.8.0", apk, false, null)
        // With a mismatching checksum the download is refused: no prompt and no file kept.
        server.setReleaseSha256("0".repeat(64))
        pairDirectly()
        val activity = launch().get()
        waitFor("release checked") { server.requests().any { it.path.startsWith("/downloads/") } }
        passes(90)
        assertNull(updatePrompt())
        assertFalse(apkFile().exists())
        // The release is mended: the check 30 minutes on downloads it again and offers it.
        server.setRelease(16, "0.8.0", apk, false, null)
        // Moving lastUpdateCheckAt back 30 minutes lets the next pass run a fresh check.
        activity.lastUpdateCheckAt -= 1_800_000L
        waitFor("update prompt") { passes(5); updatePrompt() != null }
    }

    @Test
    fun noNewerReleaseMeansNoDownload() {
        pairDirectly()
        launch()
        // With no release set, only the latest-release query is made and nothing is downloaded.
        waitFor("release checked") { server.requests().any { it.path == "/api/app-releases/latest" } }
        passes(60)
        assertTrue(server.requests().none { it.path.startsWith("/downloads/") })
        assertNull(updatePrompt())
    }
}
