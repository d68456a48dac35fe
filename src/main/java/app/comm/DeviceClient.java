package app.comm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

/**
 * ไคลเอนต์เครื่องสแกน
 *
 * รองรับ:
 *  - UDP และ TCP (พอร์ตเริ่มต้น 4370)
 *  - บน TCP แพ็กเก็ตถูกห่อด้วยกรอบ (MAGIC + ความยาว)
 *  - อ่านข้อมูลแบบต่อเนื่อง หรือแบบเป็นก้อน
 */
public final class DeviceClient implements Closeable {

    public final String host;
    public final int port;
    public final long commKey;
    public final int timeout;
    public final String preferredProtocol;

    /** "udp" หรือ "tcp" หรือ null (ยังไม่ connect) */
    public String protocol;
    /** = protocol once connected: the transport in use */
    public String deviceInfo;
    public int sessionId;
    public int replyCounter;
    public final byte[] buffer = new byte[65536];

    public InetAddress address;
    public DatagramSocket udpSocket;
    public Socket tcpSocket;
    public DataInputStream tcpInput;

    public DeviceClient(String host, int port, long commKey, String protocol, int defaults) {
        // บิตใน defaults เลือกค่าเริ่มต้นแทนอาร์กิวเมนต์
        int actualPort = (defaults & 2) != 0 ? 4370 : port;
        long actualCommKey = (defaults & 4) != 0 ? 0L : commKey;
        // There is no timeout argument: every client waits 3 s, whatever bit 8 says.
        int actualTimeout = 3000;
        String actualProtocol = (defaults & 0x10) != 0 ? null : protocol;
        this.host = host;
        this.port = actualPort;
        this.commKey = actualCommKey;
        this.timeout = actualTimeout;
        this.preferredProtocol = actualProtocol;
        this.replyCounter = 65534;
    }

    /** ส่งคำสั่ง; บิตใน defaults: 2 = ส่งข้อมูลว่าง, 4 = ลองซ้ำ 2 ครั้ง */
    public static ZkPacket request(DeviceClient client, int command, byte[] data, int retries, int defaults)
            throws IOException, ZkException {
        return client.transact(command, (defaults & 4) != 0 ? 2 : retries, (defaults & 2) != 0 ? new byte[0] : data);
    }

    @Override public void close() {
        if (protocol != null) {
            try {
                if (udpSocket != null) udpSocket.setSoTimeout(500);
                if (tcpSocket != null) tcpSocket.setSoTimeout(500);
                send(1001, new byte[0]);
                receive();
            } catch (Throwable t) {
                // ignored
            }
        }
        disconnect();
    }

    /** เชื่อมต่อ (ลอง UDP/TCP ตามลำดับ) + ยืนยันตัวตน */
    public void connect() throws IOException, ZkException {
        List<String> protocolsToTry;
        if (Objects.equals(preferredProtocol, "tcp")) protocolsToTry = Arrays.asList("tcp", "udp");
        else if (Objects.equals(preferredProtocol, "udp")) protocolsToTry = Arrays.asList("udp", "tcp");
        else protocolsToTry = Arrays.asList("udp", "tcp");

        Exception last = null;
        for (String transportProtocol : protocolsToTry) {
            try {
                openSocket(transportProtocol);
                authenticate();
                this.protocol = transportProtocol;
                this.deviceInfo = transportProtocol;
                return;
            } catch (ZkException authException) {
                disconnect();
                throw authException;
            } catch (Exception e) {
                last = e;
                disconnect();
            }
        }
        String lastName = (last == null) ? null : last.getClass().getSimpleName();
        throw new IOException("เครื่องสแกน " + host + ":" + port + " ไม่ตอบทั้ง UDP และ TCP (" + lastName + ")");
    }

    public void authenticate() throws IOException, ZkException {
        ZkPacket p = request(this, 1000, null, 2, 2);
        sessionId = p.session;
        if (p.cmd == 2005) {
            // ยืนยันด้วย comm key
            int key = 0;
            for (int b = 0; b < 32; b++) key = ((commKey & (1L << b)) != 0) ? (key << 1) | 1 : key << 1;
            int k = ((key & 0xffffffff) + sessionId) & 0xffffffff;
            byte[] kb = {(byte) (k & 0xff), (byte) ((k >> 8) & 0xff), (byte) ((k >> 16) & 0xff), (byte) ((k >> 24) & 0xff)};
            kb[0] ^= 'Z'; kb[1] ^= 'K'; kb[2] ^= 'S'; kb[3] ^= 'O';
            byte[] h = {kb[2], kb[3], kb[0], kb[1]};
            byte ticks = 50;
            int x = (h[0] & 0xff) ^ ticks, y = (h[1] & 0xff) ^ ticks, z = ticks, wByte = (h[3] & 0xff) ^ ticks;
            byte[] payload = {(byte) x, (byte) y, (byte) z, (byte) wByte};
            p = transact(1102, 1, payload);
            if (p.cmd == 2005) throw new ZkException("รหัสสื่อสาร (comm key) ไม่ถูกต้อง", 0);
        }
        if (!p.isKnownCommand()) throw new ZkException("เครื่องไม่รับการเชื่อมต่อ (ตอบ " + p.cmd + ")");
    }

    /** ดึงสถิติ (สถานะตาราง) */
    public ZkSizes getStatistics() throws IOException, ZkException {
        ZkPacket p = request(this, 50, null, 0, 6);
        if (!p.isKnownCommand()) throw new ZkException("อ่านจำนวนข้อมูลไม่ได้ (ตอบ " + p.cmd + ")");
        byte[] d = p.data;
        if (d.length < 80) throw new ZkException("ข้อมูลขนาดเครื่องสั้นเกินไป (" + d.length + " ไบต์)");
        int[] u = new int[20];
        for (int i = 0; i < 20; i++) u[i] = (int) ZkCodec.readInt(i * 4, d);
        int capacity = d.length >= 92 ? (int) ZkCodec.readInt(80, d) : 0;
        return new ZkSizes(u[4], u[6], u[8], u[12], u[15], u[16], capacity);
    }

    public DeviceTime getTime() throws IOException, ZkException {
        ZkPacket p = request(this, 201, null, 0, 6);
        if (!p.isKnownCommand() || p.data.length < 4) throw new ZkException("อ่านเวลาเครื่องไม่ได้ (ตอบ " + p.cmd + ")");
        return ZkCodec.decodeTime(ZkCodec.readInt(0, p.data));
    }

    public void setTime(DeviceTime when) throws IOException, ZkException {
        byte[] formattedTime = new byte[4];
        int year = when.year % 100;
        long total = ((year * 12L * 31 + (when.month - 1) * 31 + when.day - 1) * 86400)
                + ((when.hour * 60L + when.minute) * 60 + when.second);
        // 2 ไบต์ล่าง แล้ว 2 ไบต์บน (little-endian)
        int low = (int) (total & 0xffffL);
        formattedTime[0] = (byte) low;
        formattedTime[1] = (byte) (low >> 8);
        int high = (int) ((total >> 16) & 0xffffL);
        formattedTime[2] = (byte) high;
        formattedTime[3] = (byte) (high >> 8);
        ZkPacket p = transact(202, 0, formattedTime);
        if (!p.isKnownCommand()) throw new ZkException("ตั้งเวลาเครื่องไม่ได้ (ตอบ " + p.cmd + ")");
    }

    /** ดึงหมายเลขเครื่อง (SN) */
    public String readSerialNumber() throws IOException, ZkException {
        Charset charset = StandardCharsets.UTF_8;
        byte[] reqData = ("~SerialNumber\0").getBytes(charset);
        ZkPacket result = request(this, 11, reqData, 0, 4);
        String serialNumber = null;
        if (result.isKnownCommand()) {
            serialNumber = new String(result.data, charset);
            serialNumber = StringsKt.substringBefore(serialNumber, '\u0000', serialNumber);
            serialNumber = StringsKt.trim(StringsKt.substringAfter(serialNumber, '=', serialNumber)).toString();
            if (StringsKt.isBlank(serialNumber)) serialNumber = null;
        }
        if (serialNumber == null) throw new ZkException("เครื่องไม่บอกหมายเลขเครื่อง (SN)", 0);
        return serialNumber;
    }

    /*
     * อ่านบันทึกเวลา
     *
     *  ตอบ 1500 — อ่านแพ็กเก็ตข้อมูลต่อเนื่อง
     *  ตอบ 1501 — ข้อมูลมากับคำตอบ
     *  ตอบ 2000 — อ่านเป็นก้อนตามขนาดที่เครื่องบอก
     */
    public List<ZkRecord> readAttendance(int maxRecords) {
        try {
            byte[] cmd1503 = new byte[11];
            cmd1503[0] = 1;
            ZkCodec.writeShort(1, 13, cmd1503);
            ZkCodec.writeInt(cmd1503, 3, 0L);
            ZkCodec.writeInt(cmd1503, 7, 0L);
            ZkPacket first = request(this, 1503, cmd1503, 0, 4);

            byte[] rawTable;
            int command = first.cmd;
            byte[] commandData = first.data;
            switch (command) {
                case 1500:
                    rawTable = readData((int) ZkCodec.readInt(0, commandData));
                    break;
                case 1501:
                    rawTable = commandData;
                    break;
                case 2000: {
                    if (commandData.length < 5) throw new ZkException("คำตอบขนาดข้อมูลสั้นเกินไป", 0);
                    int totalSize = (int) ZkCodec.readInt(1, commandData);
                    if (totalSize < 0) throw new ZkException("ขนาดข้อมูลผิด (" + totalSize + ")", 0);
                    int chunkSize = (tcpSocket != null) ? 65472 : 16384;
                    ByteArrayOutputStream rawOutput = new ByteArrayOutputStream(Math.min(totalSize, chunkSize));
                    int offset = 0;
                    while (offset < totalSize) {
                        int expectedSize = Math.min(chunkSize, totalSize - offset);
                        byte[] readReq = new byte[8];
                        ZkCodec.writeInt(readReq, 0, offset);
                        ZkCodec.writeInt(readReq, 4, expectedSize);

                        byte[] chunk = null;
                        Exception lastError = null;
                        for (int attempt = 0; attempt < 3 && chunk == null; attempt++) {
                            try {
                                ZkPacket cp = transact(1504, 0, readReq);
                                int chunkCommand = cp.cmd;
                                byte[] chunkCommandData = cp.data;
                                if (chunkCommand == 1501) {
                                    chunk = chunkCommandData;
                                } else if (chunkCommand == 1500) {
                                    chunk = readData((int) ZkCodec.readInt(0, chunkCommandData));
                                } else {
                                    throw new ZkException("อ่านก้อนข้อมูลไม่ได้ (ตอบ " + cp.cmd + ")");
                                }
                                if (chunk.length != expectedSize) {
                                    // ขนาดไม่ตรง: ลองอ่านก้อนนี้ใหม่
                                    lastError = new ZkException("ได้ข้อมูล " + chunk.length + "/" + expectedSize + " ไบต์");
                                    chunk = null;
                                }
                            } catch (SocketTimeoutException e) {
                                lastError = e;
                                chunk = null;
                            }
                            if (chunk == null) flushInput();
                        }
                        if (chunk == null) {
                            throw (lastError != null) ? lastError : new ZkException("อ่านก้อนข้อมูลไม่สำเร็จ", 0);
                        }
                        rawOutput.write(chunk);
                        offset += expectedSize;
                    }
                    try {
                        request(this, 1502, null, 0, 2);
                    } catch (Throwable t) {
                        // ignored
                    }
                    rawTable = rawOutput.toByteArray();
                    break;
                }
                default:
                    throw new ZkException("เครื่องไม่รองรับการอ่านแบบบัฟเฟอร์ (ตอบ " + command + ")");
            }

            byte[] table = rawTable;
            List<ZkRecord> out = Collections.emptyList();
            if (table.length >= 4) {
                int size = (int) ZkCodec.readInt(0, table);
                if (table.length - 4 < size) size = table.length - 4;
                if (size > 0) {
                    // หาขนาดระเบียนต่อรายการที่สอดคล้องกับข้อมูล
                    int per = 0;
                    if (maxRecords > 0 && size % maxRecords == 0) {
                        int div = size / maxRecords;
                        if (div == 8 || div == 16 || div == 40) per = div;
                    }
                    if (per == 0) {
                        if (size % 40 == 0) per = 40; else if (size % 16 == 0) per = 16; else per = 8;
                    }
                    List<ZkRecord> records = new ArrayList<>(size / per);
                    int o = 4;
                    while (o + per <= size + 4) {
                        ZkRecord r;
                        switch (per) {
                            case 16: {
                                // u32 id + u32 time + status (1) + verify (1)
                                String id = String.valueOf(ZkCodec.readInt(o, table));
                                long time = ZkCodec.readInt(o + 4, table);
                                int status = table[o + 8] & 0xff;
                                int verify = table[o + 9] & 0xff;
                                r = new ZkRecord(id, 0, ZkCodec.decodeTime(time), status, verify);
                                break;
                            }
                            case 40: {
                                // u16 uid + ชื่อ 24 ไบต์ + state (1) + u32 time + verify (1)
                                int uid = ZkCodec.readShort(o, table);
                                int nameStart = o + 2;
                                int nameLen = 24;
                                int nameEnd = nameStart;
                                while (nameEnd < nameStart + nameLen && table[nameEnd] != 0) nameEnd++;
                                String username = StringsKt.trim(new String(table, nameStart, nameEnd - nameStart, StandardCharsets.UTF_8)).toString();
                                int state = table[o + 26] & 0xff;
                                long time = ZkCodec.readInt(o + 27, table);
                                int verify = table[o + 31] & 0xff;
                                r = new ZkRecord(username, uid, ZkCodec.decodeTime(time), state, verify);
                                break;
                            }
                            default: { // 8: u16 uid + state (1) + u32 time + verify (1)
                                int uid = ZkCodec.readShort(o, table);
                                int state = table[o + 2] & 0xff;
                                long time = ZkCodec.readInt(o + 3, table);
                                int verify = table[o + 7] & 0xff;
                                r = new ZkRecord(String.valueOf(uid), uid, ZkCodec.decodeTime(time), state, verify);
                                break;
                            }
                        }
                        records.add(r);
                        o += per;
                    }
                    out = records;
                }
            }
            return out;
        } catch (Throwable t) {
            throw sneakyThrowsVoid(t);
        }
    }

    // ─── Connection management ───

    public void openSocket(String protocol) throws IOException {
        this.sessionId = 0;
        this.replyCounter = 65534;
        if (Objects.equals(protocol, "udp")) {
            address = InetAddress.getByName(host);
            DatagramSocket s = new DatagramSocket();
            s.setSoTimeout(timeout);
            s.setReceiveBufferSize(256 * 1024);
            udpSocket = s;
        } else {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), timeout);
            s.setSoTimeout(timeout);
            s.setTcpNoDelay(true);
            tcpSocket = s;
            InputStream raw = s.getInputStream();
            // บัฟเฟอร์ 8KB
            BufferedInputStream buffered = (raw instanceof BufferedInputStream) ? (BufferedInputStream) raw : new BufferedInputStream(raw, 8192);
            tcpInput = new DataInputStream(buffered);
        }
    }

    public void disconnect() {
        try { if (udpSocket != null) udpSocket.close(); } catch (Throwable t) { /* ignored */ }
        try { if (tcpSocket != null) tcpSocket.close(); } catch (Throwable t) { /* ignored */ }
        udpSocket = null; tcpSocket = null; tcpInput = null;
    }

    // ─── Wire (TCP / UDP) ───

    public ZkPacket transact(int command, int retries, byte[] data) throws IOException, ZkException {
        int attempt = 0;
        while (true) {
            send(command, data);
            try {
                return receive();
            } catch (SocketTimeoutException timeout) {
                if (tcpSocket == null && attempt++ < retries) { flushInput(); continue; }
                throw timeout;
            }
        }
    }

    public void send(int command, byte[] data) throws IOException {
        int session = sessionId, replyID = replyCounter;
        int size = data.length + 8, dataStart = 8;
        byte[] frame = new byte[size];
        ZkCodec.writeShort(0, command, frame);
        ZkCodec.writeShort(2, 0, frame); // checksum
        ZkCodec.writeShort(4, session, frame);
        ZkCodec.writeShort(6, replyID, frame);
        System.arraycopy(data, 0, frame, dataStart, data.length);

        long checksum = 0;
        int i = 0;
        while (size - i > 1) {
            checksum += ZkCodec.readShort(i, frame);
            if (checksum > 0xffff) checksum -= 0xffff;
            i += 2;
        }
        if (i < size) checksum += (frame[dataStart + data.length - 1] & 0xffL);
        while (checksum > 0xffff) checksum -= 0xffff;
        checksum = ~checksum;
        while (checksum < 0) checksum += 0xffff;
        ZkCodec.writeShort(2, (int) checksum, frame);

        int nextReply = replyID + 1;
        ZkCodec.writeShort(6, nextReply >= 0xffff ? replyID - 0xffff + 1 : nextReply, frame);
        replyCounter = (replyCounter + 1 >= 0xffff) ? replyCounter - 0xffff + 1 : replyCounter + 1;

        if (tcpSocket != null) {
            OutputStream os = tcpSocket.getOutputStream();
            byte[] framed = new byte[8 + frame.length];
            System.arraycopy(ZkCodec.MAGIC, 0, framed, 0, ZkCodec.MAGIC.length);
            ZkCodec.writeInt(framed, 4, frame.length);
            System.arraycopy(frame, 0, framed, 8, frame.length);
            os.write(framed);
            os.flush();
        } else {
            udpSocket.send(new DatagramPacket(frame, frame.length, address, port));
        }
    }

    public ZkPacket receive() throws IOException, ZkException {
        ZkPacket p;
        DataInputStream in = tcpInput;
        if (in != null) {
            byte[] header = new byte[8];
            in.readFully(header);
            byte[] haw = Arrays.copyOfRange(header, 0, 4);
            if (!Arrays.equals(haw, ZkCodec.MAGIC)) throw new IOException("กรอบ TCP ผิดรูป");
            int size8 = (int) ZkCodec.readInt(4, header);
            if (size8 < 8 || size8 > (1 << 24)) throw new IOException("ความยาวกรอบ TCP ผิด (" + size8 + ")");
            byte[] frame = new byte[size8];
            in.readFully(frame);
            p = ZkCodec.parsePacket(size8, frame);
        } else {
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            udpSocket.receive(dp);
            p = ZkCodec.parsePacket(dp.getLength(), buffer);
        }
        replyCounter = p.reply;
        return p;
    }

    public void flushInput() throws SocketException {
        if (udpSocket == null) return;
        int oldTimeout = udpSocket.getSoTimeout();
        try {
            udpSocket.setSoTimeout(150);
            while (true) udpSocket.receive(new DatagramPacket(buffer, buffer.length));
        } catch (Throwable t) {
            // หมดเวลา: ไม่มีแพ็กเก็ตค้างแล้ว
        } finally {
            udpSocket.setSoTimeout(oldTimeout);
        }
    }

    /** อ่านแพ็กเก็ตข้อมูล (1501) ต่อเนื่องจนได้ 2000 */
    public byte[] readData(int expected) throws IOException, ZkException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(Math.max(expected, 0), buffer.length));
        while (true) {
            ZkPacket p = receive();
            switch (p.cmd) {
                case 1501:
                    out.write(p.data);
                    break;
                case 2000:
                    return out.toByteArray();
                default:
                    throw new ZkException("ลำดับแพ็กเก็ตข้อมูลผิด (ได้ " + p.cmd + ")");
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrowsVoid(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
