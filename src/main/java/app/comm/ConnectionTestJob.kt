/*
 * Runs the connection test for one device entry on the sync panel. ZkRead does the read on the IO
 * dispatcher, then the dialog passed in is closed. Either a success dialog or a failure dialog
 * with checklist text is then shown on the panel's activity. A successful read can also write the
 * device's serial into the panel's stored local device list.
 */
package app.comm

import androidx.appcompat.app.AlertDialog
import kiosk.admin.DeviceSyncPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.screen.ClickAction

/** ทดสอบเชื่อมต่อเครื่อง → โชว์ข้อความที่อ่านได้หรือ e.message; เครื่อง local ที่ยังไม่มี S/N จะบันทึก S/N ลงรายการ */
internal suspend fun DeviceSyncPanel.connectionTestJob(dialog: AlertDialog, d: ZkTarget) {
    // readInfo runs on the IO dispatcher. The result holds either a pair (first is the serial,
    // second is the text shown) or an exception.
    val result = withContext(Dispatchers.IO) { ZkRead.readInfo(d) }
    // Closed once the read has returned, whatever its outcome, before either result dialog
    // appears.
    dialog.dismiss()

    result.getOrNull()?.let { r ->
        val sn = r.first
        // Only local entries without a serial are updated. Every entry matching both ip and port
        // gets it, and the list is saved even when none match.
        if (d.source == "local" && d.sn == null) {
            val devs = prefs.getLocalDevices()
            for (i in 0 until devs.length()) {
                val o = devs.optJSONObject(i)
                if (o != null && o.optString("ip") == d.ip && o.optInt("port") == d.port) {
                    o.put("sn", sn)
                }
            }
            prefs.saveLocalDevices(devs)
        }
        AlertDialog.Builder(activity).apply {
            setTitle("ต่อได้ ✓")
            setMessage(r.second)
            // OK redraws the panel from stored data through ClickAction kind 2, so a serial saved
            // just above shows up.
            setPositiveButton("ตกลง", ClickAction(2, this@connectionTestJob))
        }.show()
    }
    result.exceptionOrNull()?.let { ex ->
        AlertDialog.Builder(activity).apply {
            setTitle("ต่อไม่ได้")
            setMessage(
                "${ex.message}\n\n" +
                "ตรวจ: เครื่องเปิดอยู่ · สาย LAN/Wi-Fi วงเดียวกับตู้ · IP ตรงกับเมนู COMM บนเครื่อง · รหัสสื่อสาร (Comm Key)"
            )
            // A null listener means OK only closes the dialog.
            setPositiveButton("ตกลง", null)
        }.show()
    }
}

/** Runs the connection test ([connectionTestJob]) as a launch block; DeviceOpenAction starts it. */
class ConnectionTestJob(val dialog: AlertDialog, val target: ZkTarget, val panel: DeviceSyncPanel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = panel.connectionTestJob(dialog, target)
}
