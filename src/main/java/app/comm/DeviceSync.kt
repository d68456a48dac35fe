package app.comm

import android.os.SystemClock
import app.punch.ApiClient
import app.punch.AppConfig
import app.punch.ServerClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.HashSet
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.min

// Config fetch and a single sync cycle (heartbeat + attendance push + clock correction)
object DeviceSync {
  private val syncMutex = Mutex()
  val mutex: Mutex get() = syncMutex
  // The kiosk's poll loop (retryPollJob), kept so that showing the kiosk again replaces it.
  private var syncJob: Job? = null
  var job: Job? get() = syncJob; set(value) { syncJob = value }

  // The single place that moves the device clock. Corrects only when the skew clears the
  // threshold, only when the device clock was NOT corrected within CLOCK_FIX_INTERVAL_MS,
  // and only when the server clock reading still has its anchor.
  private const val CLOCK_FIX_THRESHOLD_SECONDS = 30
  private const val CLOCK_FIX_INTERVAL_MS = 3_600_000L

  private const val CONFIG_CACHE_TTL_MS = 5 * 60_000L

  // Elapsed-realtime of the last sync cycle.
  @Volatile
  private var lastSyncElapsedMs: Long = 0L
  val lastSyncElapsed: Long get() = lastSyncElapsedMs

  // One cycle at a time: the poll loop, the worker and "sync now" share this process.
  suspend fun syncDevices(
    store: ZkPrefsStore,
    cfg: AppConfig,
    serverClock: ServerClock,
    client: ApiClient,
    verifyAfter: Boolean
  ) = syncDevicesUnderLock(store, cfg, serverClock, client, verifyAfter)

  suspend fun syncDevicesLocked(
    store: ZkPrefsStore,
    cfg: AppConfig,
    serverClock: ServerClock,
    client: ApiClient,
    userInitiated: Boolean
  ) {
    if (!cfg.isPaired()) return
    lastSyncElapsedMs = SystemClock.elapsedRealtime()
    // After a reboot the stored elapsed value can exceed the current one. That gives a negative
    // age, which falls outside the range and forces a refetch.
    val cfgAge = SystemClock.elapsedRealtime() - store.prefs.getLong("config_at_elapsed", -1L)
    if (userInitiated || cfgAge !in 0..CONFIG_CACHE_TTL_MS || store.getServerConfig() == null) {
      fetchServerConfig(store, client)
    }
    // This runs after the fetch, so a successful user-initiated fetch has already cleared the
    // reason.
    if (store.prefs.getString("disabled_reason", null) != null && !userInitiated) return // sync disabled by the server; a manual refresh retries anyway.
    for (device in loadDevices(store)) {
      // Devices are synced one after another.
      sendHeartbeat(store, serverClock, client, device)
    }
  }

  suspend fun syncDevicesInBackground(
    store: ZkPrefsStore,
    cfg: AppConfig,
    serverClock: ServerClock,
    client: ApiClient,
    userInitiated: Boolean
  ) {
    withContext(Dispatchers.IO) { syncDevices(store, cfg, serverClock, client, userInitiated) }
  }

  internal suspend fun fetchServerConfig(store: ZkPrefsStore, client: ApiClient): Boolean {
    val res = client.request("/api/hr/zk/config", "GET", null)
    val json = runCatching { JSONObject(res.body) }.getOrNull()
    if (res.isOk && json != null) {
      // commit() makes the new config durable before loadDevices reads it.
      store.prefs.edit().putString("server_config", json.toString()).commit()
      store.prefs.edit().putLong("config_at_elapsed", SystemClock.elapsedRealtime()).apply()
      store.prefs.edit().putString("disabled_reason", null).apply()
      return true
    } else if (res.code == 403) {
      // Forbidden by the server — stop polling the endpoint.
      store.prefs.edit().putString("disabled_reason", json?.optString("error")?.ifBlank { null } ?: "forbidden").apply()
    } else if (res.code == 404) {
      // The endpoint does not exist on this server. Stop polling.
      store.prefs.edit().putString("disabled_reason", "not_supported").apply()
    }
    // Any other failure keeps the last good config; config is never destructively wiped.
    return false
  }

  private suspend fun sendHeartbeat(store: ZkPrefsStore, serverClock: ServerClock, client: ApiClient, device: ZkTarget) {
    val status = store.getStatus(device.identityKey())
    val result: ReadResult =
      if (device.ip.isNullOrBlank()) {
        // With no IP, a failed result is built without contacting the device.
        ReadResult(false, device.sn, "ยังไม่มี IP ของเครื่อง", null, null, null, null, 0)
      } else {
        withContext(Dispatchers.IO) { readDevice(store, device, status) }
      }

    val sn = result.sn ?: device.sn
    val ip = device.ip
    val port = device.port

    // Migrate a local (key-first) entry to the canonical sn key once we learn its serial.
    if (device.source == "local" && device.sn == null && result.sn != null) {
      val list = store.getLocalDevices()
      for (i in 0 until list.length()) {
        val d = list.optJSONObject(i) ?: continue
        // Matches on IP and port, and only fills a serial that is still blank.
        if (d.optString("ip") == ip && d.optInt("port", 4370) == port) if (d.optString("sn").isBlank()) d.put("sn", result.sn)
      }
      store.saveLocalDevices(list)
      // Copies the status to the serial key so the history follows the device.
      store.saveStatus(result.sn, store.getStatus(device.identityKey()))
    }

    // Record the device clock together with the elapsed time it was read at.
    if (result.deviceTime != null) status.put("device_time", result.deviceTime.toString()).put("device_time_elapsed", SystemClock.elapsedRealtime())
    status.put("ok", result.ok).put("error", result.error ?: JSONObject.NULL).put("checked_at", System.currentTimeMillis())
    if (result.transport != null) status.put("transport", result.transport)
    if (result.users != null) status.put("users", result.users)
    if (result.logs != null) status.put("logs", result.logs)
    // Without a serial, status is kept under the local key only. There is no heartbeat and no
    // push.
    if (sn == null) { store.saveStatus(device.identityKey(), status); return }
    status.put("sn", sn)

    val body = JSONObject()
      .put("sn", sn)
      .put("ok", result.ok)
      .put("error", result.error?.let { error -> error.take(250) } ?: JSONObject.NULL)
      .put("users_count", result.users ?: JSONObject.NULL)
      .put("logs_count", result.logs ?: JSONObject.NULL)
      // The device's own clock as it was read.
      .put("device_time", result.deviceTime?.toString() ?: JSONObject.NULL)
      .put("ip", ip ?: JSONObject.NULL)
      .put("port", port)
    val hb = client.request("/api/hr/zk/heartbeat", "POST", body.toString())
    val parsed = runCatching { JSONObject(hb.body) }.getOrNull()
    if (hb.isOk && parsed != null) {
      status.put("server_status", parsed.optString("status")).remove("server_error")
      status.put("accept", parsed.optBoolean("accept_punches", true))
      // Server-computed skew only — the incoming field is a number of seconds, not a time.
      if (!parsed.isNull("clock_skew_seconds")) status.put("skew", parsed.optInt("clock_skew_seconds")) else status.remove("skew")
    } else {
      status.put("server_error", if (hb.code != 0) "HTTP ${hb.code}" else client.describeError(0))
    }
    store.saveStatus(device.identityKey(), status)
    // Queued records are pushed even when the heartbeat itself failed.
    pushAttendanceLogs(store, client, sn, device.identityKey(), status)
    // Correct the device clock only when time sync is on and the server reported a skew.
    if (result.ok && store.prefs.getBoolean("time_sync", false) && status.has("skew")) {
      checkClockSkew(store, serverClock, device, status)
    }
    // The clock check may have updated `clock_set` fields after the earlier save.
    store.saveStatus(device.identityKey(), status) // re-save in case clock-sync updated fields
    // A local device that learned its serial in this cycle is read under the serial from now on.
    if (sn != device.identityKey()) store.saveStatus(sn, status)
  }

  private suspend fun pushAttendanceLogs(store: ZkPrefsStore, client: ApiClient, sn: String, ipKey: String, status: JSONObject) {
    while (true) {
      val queue = store.getQueue(sn)
      status.put("queued", queue.length())
      if (queue.length() == 0) return
      // Each request carries at most 200 records, so 450 queued records go out as 200, 200 and 50.
      val sent = min(200, queue.length())
      val batch = JSONArray()
      for (i in 0 until sent) batch.put(queue.get(i))

      // Device time of the last read, extrapolated to now; sent only if it was read within the last 6h.
      val batchDeviceTime = status.optString("device_time").trim()
        .let { Regex("""^(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2}):(\d{2})""").find(it) }
        ?.let { m -> val (y, mo, d, h, mi, s) = m.destructured; DeviceTime(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt()) }
      val deviceTimeJson: Any = if (batchDeviceTime != null) {
        val tickMs = status.optLong("device_time_elapsed", -1L)
        val sinceTick = SystemClock.elapsedRealtime() - tickMs
        if (tickMs >= 0 && sinceTick in 0..21_600_000L) {
          // Both conversions use UTC, so this is plain wall-clock arithmetic on the device's
          // reading with no zone shift. Elapsed time is truncated to whole seconds: 10:00:00 read
          // 90,500 ms ago gives 10:01:30.
          toDateTime(toUtcMillis(batchDeviceTime) + (sinceTick / 1000L) * 1000L, "UTC").toString()
        } else JSONObject.NULL
      } else JSONObject.NULL
      val payload = JSONObject().put("sn", sn).put("device_time", deviceTimeJson).put("records", batch).toString()
      val res = client.request("/api/hr/zk/attlog", "POST", payload)
      val json = runCatching { JSONObject(res.body) }.getOrNull()
      if (res.isOk) {
        // Re-read the queue because records may have been appended while the request was in
        // flight. Only the first `sent` entries are dropped, which relies on the sent records
        // still being at the head of the queue.
        val current = store.getQueue(sn)
        val remaining = JSONArray()
        for (i in sent until current.length()) remaining.put(current.get(i))
        // commit() so records the server already accepted are not pushed again.
        store.prefs.edit().putString("queue:$sn", remaining.toString()).commit()
        status.put("pushed_at", System.currentTimeMillis()).remove("push_error")
        // Keep the server's per-batch counts.
        status.put(
          "last_push",
          JSONObject().apply {
            // Counts the server omits are recorded as 0.
            for (k in listOf("created", "duplicate", "ignored", "held", "rejected_count", "time_flagged")) put(k, json?.optInt(k) ?: 0)
            json?.optJSONArray("unmatched")?.let { put("unmatched", it) }
          }
        )
        store.saveStatus(ipKey, status)
        // Keeps sending batches until the queue is empty or a request fails.
        continue
      }
      // A 409 means the server does not know this device: record the error and force a fresh
      // config fetch on the next cycle.
      status.put(
        "push_error",
        if (res.code == 409) json?.optString("error")?.ifBlank { null } ?: "device_not_registered"
        else if (res.code != 0) "HTTP ${res.code}" else "ส่งไม่ได้: ${client.describeError(0)}"
      )
      if (res.code == 409) {
        store.prefs.edit().putLong("config_at_elapsed", -1L).apply() // force a refetch next cycle
      }
      // On failure this is the length before the attempt, since nothing was removed.
      status.put("queued", queue.length())
      return
    }
  }

  // Correct the device clock to the server time when the skew meets/exceeds the threshold
  // (and at most once per hour). The only writer of the device clock.
  private suspend fun checkClockSkew(
    store: ZkPrefsStore,
    serverClock: ServerClock,
    host: ZkTarget,
    status: JSONObject
  ) {
    val skew = status.optInt("skew")
    // For example, a skew of 29 is left alone, while a skew of -30 or 30 is corrected.
    if (abs(skew) < CLOCK_FIX_THRESHOLD_SECONDS) return // below threshold: leave the clock alone

    val reading = serverClock.currentReading()
    // Refuse to push a device clock adjusted from an un-anchored estimate.
    if (reading.anchorLost) return

    val lastSetElapsed = status.optLong("clock_set_elapsed", -1L)
    val sinceSet = SystemClock.elapsedRealtime() - lastSetElapsed
    // A negative gap, after a reboot, does not block a correction.
    if (lastSetElapsed >= 0 && sinceSet in 0..CLOCK_FIX_INTERVAL_MS) return

    val st = toDateTime(reading.epochMs, host.timezone)
    val ok = withContext(Dispatchers.IO) { setDeviceTime(host, status, st) }
    // The timestamp is stored even when setting the time failed, so a failed attempt also waits
    // out the full interval.
    status.put("clock_set_elapsed", SystemClock.elapsedRealtime()).put(
      "clock_set",
      if (ok) "ตั้งเวลาเครื่องแล้ว (เดิมเพี้ยน $skew วิ)" else "ตั้งเวลาเครื่องไม่สำเร็จ"
    )
    store.saveStatus(host.identityKey(), status)
  }

  @JvmStatic fun toUtcMillis(t: DeviceTime): Long {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // clear() zeroes the milliseconds and any other fields that set() leaves untouched.
    cal.clear()
    // Calendar months are 0-based, so month 1 becomes 0.
    cal.set(t.year, t.month - 1, t.day, t.hour, t.minute, t.second)
    return cal.timeInMillis
  }

  @JvmStatic
  fun loadDevices(store: ZkPrefsStore): List<ZkTarget> {
    val out = mutableListOf<ZkTarget>()
    val set = HashSet<String>()
    val cfg = store.getServerConfig()
    if (cfg != null) {
      val arr = cfg.optJSONArray("devices")
      if (arr != null) {
        for (i in 0 until arr.length()) {
          val d = arr.optJSONObject(i) ?: continue
          // Server entries without a serial are skipped.
          val sn = d.optString("sn").ifBlank { null } ?: continue
          val ov = store.getOverride(sn)
          out.add(
            ZkTarget(
              sn = sn,
              name = d.optString("name").takeUnless { it.isBlank() || it == "null" } ?: sn,
              ip = ov?.optString("ip")?.ifBlank { null } ?: d.optString("ip").takeUnless { it.isBlank() || it == "null" },
              port = if (ov != null) ov.optInt("port", 0).let { p -> if (p > 0) p else d.optInt("port", 4370) } else d.optInt("port", 4370),
              commKey = if (ov != null && ov.has("comm_key")) ov.optLong("comm_key") else d.optLong("comm_key", 0L),
              timezone = d.optString("timezone").takeUnless { it.isBlank() || it == "null" } ?: "Asia/Bangkok",
              pollSeconds = d.optInt("poll_seconds", 30).coerceIn(15, 3600),
              source = "server"
            )
          )
          // Remembers server serials so that the same device added locally is not listed twice.
          set.add(sn)
        }
      }
    }
    // Locally added devices the server config does not already list.
    val localArr = store.getLocalDevices()
    for (i in 0 until localArr.length()) {
      val d = localArr.optJSONObject(i) ?: continue
      val sn = d.optString("sn").ifBlank { null }
      // Local devices without a serial are always included.
      if (sn == null || !set.contains(sn)) {
        out.add(
          ZkTarget(
            sn = sn,
            name = d.optString("name").ifBlank { sn ?: d.optString("ip") },
            ip = d.optString("ip"),
            port = d.optInt("port", 4370),
            commKey = d.optLong("comm_key", 0L),
            timezone = "Asia/Bangkok",
            pollSeconds = 30,
            source = "local"
          )
        )
      }
    }
    return out
  }

  // Reads the device (ReadDeviceTask's block): serial, sizes, clock, and the new attendance records
  // into the queue.
  @Suppress("UNCHECKED_CAST")
  private suspend fun readDevice(store: ZkPrefsStore, device: ZkTarget, status: JSONObject): ReadResult =
    coroutineScope(ReadDeviceTask(store, device, status, null) as suspend CoroutineScope.() -> ReadResult)

  // Sets the device clock (SetDeviceTimeTask's block); true when it was set.
  @Suppress("UNCHECKED_CAST")
  private suspend fun setDeviceTime(host: ZkTarget, status: JSONObject, time: DeviceTime): Boolean =
    coroutineScope(SetDeviceTimeTask(host, status, time, null) as suspend CoroutineScope.() -> Boolean)

  // ZkTarget is a Java class; this lets the calls above name its arguments.
  private fun ZkTarget(sn: String?, name: String, ip: String?, port: Int, commKey: Long, timezone: String, pollSeconds: Int, source: String) =
    app.comm.ZkTarget(sn, name, ip, port, commKey, timezone, pollSeconds, source)

  @JvmStatic fun toDateTime(millis: Long, tz: String): DeviceTime {
    val cal = Calendar.getInstance(TimeZone.getTimeZone(tz))
    cal.timeInMillis = millis
    return DeviceTime(
      cal.get(Calendar.YEAR),
      cal.get(Calendar.MONTH) + 1,
      cal.get(Calendar.DAY_OF_MONTH),
      cal.get(Calendar.HOUR_OF_DAY),
      cal.get(Calendar.MINUTE),
      cal.get(Calendar.SECOND)
    )
  }

  // ---- pull read -------------------------
  @JvmStatic fun filterNewRecords(logs: List<ZkRecord>, cursor: Cursor?, deviceTime: DeviceTime): List<ZkRecord> {
    if (cursor != null && !cursor.lastKey.isNullOrEmpty()) {
      var cut = cursor.count
      // `count` is the number of records already consumed, and the record at count-1 must still
      // carry `lastKey`. For example, a count of 100 with only 40 records on the device means the
      // log was cleared or rotated, so the last matching key is searched for instead.
      if (cut < 1 || cut > logs.size || logs[cut - 1].toKey() != cursor.lastKey) {
        cut = logs.indexOfLast { it.toKey() == cursor.lastKey } + 1 // rotated/overwritten ring: realign
      }

      // A cut of 0 means `lastKey` is no longer present, so the time filter below decides.
      if (cut > 0) return logs.subList(cut, logs.size)
    }
    // No usable cursor: only records at or after the given time.
    return logs.filter { it.time.toSortKey() >= deviceTime.toSortKey() }
  }
}
