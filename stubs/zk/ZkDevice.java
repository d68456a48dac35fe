// Stand-in for a ZK fingerprint scanner, for the tests. It is NOT a real
// device: it listens on one loopback port over UDP and TCP and answers the commands the kiosk's
// DeviceClient sends (connect, comm-key auth, serial, sizes, clock, firmware, the buffered
// attendance read, exit) from its own state: serial, users, the attendance records a test adds,
// its clock and an optional comm key. Written from the packet format DeviceClient speaks.
package stubs.zk;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers ZK-style packets from in-memory state on one loopback port. start binds UDP, then TCP on
 * the same port; when port 0 was asked, it retries with a new free port. It then runs daemon
 * threads for both transports. Every request from either transport goes through the synchronized
 * answer, which logs the command, opens a session on 1000, checks 1102 against authPayload and
 * ends the session on 1001. Other commands from a session that has not been authorised get 2005.
 * Each reply carries a one's-complement checksum; over TCP it is also framed with MAGIC and its
 * length, and the connection closes after 1001. A 1503 builds the record table into a buffer, 1504
 * reads slices of that buffer, and 1502 clears it.
 */
public final class ZkDevice implements Closeable {
    /** How the device answers 1503: the whole table at once, a 1500 stream, or 1504 chunks. */
    public enum ReadMode { WHOLE, STREAM, CHUNKED }

    private static final byte[] MAGIC = {0x50, 0x50, (byte) 0x82, 0x7d};

    public final String serial;
    /** 0 means no comm key: connect answers 2000 at once. */
    public volatile long commKey;
    public volatile ReadMode readMode = ReadMode.WHOLE;
    /** Bytes per attendance record in the table: 8, 16 or 40. */
    public volatile int recordSize = 40;
    public volatile int recordCapacity = 100000;
    /** Null makes 1100 answer 2001 (unknown command). */
    public volatile String firmware = "Ver 6.60 stand-in";
    /** False drops UDP requests unanswered, so the client falls back to TCP. */
    public volatile boolean udp = true;
    /** Every command received, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());

    private final List<String> users = new ArrayList<>();
    private final List<Object[]> records = new ArrayList<>();
    private final Set<Integer> authed = Collections.synchronizedSet(new HashSet<>());
    private LocalDateTime clockBase = LocalDateTime.now(ZoneId.of("Asia/Bangkok")).withNano(0);
    private long clockSetAt = System.nanoTime();
    private int nextSession = 0x1234;
    private byte[] buffered = new byte[0];
    private DatagramSocket udpSocket;
    private ServerSocket tcpServer;

    public ZkDevice(String serial) {
        this.serial = serial;
    }

    /** Binds UDP and TCP on 127.0.0.1 (port 0 picks a free one) and starts answering. */
    public ZkDevice start(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        for (int attempt = 0; ; attempt++) {
            udpSocket = new DatagramSocket(new InetSocketAddress(lo, port));
            try {
                tcpServer = new ServerSocket(udpSocket.getLocalPort(), 8, lo);
                break;
            } catch (IOException taken) {
                udpSocket.close();
                if (port != 0 || attempt > 20) throw taken;
            }
        }
        daemon(this::udpLoop);
        daemon(this::acceptLoop);
        return this;
    }

    public int port() {
        return udpSocket.getLocalPort();
    }

    public synchronized void addUser(String userId) {
        users.add(userId);
    }

    public void addRecord(String userId, LocalDateTime time) {
        addRecord(userId, time, 1, 0);
    }

    public synchronized void addRecord(String userId, LocalDateTime time, int verify, int state) {
        records.add(new Object[]{userId, time, verify, state});
    }

    public synchronized void clearRecords() {
        records.clear();
    }

    public synchronized void setClock(LocalDateTime time) {
        clockBase = time;
        clockSetAt = System.nanoTime();
    }

    public synchronized LocalDateTime clock() {
        return clockBase.plusNanos(System.nanoTime() - clockSetAt).withNano(0);
    }

    @Override
    public void close() {
        if (udpSocket != null) udpSocket.close();
        try {
            if (tcpServer != null) tcpServer.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    // ---- transports ----

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "zk-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!udpSocket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udpSocket.receive(in);
                if (!udp || in.getLength() < 8) continue;
                for (byte[] out : answer(Arrays.copyOf(buf, in.getLength()))) {
                    udpSocket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // socket closed, or one bad exchange: keep serving while open
            }
        }
    }

    private void acceptLoop() {
        while (!tcpServer.isClosed()) {
            try {
                Socket s = tcpServer.accept();
                daemon(() -> serveTcp(s));
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private void serveTcp(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                int len = (int) u32(head, 4);
                if (!Arrays.equals(Arrays.copyOf(head, 4), MAGIC) || len < 8 || len > (1 << 24)) return;
                byte[] packet = new byte[len];
                in.readFully(packet);
                for (byte[] reply : answer(packet)) {
                    byte[] framed = new byte[8 + reply.length];
                    System.arraycopy(MAGIC, 0, framed, 0, 4);
                    putU32(framed, 4, reply.length);
                    System.arraycopy(reply, 0, framed, 8, reply.length);
                    out.write(framed);
                }
                out.flush();
                if (u16(packet, 0) == 1001) return;
            }
        } catch (IOException e) {
            // the client hung up
        }
    }

    // ---- commands ----

    private synchronized List<byte[]> answer(byte[] p) {
        int cmd = u16(p, 0);
        int session = u16(p, 4);
        int reply = u16(p, 6);
        byte[] data = Arrays.copyOfRange(p, 8, p.length);
        commands.add(cmd);
        List<byte[]> out = new ArrayList<>();
        if (cmd == 1000) {
            session = nextSession = nextSession % 0xfffe + 1;
            if (commKey == 0) authed.add(session);
            out.add(packet(commKey == 0 ? 2000 : 2005, session, reply, new byte[0]));
            return out;
        }
        if (cmd == 1102) {
            boolean ok = Arrays.equals(data, authPayload(commKey, session));
            if (ok) authed.add(session);
            out.add(packet(ok ? 2000 : 2005, session, reply, new byte[0]));
            return out;
        }
        if (cmd == 1001) {
            authed.remove(session);
            out.add(packet(2000, session, reply, new byte[0]));
            return out;
        }
        if (!authed.contains(session)) {
            out.add(packet(2005, session, reply, new byte[0]));
            return out;
        }
        switch (cmd) {
            case 11: {
                String asked = new String(data, StandardCharsets.US_ASCII).replace("\0", "");
                // Any option name other than ~SerialNumber gets an empty string here, while a real
                // ZK device also answers its other option names.
                String text = asked.equals("~SerialNumber") ? "~SerialNumber=" + serial + "\0" : "\0";
                out.add(packet(2000, session, reply, text.getBytes(StandardCharsets.US_ASCII)));
                break;
            }
            case 50: {
                byte[] sizes = new byte[92];
                putU32(sizes, 4 * 4, users.size());
                putU32(sizes, 6 * 4, users.size());
                putU32(sizes, 8 * 4, records.size());
                putU32(sizes, 15 * 4, 3000);
                putU32(sizes, 16 * 4, recordCapacity);
                out.add(packet(2000, session, reply, sizes));
                break;
            }
            case 201: {
                byte[] t = new byte[4];
                putU32(t, 0, encodeTime(clock()));
                out.add(packet(2000, session, reply, t));
                break;
            }
            case 202:
                clockBase = decodeTime(u32(data, 0));
                clockSetAt = System.nanoTime();
                out.add(packet(2000, session, reply, new byte[0]));
                break;
            case 1100:
                if (firmware == null) {
                    out.add(packet(2001, session, reply, new byte[0]));
                } else {
                    out.add(packet(2000, session, reply, (firmware + "\0").getBytes(StandardCharsets.US_ASCII)));
                }
                break;
            case 1503: {
                // The 1503 payload, which tells a real device which table to read, is ignored
                // here: the attendance table is always built, even when the client asks for users.
                buffered = table();
                if (readMode == ReadMode.WHOLE) {
                    out.add(packet(1501, session, reply, buffered));
                } else if (readMode == ReadMode.STREAM) {
                    byte[] size = new byte[4];
                    putU32(size, 0, buffered.length);
                    out.add(packet(1500, session, reply, size));
                    for (int o = 0; o < buffered.length; o += 8192) {
                        out.add(packet(1501, session, reply,
                                Arrays.copyOfRange(buffered, o, Math.min(buffered.length, o + 8192))));
                    }
                    out.add(packet(2000, session, reply, new byte[0]));
                } else {
                    byte[] total = new byte[5];
                    putU32(total, 1, buffered.length);
                    out.add(packet(2000, session, reply, total));
                }
                break;
            }
            case 1504: {
                int offset = (int) u32(data, 0);
                int size = (int) u32(data, 4);
                int end = Math.min(buffered.length, offset + size);
                out.add(packet(1501, session, reply, Arrays.copyOfRange(buffered, Math.min(offset, end), end)));
                break;
            }
            case 1502:
                buffered = new byte[0];
                out.add(packet(2000, session, reply, new byte[0]));
                break;
            // Every other command, including ones a real device carries out such as restart or
            // power-off, gets 2001 here.
            default:
                out.add(packet(2001, session, reply, new byte[0]));
        }
        return out;
    }

    /** u32 byte count, then the records in the layout recordSize selects. */
    private byte[] table() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object[] r : records) {
            String userId = (String) r[0];
            long time = encodeTime((LocalDateTime) r[1]);
            int verify = (Integer) r[2];
            int state = (Integer) r[3];
            byte[] rec = new byte[recordSize];
            if (recordSize == 8) {
                putU16(rec, 0, Integer.parseInt(userId));
                rec[2] = (byte) verify;
                putU32(rec, 3, time);
                rec[7] = (byte) state;
            } else if (recordSize == 16) {
                putU32(rec, 0, Long.parseLong(userId));
                putU32(rec, 4, time);
                rec[8] = (byte) verify;
                rec[9] = (byte) state;
            } else {
                putU16(rec, 0, users.indexOf(userId) + 1);
                byte[] id = userId.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(id, 0, rec, 2, Math.min(id.length, 24));
                rec[26] = (byte) verify;
                putU32(rec, 27, time);
                rec[31] = (byte) state;
            }
            body.write(rec, 0, rec.length);
        }
        byte[] out = new byte[4 + body.size()];
        putU32(out, 0, body.size());
        System.arraycopy(body.toByteArray(), 0, out, 4, body.size());
        return out;
    }

    /** The 4 bytes a client holding this comm key sends in 1102 for this session. */
    static byte[] authPayload(long key, int session) {
        long reversed = 0;
        for (int b = 0; b < 32; b++) {
            if ((key & (1L << b)) != 0) reversed |= 1L << (31 - b);
        }
        long k = (reversed + session) & 0xffffffffL;
        byte[] kb = new byte[4];
        putU32(kb, 0, k);
        kb[0] ^= 'Z';
        kb[1] ^= 'K';
        kb[2] ^= 'S';
        kb[3] ^= 'O';
        return new byte[]{(byte) (kb[2] ^ 50), (byte) (kb[3] ^ 50), 50, (byte) (kb[1] ^ 50)};
    }

    static long encodeTime(LocalDateTime t) {
        return ((((t.getYear() % 100) * 12L + t.getMonthValue() - 1) * 31 + t.getDayOfMonth() - 1) * 86400)
                + t.getHour() * 3600L + t.getMinute() * 60L + t.getSecond();
    }

    static LocalDateTime decodeTime(long raw) {
        int second = (int) (raw % 60);
        raw /= 60;
        int minute = (int) (raw % 60);
        raw /= 60;
        int hour = (int) (raw % 24);
        raw /= 24;
        int day = (int) (raw % 31) + 1;
        raw /= 31;
        int month = (int) (raw % 12) + 1;
        return LocalDateTime.of((int) (raw / 12) + 2000, month, day, hour, minute, second);
    }

    private static byte[] packet(int cmd, int session, int reply, byte[] data) {
        byte[] p = new byte[8 + data.length];
        putU16(p, 0, cmd);
        putU16(p, 4, session);
        putU16(p, 6, reply);
        System.arraycopy(data, 0, p, 8, data.length);
        long sum = 0;
        for (int i = 0; i + 1 < p.length; i += 2) {
            sum += u16(p, i);
            if (sum > 0xffff) sum -= 0xffff;
        }
        if (p.length % 2 == 1) sum += p[p.length - 1] & 0xff;
        while (sum > 0xffff) sum -= 0xffff;
        putU16(p, 2, (int) (~sum & 0xffff));
        return p;
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int o) {
        return u16(b, o) | (long) u16(b, o + 2) << 16;
    }

    private static void putU16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    private static void putU32(byte[] b, int o, long v) {
        putU16(b, o, (int) v);
        putU16(b, o + 2, (int) (v >> 16));
    }
}
