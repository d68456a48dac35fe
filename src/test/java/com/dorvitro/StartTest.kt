package com.dorvitro

import android.content.pm.ActivityInfo
import android.widget.EditText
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
        assertTrue(activity.pairingCode is EditText && activity.pairingName.text.isNotEmpty())
    }

    @Test
    fun pairedShowsTheKiosk() {
        pairDirectly()
        val activity = launch().get()
        waitFor("store name") { screenTexts(activity).any { "Demo Shop" in it } }
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "ตกลง" in texts && "ตั้งค่า" in texts && "รายการที่ถูกปฏิเสธ" in texts)
    }
}
