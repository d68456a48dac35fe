/*
 * Every setting lives in one private preferences file, and the reads treat blank as unset. The
 * clear methods nest: clearPairing runs clearSession and clearBoundEmployee. reset runs
 * clearPairing and then removes the server URL and every key with a policy, store, clock-anchor,
 * queue or rejection prefix.
 */
package app.punch

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * The kiosk's settings in one preferences file: the pairing (server URL and API token), the store
 * and policy the server sent, and the Central resolver URL.
 */
class AppConfig(context: Context) {
    /**
     * Exposed as a plain Java field so Java classes can reach prefs directly.
     */
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("dorvitro_kiosk", Context.MODE_PRIVATE)

    /** The store server this kiosk is paired with, trimmed and without a trailing slash. */
    var serverUrl: String
        get() = prefs.getString("server_url", null).orEmpty().trim().trimEnd('/')
        set(value) = prefs.edit().putString("server_url", value.trim().trimEnd('/')).apply()

    /**
     * A blank or missing value falls back to the built-in default address.
     */
    fun centralUrl(): String =
        prefs.getString("central_url", null)?.takeUnless { it.isBlank() } ?: "https://central.example"

    fun isPaired(): Boolean = !prefs.getString("api_token", null).isNullOrBlank() && serverUrl.isNotBlank()

    fun storeName(): String? = prefs.getString("store_name", null)?.takeUnless { it.isBlank() }

    /**
     * Falls back to the device's model name from Build.
     */
    fun deviceName(): String = prefs.getString("device_name", null)?.takeUnless { it.isBlank() } ?: Build.MODEL

    fun deviceUuid(): String? = prefs.getString("device_uuid", null)?.takeUnless { it.isBlank() }

    fun log(tag: String, message: String) {
        Log.w("dorvitro/$tag", message)
    }

    /** Logs the error and keeps it for the settings dialog. */
    fun recordError(tag: String, message: String) {
        log(tag, message)
        // Only the latest error is kept; each call overwrites the previous one.
        prefs.edit().putString("last_recoverable_error", "$tag: $message").apply()
    }

    fun clearSession() {
        prefs.edit().remove("api_token").remove("bootstrap_at_elapsed").apply()
    }

    fun clearBoundEmployee() {
        prefs.edit().remove("bound_employee_id").remove("bound_employee_name").remove("bound_employee_code").apply()
    }

    /** Un-pairs (the server refused the token); queued punches and rejections stay. */
    fun clearPairing() {
        clearSession()
        clearBoundEmployee()
        prefs.edit().remove("store_id").remove("store_name").apply()
    }

    /** Forgets the store altogether, queued punches included, before pairing with another one. */
    fun reset() {
        clearPairing()
        val editor = prefs.edit().remove("server_url")
        // prefs.all is a snapshot. The clearPairing edits before it already show in memory,
        // because apply updates memory at once.
        for (key in prefs.all.keys) {
            if (key.startsWith("policy_") || key.startsWith("store_") || key.startsWith("clock_anchor_") ||
                key.startsWith("punch_queue") || key.startsWith("punch_rejections")
            ) {
                // The rejection prefix also removes the seen-at mark. Other keys stay, among them
                // central_url, device_name, device_uuid and punch_history.
                editor.remove(key)
            }
        }
        editor.apply()
    }
}
