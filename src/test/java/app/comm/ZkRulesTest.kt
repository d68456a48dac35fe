/*
 * Tests the scanner side against loopback fakes: a raw DatagramSocket that plays the device for
 * packet bytes, ZkDevice for record tables, transports and commands, and the HR server from
 * KioskTestBase for config and status. Pure rules such as the cursor filter are called directly.
 */
package app.comm

import app.punch.ApiClient
import app.punch.AppConfig
import app.punch.ServerClock
import com.dorvitro.KioskTestBase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.zk.ZkDevice
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.concurrent.thread

/** Rules of the scanner slice: packet codec, record layouts, cursor, queue, config errors, clock fix. */
class ZkRulesTest : KioskTestBase() {
    /** The packet checksum as the protocol defines it, over a header whose checksum field is 0. */
    fun checksum(b: ByteArray): Int {
        // Sums the bytes as little-endian 16-bit words and subtracts 0xffff whenever the sum
        // passes 0xffff; an odd last byte is added on its own.
        var s = 0L
        var i = 0
        while (i + 1 < b.size) {
            s += (b[i].toLong() and 0xff) or ((b[i + 1].toLong() and 0xff) shl 8)
            if (s > 0xffff) s -= 0xffff
            i += 2
        }
        if (i < b.size) s += b[i].toLong() and 0xff
        while (s > 0xffff) s -= 0xffff
        // Inverting a non-negative sum gives a negative Long, and adding 0xffff brings it back
        // into range; e.g. a zero sum becomes -1, then 65534.
        s = s.inv()
        while (s < 0) s += 0xffff
        return s.toInt()
    }

    @Test
    fun packetHeaderChecksumReplyCounterAndTimeEncoding() {
        val device = DatagramSocket(0, InetAddress.getLoopbackAddress())
        val sent = ArrayList<ByteArray>()
        // Answers each packet with 2000 and reply ids 500, 501.
        val answering = thread {
            for (id in 500..501) {
                val p = DatagramPacket(ByteArray(1024), 1024)
                device.receive(p)
                sent.add(p.data.copyOf(p.length))
                // Bytes 0xd0 and 0x07 read little-endian as 2000, and bytes 6 and 7 carry the
                // reply id in the same order.
                val reply = byteArrayOf(0xd0.toByte(), 0x07, 0, 0, 0, 0, id.toByte(), (id shr 8).toByte())
                device.send(DatagramPacket(reply, 8, p.socketAddress))
            }
        }
        val client = DeviceClient("127.0.0.1", device.localPort, 0, null, 8)
        client.openSocket("udp")
        client.setTime(DeviceTime(2024, 2, 29, 23, 59, 58))
        DeviceClient.request(client, 11, byteArrayOf(1, 2, 3), 0, 0)
        answering.join()
        device.close()

        // Built as ((years since 2000 × 12 + month − 1) × 31 + day − 1) days of 86400 s plus the
        // seconds of the day; here year 24, month 2 and day 29 give (24 × 12 + 1) × 31 + 28 days.
        val raw = ((24 * 12 + 1) * 31 + 28) * 86400L + 23 * 3600 + 59 * 60 + 58
        // The checksum covers the header with the reply counter before the send (65534, then the device's 500).
        for ((bytes, cmd, counter) in listOf(Triple(sent[0], 202, 65534), Triple(sent[1], 11, 500))) {
            val packet = ZkCodec.parsePacket(bytes.size, bytes)
            assertEquals(cmd, packet.cmd)
            // The reply sent is one past the counter, wrapping at 0xffff: 65534 gives 0 and 500
            // gives 501.
            assertEquals((counter + 1) % 0xffff, packet.reply)
            // To recompute the checksum, the test zeroes its field at offset 2 and restores the
            // counter at offset 6.
            val header = bytes.copyOf()
            ZkCodec.writeShort(2, 0, header)
            ZkCodec.writeShort(6, counter, header)
            assertEquals(checksum(header), packet.checksum)
        }
        assertEquals(raw, ZkCodec.readInt(0, ZkCodec.parsePacket(sent[0].size, sent[0]).data))
        assertEquals(DeviceTime(2024, 2, 29, 23, 59, 58), ZkCodec.decodeTime(raw))
        // Seven bytes are too few to parse and must raise ZkException.
        assertThrows(ZkException::class.java) { ZkCodec.parsePacket(7, ByteArray(7)) }
    }

    @Test
    fun recordLayouts8And16And40ThroughEachBufferedReadAndTcp() {
        val device = ZkDevice("ZK-R").start(0)
        device.addUser("12")
        device.addRecord("12", LocalDateTime.of(2024, 5, 6, 7, 8, 9), 4, 1)
        device.addRecord("12", LocalDateTime.of(2024, 5, 6, 17, 0, 1), 15, 5)
        // Each triple holds a record size, the way ZkDevice serves the table, and the uid each
        // record must carry.
        for ((size, mode, uid) in listOf(Triple(8, ZkDevice.ReadMode.WHOLE, 12), Triple(16, ZkDevice.ReadMode.STREAM, 0), Triple(40, ZkDevice.ReadMode.CHUNKED, 1))) {
            device.recordSize = size
            device.readMode = mode
            // The 40-byte table goes over TCP, the transport a stored status can make the first choice.
            device.udp = size != 40
            val client = DeviceClient("127.0.0.1", device.port(), 0, if (size == 40) "tcp" else "udp", 8)
            client.connect()
            assertEquals(if (size == 40) "tcp" else "udp", client.protocol)
            val records = client.use { it.readAttendance(2) }
            assertEquals("$size bytes", listOf(
                ZkRecord("12", uid, DeviceTime(2024, 5, 6, 7, 8, 9), 4, 1),
                ZkRecord("12", uid, DeviceTime(2024, 5, 6, 17, 0, 1), 15, 5)), records)
        }
        device.close()
    }

    @Test
    fun cursorKeepsOnlyRecordsAfterTheLastOneRead() {
        // Five records, u1 to u5 with uids 1 to 5, one minute apart from 10:01, so drop(3) keeps
        // u4 and u5 at 10:04 and 10:05.
        val logs = (1..5).map { ZkRecord("u$it", it, DeviceTime(2024, 1, 1, 10, it, 0), 1, 0) }
        // Count and key agree: the records after the count.
        assertEquals(logs.drop(3), DeviceSync.filterNewRecords(logs, Cursor(3, logs[2].toKey(), ""), DeviceTime(2024, 1, 1, 0, 0, 0)))
        // The log was cleared and refilled: realign on the last record carrying the key.
        assertEquals(logs.drop(2), DeviceSync.filterNewRecords(logs, Cursor(9, logs[1].toKey(), ""), DeviceTime(2024, 1, 1, 0, 0, 0)))
        // The key is gone: only records at or after the cut-off time.
        assertEquals(logs.drop(3), DeviceSync.filterNewRecords(logs, Cursor(3, "x|y", ""), DeviceTime(2024, 1, 1, 10, 4, 0)))
        // No record read yet (no key): the time filter decides, and the cursor hashes like its equal.
        assertEquals(logs.drop(3), DeviceSync.filterNewRecords(logs, Cursor(0, null, ""), DeviceTime(2024, 1, 1, 10, 4, 0)))
        assertEquals(setOf(Cursor(0, null, "")), hashSetOf(Cursor(0, null, "")))
    }

    @Test
    fun queueAppendSkipsKnownRecordsAndKeepsTheNewest20000() {
        val store = ZkPrefsStore(context)
        val t = DeviceTime(2024, 1, 1, 8, 0, 0)
        val old = JSONArray()
        // 19,999 stored entries with user ids 0 to 19998, all at one timestamp.
        for (i in 0 until 19999) old.put(JSONObject().put("user_id", "$i").put("timestamp", t.toString()))
        store.prefs.edit().putString("queue:SN", old.toString()).commit()
        // "0" is already stored and the second "a" repeats the first, so only "a" and "b" are
        // added. That makes 19,999 + 2 = 20,001, one over the cap, so the oldest entry, "0", is
        // dropped and "1" comes first.
        val added = store.appendQueue("SN", listOf(ZkRecord("0", 0, t, 1, 0), ZkRecord("a", 0, t, 1, 0), ZkRecord("a", 0, t, 1, 0), ZkRecord("b", 0, t, 15, 4)))
        val queue = store.getQueue("SN")
        assertEquals(2, added)
        assertEquals(20000, queue.length())
        assertEquals("1", queue.getJSONObject(0).getString("user_id"))
        // The fourth ZkRecord argument lands as verify and the fifth as state, as the stored JSON
        // for "b" shows.
        assertEquals("""{"user_id":"b","timestamp":"2024-01-01 08:00:00","state":4,"verify":15}""", queue.getJSONObject(19999).toString())
    }

    @Test
    fun configFetchErrorsDisableSyncAndKeepTheLastConfig() {
        pairDirectly()
        server.addZkDevice("ZK-1", "HQ", "127.0.0.1", 4370, 0)
        val cfg = AppConfig(context)
        val api = ApiClient(cfg, ServerClock(cfg.prefs))
        val store = ZkPrefsStore(context)
        fun fetch() = runBlocking { DeviceSync.fetchServerConfig(store, api) }
        fun reason() = store.prefs.getString("disabled_reason", null)
        assertTrue(fetch())
        server.setZkConfigStatus(403, "feature_not_enabled")
        assertFalse(fetch())
        assertEquals("feature_not_enabled", reason())
        server.setZkConfigStatus(404, null)
        fetch()
        assertEquals("not_supported", reason())
        server.setZkConfigStatus(500, "boom")
        // After a 500 the reason still reads not_supported, and the device list from the first
        // fetch is still there.
        fetch()
        assertEquals("not_supported", reason())
        assertEquals("ZK-1", DeviceSync.loadDevices(store).single().sn)
        server.setZkConfigStatus(200, null)
        assertTrue(fetch())
        assertNull(reason())
    }

    @Test
    fun clockFixLeavesSmallSkewAndWaitsAnHourAfterAFix() {
        pairDirectly()
        val device = ZkDevice("ZK-1").start(0)
        server.addZkDevice("ZK-1", "HQ", "127.0.0.1", device.port(), 0)
        val cfg = AppConfig(context)
        val clock = ServerClock(cfg.prefs)
        val api = ApiClient(cfg, clock)
        val store = ZkPrefsStore(context)
        store.prefs.edit().putBoolean("time_sync", true).commit()
        clock.saveAnchor(server.now())
        // Sets the ZkDevice's local clock, in Asia/Bangkok time, to the server's now plus the
        // given seconds.
        fun skewBy(seconds: Long) = device.setClock(LocalDateTime.ofInstant(Instant.ofEpochMilli(server.now()), ZoneId.of("Asia/Bangkok")).plusSeconds(seconds))
        fun sync() = runBlocking { DeviceSync.syncDevices(store, cfg, clock, api, true) }

        skewBy(20)
        sync()
        // The range allows for seconds passing between setting and reading the clock; a 20 s skew
        // brings no 202, the command setTime sends in the first test.
        assertTrue(store.getStatus("ZK-1").getInt("skew") in 18..20)
        assertFalse(202 in device.commands)
        skewBy(120)
        sync()
        assertTrue(202 in device.commands)
        device.commands.clear()
        skewBy(120)
        sync()
        assertTrue(store.getStatus("ZK-1").getInt("skew") in 118..120)
        // A second 120 s skew right after a fix is only measured, not corrected.
        assertFalse(202 in device.commands)
        device.close()
    }

    @Test
    fun wrongCommKeyIsRefusedWithoutTryingTcpAndASilentDeviceTimesOut() {
        val device = ZkDevice("ZK-K").start(0)
        device.commKey = 123456
        assertThrows(ZkException::class.java) { DeviceClient("127.0.0.1", device.port(), 654321, "udp", 8).connect() }
        // Exactly two commands, 1000 then 1102, reach the device; nothing is sent after the key is
        // refused.
        assertEquals(listOf(1000, 1102), device.commands)
        device.close()
        // A device that never answers: UDP times out (whatever the default bits), then TCP is refused.
        val silent = DatagramSocket(0, InetAddress.getLoopbackAddress())
        var failure: Throwable? = null
        // A daemon thread joined for at most 20 s keeps a hang from stalling the run; if connect
        // succeeds or is still running, failure stays null and the check fails.
        thread(isDaemon = true) { failure = runCatching { DeviceClient("127.0.0.1", silent.localPort, 0, "udp", 0).connect() }.exceptionOrNull() }.join(20_000)
        silent.close()
        assertTrue(failure.toString(), failure is java.io.IOException)
    }

    @Test
    fun localDeviceKeepsItsFirstReadUnderTheSerialItLearns() {
        pairDirectly()
        val device = ZkDevice("ZK-9").start(0)
        device.addUser("3")
        val store = ZkPrefsStore(context)
        store.saveLocalDevices(JSONArray().put(JSONObject().put("name", "Front").put("ip", "127.0.0.1").put("port", device.port()).put("comm_key", 0)))
        val cfg = AppConfig(context)
        val clock = ServerClock(cfg.prefs)
        runBlocking { DeviceSync.syncDevices(store, cfg, clock, ApiClient(cfg, clock), true) }
        assertEquals("ZK-9", DeviceSync.loadDevices(store).single().sn)
        val status = store.getStatus("ZK-9")
        assertTrue(status.toString(), status.optBoolean("ok") && status.optInt("users") == 1 && status.optString("server_status") == "pending")
        device.close()
    }
}
