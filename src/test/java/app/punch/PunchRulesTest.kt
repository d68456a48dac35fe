/*
 * Every test seeds the punch_queue pref with punches from buildPunch, then flushes or submits
 * through a PunchQueue wired to this class's own config, clock and rejection store. The HttpServer
 * started in @Before records each request body and answers with whatever reply currently returns,
 * so a test can swap reply between steps and inspect received afterwards.
 */
package app.punch

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/**
 * The rules under the punch jobs: queue batching and outcomes, the single punch, rejection texts,
 * the clock anchor and the punch history. The server here is a scripted loopback responder: each
 * test decides the reply from the request it gets.
 */
@RunWith(RobolectricTestRunner::class)
class PunchRulesTest {
    private val config = AppConfig(RuntimeEnvironment.getApplication())
    private val clock = ServerClock(config.prefs)
    private val rejections = PunchRejectionStore(config)
    private val queue = PunchQueue(config, clock, ApiClient(config, clock), rejections)
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = ArrayList<JSONObject>()
    private var reply: (JSONObject) -> Pair<Int, Any> = { 200 to JSONObject() }

    @Before
    fun start() {
        http.createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().decodeToString())
            // The lock covers both adding and replying, since the server's handler thread and the
            // test thread both touch received.
            val (code, out) = synchronized(received) { received.add(body); reply(body) }
            val bytes = out.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        // Port 0 gave a free port; the queue is pointed at it and given a token.
        config.prefs.edit().putString("server_url", "http://127.0.0.1:${http.address.port}").putString("api_token", "t").apply()
    }

    @After
    fun stop() = http.stop(0)

    /**
     * _who carries the name the rejection store later shows as who, and note pads the size in the
     * batching test.
     */
    private fun punch(i: Int, extra: String = "") =
        queue.buildPunch("in", "pin", JSONObject().put("employee_id", i).put("_who", "E$i").put("note", extra))

    private fun queued(vararg punches: JSONObject) =
        config.prefs.edit().putString("punch_queue", JSONArray(punches.toList()).toString()).apply()

    private fun uuids(body: JSONObject) = body.getJSONArray("punches").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("client_uuid") } }

    /**
     * Only a rejected item gets a reason, too_soon; org.json's put with a null value removes the
     * key, so the others carry no reason.
     */
    private fun results(vararg items: Pair<String, String>) = JSONObject().put("results", JSONArray(items.map { (uuid, status) ->
        JSONObject().put("client_uuid", uuid).put("status", status).put("reason", if (status == "rejected") "too_soon" else null)
    }))

    @Test
    fun batchesAreCutAtFiftyPunchesAndAtTheSizeLimit() {
        queued(*Array(55) { punch(it) })
        reply = { body -> 200 to results(*uuids(body).map { it to "accepted" }.toTypedArray()) }
        assertEquals(PendingSummary(55, 0, 0, true), runBlocking { queue.flushQueue() })
        queued(*Array(4) { punch(it, "x".repeat(600_000)) })
        runBlocking { queue.flushQueue() }
        // The 55 punches split into 50 and 5; the four large punches go two per request, so the
        // size limit cuts before the count does.
        assertEquals(listOf(50, 5, 2, 2), received.map { it.getJSONArray("punches").length() })
        // The local _who field is stripped before sending.
        assertFalse(received[0].getJSONArray("punches").getJSONObject(0).has("_who"))
    }

    @Test
    fun eachBatchItemRetiresOrStaysByItsStatus() {
        val (ok, dup, bad, err) = List(4) { punch(it) }
        queued(ok, dup, bad, err)
        val status = mapOf(ok to "", dup to "duplicate", bad to "rejected", err to "error").mapKeys { it.key.getString("client_uuid") }
        reply = { body -> 200 to results(*uuids(body).map { it to status.getValue(it) }.toTypedArray()) }
        assertEquals(PendingSummary(2, 1, 1, false), runBlocking { queue.flushQueue() })
        // Only the rejected item reaches the rejection store, under E2, the _who of punch(2), with
        // the reason from results.
        val rejection = rejections.loadEntries().single()
        assertEquals(listOf(bad.getString("client_uuid"), "E2", "too_soon"), listOf(rejection.uuid, rejection.who, rejection.reason))
        assertEquals(2, received.size)
        // The error item stayed queued: the second request resends it alone.
        assertEquals(listOf(err.getString("client_uuid")), uuids(received[1]))
    }

    @Test
    fun aRefusedBatchIsDroppedButRetryableAndAuthCodesKeepIt() {
        for (code in listOf(408, 425, 429, 401, 403)) {
            queued(punch(code))
            reply = { code to JSONObject() }
            // Each of these codes must yield the same summary, and the assert message names the
            // code that breaks it.
            assertEquals("HTTP $code", PendingSummary(0, 0, 1, false), runBlocking { queue.flushQueue() })
        }
        // A punch without a client_uuid is dropped with the rest, not resent (a 503 would end a resend loop).
        queued(punch(400), punch(0).apply { remove("client_uuid") })
        // reply runs after the body is added, so the five earlier requests plus this one make 6
        // and get 400; a seventh would get 503.
        reply = { if (received.size > 6) 503 to JSONObject() else 400 to JSONObject() }
        assertEquals(PendingSummary(0, 2, 0, true), runBlocking { queue.flushQueue() })
        // Both punches are recorded as rejected, with http_ and the status code as the reason.
        assertEquals(listOf("http_400", "http_400"), rejections.loadEntries().map { it.reason })
    }

    @Test
    fun theSinglePunchIsTerminalOnlyOn422OrATyped401() {
        val replies = listOf(
            422 to JSONObject(), 401 to JSONObject().put("error", "invalid_qr"),
            401 to JSONObject().put("error", "unauthenticated"), 503 to JSONObject(),
        )
        val outcomes = replies.map { r ->
            reply = { r }
            // One queue serves all four calls, so punches that are not terminal pile up: queueSize
            // goes to 1, then 2.
            val response = runBlocking { queue.submitPunch(punch(r.first)) }
            listOf(response.success, response.accepted, response.rejection?.reason, response.queueSize)
        }
        assertEquals(listOf(true, false, "rejected", 0), outcomes[0])
        // A 401 naming invalid_qr is terminal too, with that error as the reason.
        assertEquals(listOf(true, false, "invalid_qr", 0), outcomes[1])
        assertEquals(listOf(false, false, null, 1), outcomes[2])
        assertEquals(listOf(false, false, null, 2), outcomes[3])
    }

    @Test
    fun rejectionTextsFollowTheReason() {
        fun text(reason: String, message: String? = null) = PunchRejection("u", "w", null, 0, reason, 0, message).displayMessage()
        assertEquals("ร้านปิดรับ", text("too_soon", "ร้านปิดรับ"))
        // A blank message counts as no message.
        assertEquals(text("too_soon"), text("too_soon", " "))
        assertTrue(text("too_soon").startsWith("ตอกซ้ำทิศทางเดิม"))
        // An unknown http_ reason shows its code in brackets.
        assertTrue(text("http_413").contains("(http_413)"))
        assertTrue(text("geo_weird").startsWith("ถูกปฏิเสธ: geo_weird"))
        assertTrue(text("too_early_in").startsWith("ยังไม่ถึงเวลากดเข้างาน"))
    }

    @Test
    fun clockReadingsTellWhyTheAnchorIsLost() {
        assertEquals("no_anchor", clock.currentReading().reason)
        // The anchor is 1,000,000 ms; the reading adds the time since saving, anchorAgeMs.
        clock.saveAnchor(1_000_000L)
        val fine = clock.currentReading()
        assertFalse(fine.anchorLost)
        assertEquals(1_000_000L + fine.anchorAgeMs, fine.epochMs)
        val elapsed = config.prefs.getLong("clock_anchor_elapsed_ms", 0)
        // Moving the stored elapsed time 60 s ahead of the device's reads as a reboot.
        config.prefs.edit().putLong("clock_anchor_elapsed_ms", elapsed + 60_000).apply()
        assertEquals("rebooted", clock.currentReading().reason)
        // With elapsed restored, a stored boot time 61 s earlier reads as a clock or boot change.
        config.prefs.edit().putLong("clock_anchor_elapsed_ms", elapsed)
            .putLong("clock_anchor_boot_ms", config.prefs.getLong("clock_anchor_boot_ms", 0) - 61_000).apply()
        assertEquals("clock_or_boot_changed", clock.currentReading().reason)
    }

    @Test
    fun historyCountsWorkedMinutesLessBreaks() {
        val history = PunchHistory(config)
        val t = 1_700_000_000_000L
        val min = 60_000L
        assertNull(history.workedSince(7, t))
        history.record(7, t, "in")
        history.record(7, t + 60 * min, "break_start")
        history.record(7, t + 90 * min, "break_end")
        history.record(7, t + 150 * min, "break_start")
        // Work from 0 to 60 and from 90 to 150 minutes makes 120; the break open since 150 does
        // not count.
        assertEquals(120, history.workedSince(7, t + 180 * min))
        assertEquals("break_start", history.lastPunch(7)!!.kind)
        history.record(7, t + 200 * min, "out")
        // After an out punch the count is null again, as it was before any punch.
        assertNull(history.workedSince(7, t + 210 * min))
    }
}
