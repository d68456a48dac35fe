package app.punch

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class PunchQueue(
    private val config: AppConfig,
    private val clock: ServerClock,
    private val api: ApiClient,
    private val rejections: PunchRejectionStore,
) {
    companion object {
        // Rejection codes that, on HTTP 401, reject this punch itself rather than the session.
        private val permanentRejectionReasons = setOf(
            "invalid_qr", "invalid_pin", "pin_ambiguous", "employee_not_found",
            "employee_not_resolved", "session_expired",
        )

        // A punch buffered at least this long (monotonic clock) is reported as offline.
        const val OFFLINE_THRESHOLD_MS = 15_000L

        /**
         * The round trip through toString() gives a separate copy, so the queued punch keeps its
         * local "_" fields while the copy sent to the server loses them.
         */
        fun toWirePayload(punch: JSONObject): JSONObject = JSONObject(punch.toString()).apply {
            val queuedAt = optLong("_queued_elapsed_ms", -1L)
            // A missing queue time counts as infinitely old. A negative age means the monotonic
            // clock restarted, for example after a reboot, and is also flagged offline. Example:
            // queued at 100_000 and now 112_000 gives an age of 12_000, which is below 15_000, so
            // offline is false.
            val ageMs = if (queuedAt >= 0) SystemClock.elapsedRealtime() - queuedAt else Long.MAX_VALUE
            // Only the monotonic buffering interval decides the offline flag.
            put("offline", ageMs < 0 || ageMs >= OFFLINE_THRESHOLD_MS)
            remove("_queued_elapsed_ms")
            remove("_punched_epoch_ms")
            remove("_who")
        }

        /**
         * With the zone fixed to UTC, XXX prints "Z", so epoch 0 formats as
         * "1970-01-01T00:00:00.000Z".
         */
        private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        fun formatTimestamp(epochMs: Long): String = isoFormat.format(Date(epochMs))
    }
    
    private val sendMutex = Mutex()  // lock for reading/writing the queue
    /**
     * flushBatch() takes sendMutex while holding batchMutex, never the other way round. Neither
     * lock is reentrant, so removeSent() must not run inside sendMutex.
     */
    private val batchMutex = Mutex() // only one batch flush on the wire at a time

    fun buildPunch(direction: String?, method: String, extra: JSONObject?): JSONObject {
        // device_punched_at comes from the ServerClock reading, while client_punched_at comes from
        // the raw system clock. Both use the same formatter.
        val reading = clock.currentReading()
        val epochMs = reading.epochMs

        return JSONObject().apply {
            // client_uuid is the key for removeSent() and for matching batch results.
            put("client_uuid", UUID.randomUUID().toString())
            put("method", method)
            put("device_punched_at", formatTimestamp(epochMs))
            put("client_punched_at", formatTimestamp(System.currentTimeMillis()))
            put("anchor_lost", reading.anchorLost)
            put("app_version", "0.7.0")
            // Monotonic queue age; used by toWirePayload().
            put("_queued_elapsed_ms", SystemClock.elapsedRealtime())
            // Local-only: the device-clock punch time in epoch millis, used for rejection
            // records. Stripped from wire payload.
            put("_punched_epoch_ms", epochMs)

            direction?.let { put("direction", it) }
            reading.reason?.let { put("anchor_lost_reason", it) }

            // Copied last, so any key in extra overwrites a field set above, including client_uuid
            // and the local "_" fields.
            extra?.keys()?.forEach { key ->
                put(key, extra.get(key))
            }
        }
    }

    suspend fun sendPunch(punch: JSONObject): PendingSummary {
        // 1. Add first, then flush the FIFO queue
        sendMutex.withLock {
            val queue = loadQueue()
            queue.put(punch)
            saveQueue(queue)
        }

        // 2. Flush all
        return flushQueue()
    }

    /**
     * Queues the punch, then submits it on its own. A success or a terminal
     * rejection removes it from the queue; any other failure leaves it queued
     * for the next flushQueue().
     */
    suspend fun submitPunch(punch: JSONObject): PunchResponse {
        // Persisted before the request, so a punch stays queued if the call fails or the process
        // dies.
        sendMutex.withLock {
            val queue = loadQueue()
            queue.put(punch)
            saveQueue(queue)
        }

        val clientUuid = punch.optString("client_uuid")
        val result = api.request("/api/hr/punch", "POST", toWirePayload(punch).toString())
        // A body that is not a JSON object leaves json null. With no typed code, only a 422 can
        // then be terminal.
        val json = try { JSONObject(result.body) } catch (_: Throwable) { null }

        // org.json reads a JSON null back as the text "null", so that text is treated as absent.
        fun blankToNull(s: String?): String? = s?.takeUnless { it.isBlank() || it == "null" }

        if (result.isOk) {
            removeSent(setOf(clientUuid))
            return PunchResponse(success = true, accepted = true, json = json, rejection = null, queueSize = pendingCount(), responseCode = result.code)
        }

        // Terminal rejections: any 422, and a 401 only when it carries one of the
        // typed codes in permanentRejectionReasons. The code is stored verbatim.
        val typed = json?.let { blankToNull(it.optString("reason")) }
            ?: json?.let { blankToNull(it.optString("error")) }
        val isTerminal422 = result.code == 422
        val isTerminal401 = result.code == 401 && typed != null && typed in permanentRejectionReasons
        if (isTerminal422 || isTerminal401) {
            // A 422 without a reason or error field is stored as "rejected".
            val code = typed ?: "rejected"
            val rejection = toRecord(
                reason = code,
                message = json?.let { blankToNull(it.optString("message")) },
                punch = punch,
            )
            rejections.saveEntries(listOf(rejection))
            removeSent(setOf(clientUuid))
            return PunchResponse(success = true, accepted = false, json = json, rejection = rejection, queueSize = pendingCount(), responseCode = result.code)
        }

        // Any other failure: the punch stays queued.
        return PunchResponse(success = false, accepted = false, json = null, rejection = null, queueSize = pendingCount(), responseCode = result.code)
    }

    suspend fun flushQueue(): PendingSummary = batchMutex.withLock { flushBatch() }

    private suspend fun flushBatch(): PendingSummary {
        var totalAccepted = 0
        var totalRejected = 0
        var ok = true
        // Each iteration sends one chunk and removes its resolved entries from the
        // persisted queue; any failure or lack of progress ends the loop.
        while (true) {
            // Snapshot of the front chunk: at most 50 punches and 1,500,000 characters.
            val chunk: List<JSONObject> = sendMutex.withLock {
                val queue = loadQueue()
                val out = mutableListOf<JSONObject>()
                var bytes = 0
                for (i in 0 until minOf(queue.length(), 50)) {
                    val p = queue.optJSONObject(i) ?: continue
                    val s = p.toString().length
                    // The first punch is always taken, even above the limit, so an oversized punch
                    // can still be sent on its own. The size is counted in characters, not bytes.
                    if (out.isNotEmpty() && bytes + s > 1_500_000) break
                    out.add(p)
                    bytes += s
                }
                out
            }
            if (chunk.isEmpty()) break

            // The last occurrence of a duplicated UUID wins.
            val byUuid = chunk.associateBy { it.optString("client_uuid") }
            val batch = JSONArray().apply { chunk.forEach { put(toWirePayload(it)) } }
            val payload = JSONObject().put("punches", batch).toString()

            val result = api.request("/api/hr/punch/batch", "POST", payload)

            when {
                result.isOk -> {
                    // Per-item outcomes: accepted/ok/created/duplicate retire, rejected
                    // retires with a stored rejection, anything else stays queued.
                    val items = parseBatchItems(result.body)
                    if (items == null) {
                        // A 2xx body that cannot be mapped retires nothing.
                        config.log("punch_batch", "unparseable 2xx body")
                        ok = false
                        break
                    }
                    val retire = LinkedHashSet<String>()
                    val rejected = mutableListOf<PunchRejection>()
                    for ((uuid, fields) in items) {
                        val (status, reason, message) = fields
                        when (status) {
                            "accepted", "ok", "created" -> retire.add(uuid)
                            "duplicate" -> retire.add(uuid)
                            "rejected" -> {
                                retire.add(uuid)
                                byUuid[uuid]?.let { p ->
                                    rejected.add(toRecord(reason ?: "rejected", message, p))
                                }
                            }
                            else -> {} // error or unknown status: stays queued
                        }
                    }
                    // No item resolved: stop instead of resending the same chunk.
                    if (retire.isEmpty()) {
                        ok = false
                        break
                    }
                    rejections.saveEntries(rejected)
                    // Every retired UUID without a rejection record counts as accepted, and that
                    // includes duplicates.
                    totalAccepted += retire.size - rejected.size
                    totalRejected += rejected.size
                    removeSent(retire)
                }
                // 401, 403 and retryable codes fall through to the else branch, which keeps the
                // whole queue for a later flush.
                result.code in 400..499 && result.code !in RetryStatusCodes.retryableCodes
                    && result.code != 401 && result.code != 403 -> {
                    // The whole request is invalid: reject every entry of this
                    // snapshot by UUID so it cannot block the queue.
                    val dropUuids = LinkedHashSet<String>()
                    chunk.forEach {
                        // An entry without a UUID goes in as its blank UUID, so removeSent() drops
                        // it too instead of resending it forever.
                        dropUuids.add(it.optString("client_uuid"))
                    }
                    config.log("punch_batch", "dropped ${dropUuids.size} poison entries on HTTP ${result.code}")
                    val rejected = chunk.map { item -> toRecord("http_${result.code}", null, item) }
                    rejections.saveEntries(rejected)
                    removeSent(dropUuids)
                    totalRejected += rejected.size
                }
                else -> {
                    ok = false
                    break
                }
            }
        }
        return PendingSummary(accepted = totalAccepted, rejected = totalRejected, pending = pendingCount(), ok = ok)
    }
    
    private suspend fun saveQueue(array: JSONArray) {
        // SharedPreferences apply() updates the in-memory value at once and writes to disk later,
        // so the next loadQueue() already sees this text.
        val text = array.toString() // Serialize on the caller's thread
        withContext(Dispatchers.IO) {
            config.prefs.edit().putString("punch_queue", text).apply()
        }
    }
    
    private fun loadQueue(): JSONArray {
        return try {
            // A null stored value also throws here and is handled like corrupt JSON.
            JSONArray(config.prefs.getString("punch_queue", "[]"))
        } catch (exception: Throwable) {
            config.log("queue", "corrupt json dropped: ${exception.javaClass.simpleName}")
            // The corrupt queue is removed so later loads start from an empty array instead of
            // failing again.
            config.prefs.edit().remove("punch_queue").apply()
            JSONArray()
        }
    }

    /** Builds a rejection record from a locally queued punch, labelled with the
     *  device-clock punch time and the current clock reading as rejection time. */
    private fun toRecord(reason: String, message: String?, punch: JSONObject): PunchRejection {
        val clientUuid = punch.optString("client_uuid")
        // Used when the punch carries no _who field.
        val who = punch.optString("_who").takeUnless { it.isBlank() } ?: "ไม่ทราบชื่อ (ตอกตอนออฟไลน์)"
        val direction = punch.optString("direction").takeUnless { it.isBlank() }
        // 0 when the punch lacks the field.
        val punchedEpochMs = punch.optLong("_punched_epoch_ms", 0L)
        val rejectedEpochMs = clock.currentReading().epochMs
        return PunchRejection(
            clientUuid,
            who,
            direction,
            punchedEpochMs,
            reason,
            rejectedEpochMs,
            message,
        )
    }

    /** Remove by client_uuid, not by count: new punches may have been appended
     *  while the request that produced `uuids` was in flight. */
    private suspend fun removeSent(uuids: Set<String>) {
        sendMutex.withLock {
            val queue = loadQueue()
            val newQueue = JSONArray()
            for (i in 0 until queue.length()) {
                // Entries that are not objects are dropped whenever any removal rewrites the
                // queue.
                val item = queue.optJSONObject(i) ?: continue
                val uuid = item.optString("client_uuid")
                if (uuid !in uuids) newQueue.put(item)
            }
            saveQueue(newQueue)
        }
    }
    
    /** How many punches are still queued. */
    fun pendingCount(): Int {
        return try {
            loadQueue().length()
        } catch (exception: Throwable) {
            0
        }
    }

    /**
     * Per-item outcomes from a batch response as (client_uuid, (status, reason, message)).
     * Accepts a root array, or an object wrapping `results`/`punches`/`data`. A blank
     * status counts as "created"; items without an object or a client_uuid are skipped.
     * Returns null when the body cannot be parsed.
     */
    private fun parseBatchItems(body: String): List<Pair<String, Triple<String, String?, String?>>>? {
        return try {
            val trimmed = body.trim()
            val arr: JSONArray? = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                val o = JSONObject(trimmed)
                // These keys are checked in this order, and the first array found is used.
                o.optJSONArray("results")
                    ?: o.optJSONArray("punches")
                    ?: o.optJSONArray("data")
            }
            if (arr == null) return null
            val items = ArrayList<Pair<String, Triple<String, String?, String?>>>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val uuid = item.optString("client_uuid").takeUnless { it.isBlank() } ?: continue
                val reason = item.optString("reason").takeUnless { it.isBlank() || it == "null" }
                val message = item.optString("message").takeUnless { it.isBlank() || it == "null" }
                // An item with only a client_uuid therefore retires as accepted.
                val status = item.optString("status").ifBlank { "created" }
                items.add(uuid to Triple(status, reason, message))
            }
            items
        } catch (_: Throwable) {
            null
        }
    }

}
