/*
 * Checks MainActivity's first screen: unpaired, it locks to sensor landscape and shows pairing
 * with a QR option and a prefilled device name; after kiosk() it shows the keypad with settings
 * and rejected-list buttons.
 */
package com.dorvitro

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : KioskTestBase() {
    @Test
    fun unpairedShowsThePairingScreen() {
        val activity = launch().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "เชื่อมต่อร้าน" in texts && "สแกน QR" in texts)
        assertTrue(activity.pairingCode.isShown && activity.pairingName.text.isNotEmpty())
    }

    @Test
    fun pairedShowsTheKiosk() {
        val activity = kiosk()
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "ตกลง" in texts && "ตั้งค่า" in texts && "รายการที่ถูกปฏิเสธ" in texts)
    }
}
