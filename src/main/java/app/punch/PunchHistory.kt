/*
 * All employees' punches are stored as one JSON object keyed by employee id, and each value is an
 * array of objects with d for direction and t for epoch ms. record rewrites the whole object on
 * every punch and prunes every employee's list. lastPunch and workedSince reparse the stored text
 * on each call, and unreadable text is logged and treated as empty.
 */
package app.punch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The punches this kiosk has made, per employee, kept for about two days in the app preferences
 * under "punch_history". They back the duplicate-punch warning and the "worked so far" lines.
 */
class PunchHistory(private val config: AppConfig) {
    /** One punch: its direction (in, out, break_start, break_end) and its time in epoch ms. */
    class Entry(val kind: String, val atMs: Long)

    fun record(empId: Long, atMs: Long, direction: String) {
        val all = load()
        val mine = all.optJSONArray(empId.toString()) ?: JSONArray()
        /**
         * put returns the array, so the new punch is appended and the array stored in one step.
         */
        all.put(empId.toString(), mine.put(toJson(Entry(direction, atMs))))
        // Punches older than about two days go, so the stored text does not grow without end.
        for (key in all.keys().asSequence().toList()) {
            val kept = JSONArray()
            // Age is measured from the new punch's time; keys that are not numbers are skipped and
            // left as they are.
            entries(all, key.toLongOrNull() ?: continue).filter { atMs - it.atMs < KEEP_MS }.forEach { kept.put(toJson(it)) }
            if (kept.length() == 0) all.remove(key) else all.put(key, kept)
        }
        config.prefs.edit().putString("punch_history", all.toString()).apply()
    }

    /** The latest punch of this employee on this kiosk, or null. */
    fun lastPunch(empId: Long): Entry? = entries(load(), empId).maxByOrNull { it.atMs }

    /**
     * Minutes from the open "in" to [nowMs], less the breaks taken since. Null when the latest
     * "in" is already closed by an "out", or there is none.
     */
    fun workedSince(empId: Long, nowMs: Long): Int? {
        // Punches after nowMs are left out; sortedBy is stable, so equal times keep their stored
        // order.
        val events = entries(load(), empId).filter { it.atMs <= nowMs }.sortedBy { it.atMs }
        val start = events.indexOfLast { it.kind == "in" }
        if (start < 0) return null
        val after = events.subList(start + 1, events.size)
        if (after.any { it.kind == "out" }) return null
        var breakMs = 0L
        var breakStart: Long? = null
        // A repeated break_start while one is open is ignored, and so is a break_end with none
        // open.
        for (event in after) {
            when (event.kind) {
                "break_start" -> if (breakStart == null) breakStart = event.atMs
                "break_end" -> breakStart?.let { breakMs += event.atMs - it; breakStart = null }
            }
        }
        // A break still open counts up to nowMs.
        breakStart?.let { breakMs += nowMs - it }
        // For example, in at 08:00, a break from 12:00 to 12:30 and nowMs at 17:00 give 540 minus
        // 30, which is 510 minutes; leftover seconds are dropped.
        return ((nowMs - events[start].atMs - breakMs) / 60_000L).toInt()
    }

    private fun load(): JSONObject =
        try {
            JSONObject(config.prefs.getString("punch_history", null) ?: "{}")
        } catch (e: Throwable) {
            config.log("punch_history", "corrupt json dropped")
            JSONObject()
        }

    private fun entries(all: JSONObject, empId: Long): List<Entry> {
        val arr = all.optJSONArray(empId.toString()) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Entry(it.optString("d"), it.optLong("t")) }
        }
    }

    private fun toJson(entry: Entry) = JSONObject().put("d", entry.kind).put("t", entry.atMs)

    private companion object {
        // Two days in ms: 172,800,000.
        const val KEEP_MS = 2 * 24 * 60 * 60 * 1000L
    }
}
