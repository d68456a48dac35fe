/*
 * Each test gets a fresh HrServer on a free port, started before it and stopped after it. Tests
 * pair through the server's claim endpoint, launch MainActivity under the server lock, and then
 * poll with waitFor, which idles the main looper between checks. The view helpers walk the decor
 * view tree to read visible texts, find a view by its exact text and click it.
 */
package com.dorvitro

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.comm.DeviceSync
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.hr.HrServer
import java.net.HttpURLConnection
import java.net.URL

/** Starts the HR stand-in for each test and drives MainActivity as the platform would. */
@RunWith(RobolectricTestRunner::class)
abstract class KioskTestBase {
    lateinit var server: HrServer

    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("dorvitro_kiosk", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = HrServer().start(0)
    }

    @After
    fun stopServer() {
        // The main looper outlives the test: close the activities, so that their coroutines end
        // here and do not resume in a later test, and let a scanner sync release DeviceSync's lock.
        launched.forEach { it.close() }
        waitFor("scanner sync to end") { !DeviceSync.mutex.isLocked }
        server.stop()
    }

    /** Pairs the kiosk with the stand-in directly (as a finished pairing leaves it). */
    fun pairDirectly() {
        // Pairing follows the device flow: issue a code, claim it with a POST, then keep the
        // returned api_token.
        val code = server.issuePairingCode("hr_kiosk")
        val conn = URL(server.baseUrl() + "/api/devices/claim").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use {
            it.write(JSONObject().put("pairing_token", code).put("app_key", "hr_kiosk").put("name", "test").toString().toByteArray())
        }
        val reply = JSONObject(conn.inputStream.bufferedReader().readText())
        // apply updates the in-memory prefs at once, so the app sees the pairing before the disk
        // write ends.
        prefs.edit().putString("server_url", server.baseUrl()).putString("api_token", reply.getString("api_token")).apply()
    }

    /**
     * Every controller that launch makes, so stopServer can close them.
     */
    private val launched = ArrayList<ActivityController<MainActivity>>()

    /**
     * Starts the activity as a device does, with no server reply before it is resumed: the stand-in
     * answers only once it is up (its lock is held meanwhile), so that onCreate's sync loop cannot
     * race ahead of the one onStart puts in its place.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        synchronized(server) { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }.also { launched.add(it) }

    /** A paired kiosk, once its first bootstrap has shown the store name. */
    fun kiosk(): MainActivity {
        pairDirectly()
        val activity = launch().get()
        // The store name appearing shows that the first bootstrap reply has reached the screen.
        waitFor("kiosk") { screenTexts(activity).any { "Demo Shop" in it } }
        return activity
    }

    /** Runs the main looper until [done] holds, letting the app's IO work finish in between. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // Up to 1000 rounds with 10 ms sleeps, about 10 s plus idle time, before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A hidden view hides its whole subtree, even children that are themselves visible.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Unlike texts, this collects EditTexts whether visible or not.
     */
    fun editTexts(root: View): List<EditText> = when (root) {
        is EditText -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { editTexts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenTexts(activity: MainActivity) = texts(activity.window.decorView)

    fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        // Depth-first: the first match in child order wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * fail throws, so the cast on its Unit result is never reached and only makes the types agree.
     */
    fun click(root: View, text: String) {
        (find(root, text) ?: fail("no view with text '$text' in ${texts(root)}") as View).performClick()
        // Idling runs whatever the click posts to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    val latestDialog: Dialog? get() = ShadowDialog.getLatestDialog()

    /**
     * With no dialog yet, the result is an empty list.
     */
    fun dialogTexts(): List<String> = latestDialog?.let { texts(it.window!!.decorView) } ?: emptyList()
}
