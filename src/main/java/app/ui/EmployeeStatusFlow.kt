/*
 * Sends the link token to the scan endpoint, then builds a confirmation dialog on the caller's
 * context whose positive button passes the token and link URL to PinGateListener. Any failed or
 * unparseable reply goes to the invite error path instead. StaffJoinTask wraps the call as a
 * suspend lambda.
 */
package app.ui

import com.dorvitro.MainActivity
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shows whose link this is (employee, code, store) and asks the user to confirm before
 * logging in with it. Adds a warning when the device is paired to another shop or already
 * bound to an employee.
 */
suspend fun employeeStatusFlow(activity: MainActivity, serverUrl: String, token: String) {
    // Only the request moves to Dispatchers.IO, so the dialog below is still built on the calling
    // context.
    val resp = withContext(Dispatchers.IO) { activity.scanRequest(serverUrl, token) }
    // A body that is not a JSON object gives null instead of throwing, which sends even a
    // successful status to the error branch.
    val json: JSONObject? = runCatching { JSONObject(resp.body) }.getOrNull()
    if (resp.isOk() && json != null) {
        val employee = json.optJSONObject("employee")
        val employeeName = employee?.optString("name").orEmpty().ifBlank { "พนักงาน" }
        // org.json's optString returns the text "null" for a JSON null, so that text is treated
        // like blank and the code suffix is left out.
        val employeeCode = employee?.optString("code").orEmpty().let { if (it.isBlank() || it == "null") null else it }
        val storeName = json.optString("store_name").let { if (it.isBlank() || it == "null") null else it }

        // Paired to a different shop than the one in the link.
        val switchingShop = activity.config().isPaired() &&
            MainActivity.normalizeHost(activity.config().serverUrl) != MainActivity.normalizeHost(serverUrl)
        val msg = buildString {
            append("ลิงก์นี้เป็นของ\n\n${employeeName}")
            if (employeeCode != null) append("  (${employeeCode})")
            storeName?.let { append("\n${it}") }
            append("\n\nถ้าใช่คุณ กดเข้าใช้งาน — ลิงก์จะใช้ได้ครั้งเดียว และเครื่องนี้จะตอกบัตรในชื่อนี้")
            if (switchingShop) {
                // Uses the stored store name if there is one, otherwise the normalized host of the
                // current config.
                val oldStore = activity.config().storeName() ?: MainActivity.normalizeHost(activity.config().serverUrl)
                append("\n\n⚠ เครื่องนี้เชื่อมต่อ $oldStore อยู่ จะย้ายไปร้านในลิงก์ (${MainActivity.normalizeHost(serverUrl)})")
            }
            // A stored employee id of 0, which is the default, counts as no bound employee.
            if (activity.config().isPaired() && activity.config().prefs.getLong("bound_employee_id", 0L) > 0) {
                val oldEmployee = activity.config().prefs.getString("bound_employee_name", null)
                    ?.takeIf { s -> s.isNotBlank() } ?: "คนอื่น"
                append("\n\n⚠ เครื่องนี้เข้าใช้งานเป็น ${oldEmployee} อยู่ จะเปลี่ยนเป็นคนในลิงก์")
            }
        }
        AlertDialog.Builder(activity).apply {
            setTitle(if (switchingShop) "ย้ายร้านและยืนยันตัวตน" else "ยืนยันตัวตน"); setMessage(msg)
            setPositiveButton(if (switchingShop) "ใช่ ย้ายร้านและเข้าใช้งาน" else "ใช่ เข้าใช้งาน", PinGateListener(activity, token, serverUrl, 0))
            // The null listener only dismisses the dialog, and nothing is stored.
            setNegativeButton("ไม่ใช่ฉัน", null)
            show()
        }
    } else {
        // The error text is derived from the status code and the parsed body, which may be null.
        activity.showInviteError(activity.inviteErrorMessage(resp.code, json))
    }
}

/** Launch block for [employeeStatusFlow]. */
class StaffJoinTask(val activity: MainActivity, val serverUrl: String, val token: String) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused, so the flow runs in whichever coroutine invokes the task.
     */
    override suspend fun invoke(scope: CoroutineScope) = employeeStatusFlow(activity, serverUrl, token)
}
