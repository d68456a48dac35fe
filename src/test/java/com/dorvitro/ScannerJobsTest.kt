/*
 * Tests the scanner admin panel reached from the kiosk settings and the scanner sync that runs
 * behind the kiosk, with a ZkDevice on a local port acting as the scanner. The panel is PIN-gated:
 * the first visit sets the admin PIN and later visits check it. The panel lists scanners added on
 * this kiosk and those configured on the server, with test, edit, remove, override and sync
 * actions. Helpers always act on the newest showing dialog, so each step depends on which dialog
 * the previous click left on top.
 */
package com.dorvitro

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import app.comm.DeviceSync
import app.comm.ZkPrefsStore
import com.dorvitro.zk.ZkWorker
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.zk.ZkDevice
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** The scanner admin panel and the background scanner sync, driven through MainActivity. */
class ScannerJobsTest : KioskTestBase() {
    val device: ZkDevice = ZkDevice("ZK-1").start(0)
    /**
     * Zone that turns server epoch time into the scanner's wall clock.
     */
    val zone: ZoneId = ZoneId.of("Asia/Bangkok")

    @After
    fun stopDevice() = device.close()

    /** The scanner's wall clock [offsetSec] away from the stand-in server's. */
    fun serverTimePlus(offsetSec: Long): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(server.now()), zone).plusSeconds(offsetSec)

    /**
     * Reversed so the most recently shown dialog comes first.
     */
    fun showing(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    /** Clicks the newest showing view with [text], in the dialogs first, then on the kiosk. */
    fun tap(activity: MainActivity, text: String) {
        // The kiosk window comes last, so a label present in a dialog and on the kiosk resolves to
        // the dialog.
        val roots = showing().map { it.window!!.decorView } + activity.window.decorView
        (roots.firstNotNullOfOrNull { find(it, text) } ?: error("no '$text' in ${roots.map { texts(it) }}")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Joins every showing dialog's texts, newest first, so waits can search stacked dialogs.
     */
    fun dialogText(): String = showing().joinToString(" | ") { texts(it.window!!.decorView).joinToString(" / ") }

    /** Types into the newest dialog's fields (in order; null leaves one as it is) and presses [button]. */
    fun fill(vararg values: String?, button: Int = DialogInterface.BUTTON_POSITIVE) {
        val dialog = showing().first() as AlertDialog
        val fields = editTexts(dialog.window!!.decorView)
        // Fields are indexed in view order, and a null skips one, so fill(null, port) changes only
        // the second.
        values.forEachIndexed { i, s -> if (s != null) fields[i].setText(s) }
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun openFromSettings(activity: MainActivity) {
        // Opens settings, then row 1 of the chooser, the scanner admin entry.
        tap(activity, "ตั้งค่า")
        (showing().first() as AlertDialog).listView.performItemClick(null, 1, 1L)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun adminPanelPinDevicesTestEditRemoveAndOverride() {
        // User 7 with one record a minute old, and a comm key of 123456.
        device.addUser("7"); device.addRecord("7", serverTimePlus(-60))
        device.commKey = 123456
        val a = kiosk()
        openFromSettings(a)
        // The first visit sets the PIN: five digits are refused, then a mismatch, then a matching
        // pair opens the empty panel and fetches the zk config.
        fill("12345", "12345")
        assertEquals("PIN ต้องเป็นตัวเลข 6 หลัก", ShadowToast.getTextOfLatestToast())
        openFromSettings(a)
        fill("123456", "654321")
        assertEquals("PIN สองช่องไม่ตรงกัน", ShadowToast.getTextOfLatestToast())
        openFromSettings(a)
        fill("123456", "123456")
        waitFor("empty panel") { "ซิงค์ตอนนี้" in dialogText() && server.requests("/api/hr/zk/config").isNotEmpty() }

        tap(a, "+ เพิ่มเครื่องด้วย IP")
        // Fields are name, IP, port and comm key; an invalid IP is refused before anything is
        // stored.
        fill("Front", "not an ip", "${device.port()}", "0")
        assertEquals("IP ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        assertEquals(0, ZkPrefsStore(context).getLocalDevices().length())
        tap(a, "+ เพิ่มเครื่องด้วย IP")
        fill("Front", "127.0.0.1", "${device.port()}", "123456")
        // A valid entry is stored locally and shown as added on this kiosk, waiting to be bound in
        // the back office.
        waitFor("local card") { "127.0.0.1:${device.port()} · มีรหัสสื่อสาร · เพิ่มในตู้ (รอผูกที่หลังร้าน)" in dialogText() }

        tap(a, "ทดสอบการเชื่อมต่อ")
        waitFor("test result") { "ต่อได้ ✓" in dialogText() }
        val result = dialogText()
        // The connection test reports the serial and transport, and the serial is written into the
        // stored device.
        assertTrue(result, "SN: ZK-1" in result && "1 / 100000" in result && "UDP" in result)
        assertEquals("ZK-1", ZkPrefsStore(context).getLocalDevices().getJSONObject(0).getString("sn"))
        tap(a, "ตกลง")

        tap(a, "แก้ IP / รหัส")
        // Only the name changes; the card title becomes name and serial.
        fill("Back")
        waitFor("renamed card") { "Back  ·  SN ZK-1" in dialogText() }
        tap(a, "แก้ IP / รหัส")
        // Neutral in the edit dialog removes a kiosk-added device from local storage.
        fill(button = DialogInterface.BUTTON_NEUTRAL)
        waitFor("removed") { "Back  ·  SN ZK-1" !in dialogText() }
        assertEquals(0, ZkPrefsStore(context).getLocalDevices().length())

        // A back-office device with the wrong port, corrected on this kiosk and then reverted.
        server.addZkDevice("ZK-HQ", "HQ", "127.0.0.1", 1, 0)
        // A device waiting for binding is listed apart from the configured ones.
        server.addPendingZkDevice("ZK-P", "127.0.0.1")
        // Reopening now checks the PIN instead of setting it; a wrong one is refused with a toast.
        tap(a, "ปิด")
        openFromSettings(a)
        fill("000000")
        assertEquals("PIN ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        openFromSettings(a)
        fill("123456")
        waitFor("server card") { "HQ  ·  SN ZK-HQ" in dialogText() && "รอผู้ดูแลผูกสาขาที่หลังร้าน:\n· ZK-P  127.0.0.1" in dialogText() }
        tap(a, "แก้ IP / รหัส")
        // For a server device a new port is kept as a kiosk-side override; neutral then drops it
        // and the server's port shows again.
        fill(null, "${device.port()}")
        waitFor("override") { "127.0.0.1:${device.port()} · แก้ในตู้" in dialogText() }
        tap(a, "แก้ IP / รหัส")
        fill(button = DialogInterface.BUTTON_NEUTRAL)
        waitFor("reverted") { "127.0.0.1:1" in dialogText() }
        assertEquals(null, ZkPrefsStore(context).getOverride("ZK-HQ"))
    }

    @Test
    fun syncNowTimeSyncSwitchAndChip() {
        // Two users with one record each, and the scanner clock set 120 s ahead of server time.
        server.addZkDevice("ZK-1", "HQ", "127.0.0.1", device.port(), 0)
        device.addUser("7"); device.addUser("8")
        device.addRecord("7", serverTimePlus(-120)); device.addRecord("8", serverTimePlus(-60))
        device.setClock(serverTimePlus(120))
        // Stores the PIN digest directly so the panel opens by checking, not setting.
        ZkPrefsStore(context).prefs.edit().putString("admin_pin_sha", ZkPrefsStore.digestKey("123456")).commit()
        val a = kiosk()
        openFromSettings(a)
        fill("123456")
        waitFor("card") { "HQ  ·  SN ZK-1" in dialogText() }

        tap(a, "ซิงค์ตอนนี้")
        // The drift is matched as 118 to 120 s, allowing for seconds that pass during the test;
        // command 202 must not reach the device until the time-sync switch is on.
        waitFor("records sent") { server.zkRecords().size == 2 && Regex("นาฬิกาเครื่องต่างจากเซิร์ฟเวอร์ 1(1[89]|20) วินาที").containsMatchIn(dialogText()) }
        assertTrue(server.zkHeartbeats().any { it.getString("sn") == "ZK-1" && it.getBoolean("ok") })
        assertTrue(dialogText(), "อ่านได้ · ผู้ใช้ 2 · บันทึก 2" in dialogText() && 202 !in device.commands)
        // Both records are held rather than accepted, and ids 7 and 8 are listed as not bound to
        // employees.
        assertTrue(dialogText(), "ส่งล่าสุด: ใหม่ 0 · ซ้ำ 0 · พักไว้ 2 · ปฏิเสธ 0\nรหัสบนเครื่องที่ยังไม่ผูกพนักงาน: 7, 8" in dialogText())

        // With the switch on, the next sync sets the scanner clock and reports the old drift.
        tap(a, "ซิงค์เวลาเครื่องสแกนกับเซิร์ฟเวอร์")
        tap(a, "ซิงค์ตอนนี้")
        waitFor("clock set") { Regex("ตั้งเวลาเครื่องแล้ว \\(เดิมเพี้ยน 1(1[89]|20) วิ\\)").containsMatchIn(dialogText()) }
        assertTrue(202 in device.commands)
        // Set to the anchored server time; under Robolectric that reading moves only with the virtual clock.
        assertTrue(java.time.Duration.between(serverTimePlus(0), device.clock()).abs().seconds < 30)

        tap(a, "ปิด")
        // The kiosk's status chip opens the same PIN-gated panel.
        val chip = screenTexts(a).single { it.startsWith("● เครื่องสแกนนิ้ว") }
        assertTrue(chip, chip.startsWith("● เครื่องสแกนนิ้ว: ออนไลน์ · ล่าสุด "))
        tap(a, chip)
        fill("123456")
        waitFor("panel from chip") { "HQ  ·  SN ZK-1" in dialogText() }
    }

    @Test
    fun backgroundPollLoopAndWorker() {
        server.addZkDevice("ZK-1", "HQ", "127.0.0.1", device.port(), 0)
        device.addUser("7"); device.addRecord("7", serverTimePlus(-60))
        // Started through the manifest's provider, as a device starts it with the process.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorvitro.kiosk.androidx-startup")
        try {
            val a = kiosk()
            a.showKiosk()
            // Startup must have enqueued exactly one unique zk-sync work and one work tagged with
            // the worker class.
            val wm = WorkManagerImpl.getInstance(context)
            val unique = wm.getWorkInfosForUniqueWork("zk-sync").get()
            assertEquals(1, unique.size)
            assertEquals(1, wm.getWorkInfosByTag(ZkWorker::class.java.name).get().size)

            // retryPollJob starts 3 s after the kiosk shows.
            assertTrue(server.requests("/api/hr/zk/attlog").isEmpty())
            // Three virtual seconds start the delayed poll; its reply is awaited with waitFor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            waitFor("poll loop sent") { server.zkRecords().size == 1 && chip(a).startsWith("● เครื่องสแกนนิ้ว: ออนไลน์") }

            // The worker, run as WorkManager runs it, once the loop is gone and two minutes have passed.
            DeviceSync.job!!.cancel()
            // The new record is added after the loop stops, so only the worker can send it; the
            // clock moves 3 minutes, past the two-minute gap.
            device.addRecord("7", serverTimePlus(-30))
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
            val cfg = wm.configuration
            // Parameters are built from WorkManager's own configuration, executors, database and
            // processor, so the worker runs with the same factory and state as a scheduled run.
            val params = WorkerParameters(unique[0].id, Data.EMPTY, unique[0].tags, WorkerParameters.RuntimeExtras(), 0, cfg.executor,
                wm.workTaskExecutor, cfg.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
                WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
            val worker = cfg.workerFactory.createWorkerWithDefaultFallback(context, ZkWorker::class.java.name, params)!!
            assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
            assertEquals(2, server.zkRecords().size)
        } finally {
            // Clears the WorkManager instance the provider created so later tests start without
            // it.
            WorkManagerImpl.setDelegate(null)
        }
    }

    /**
     * Empty when no chip shows, so startsWith in a wait returns false instead of throwing.
     */
    fun chip(a: MainActivity) = screenTexts(a).firstOrNull { it.startsWith("● เครื่องสแกนนิ้ว") }.orEmpty()
}
