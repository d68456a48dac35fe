/*
 * Static helpers for the device wire format. They read and write unsigned little-endian 16- and
 * 32-bit fields, unpack a packed timestamp, and split a received buffer into an 8-byte header
 * (command, checksum, session, reply) and a payload.
 */
package app.comm;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

public abstract class ZkCodec {

    public static final byte[] MAGIC = { 0x50, 0x50, (byte) 0x82, 0x7d };

    /** Writes the low 16 bits of {@code val} little-endian at {@code offset}. */
    public static void writeShort(int offset, int val, byte[] buf) {
        buf[offset] = (byte) val;
        buf[offset + 1] = (byte) (val >> 8);
    }

    /** Writes the low 32 bits of {@code val} little-endian at {@code offset}. */
    public static void writeInt(byte[] buf, int offset, long val) {
        // Splits the value into two 16-bit halves, low half first. For example, 0x12345678 is
        // written as 78 56 34 12.
        writeShort(offset, (int) (val & 0xFFFFL), buf);
        writeShort(offset + 2, (int) ((val >> 16) & 0xFFFFL), buf);
    }

    public static int readShort(int offset, byte[] b) {
        // Masks each byte to 0–255 before combining. For example, bytes ff 01 give 0x01ff = 511,
        // never a negative value.
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    public static long readInt(int offset, byte[] b) {
        // Returns a long so that values of 2^31 and above stay positive. For example, ff ff ff ff
        // gives 4294967295.
        return readShort(offset, b) | ((long) readShort(offset + 2, b) << 16);
    }

    /** Decodes a device timestamp: seconds, minutes, hours, 31-day months and 12-month years since 2000. */
    public static DeviceTime decodeTime(long raw) {
        long s = raw % 60;
        long temp = raw / 60;
        int minute = (int) (temp % 60);
        temp = temp / 60;
        int hour = (int) (temp % 24);
        temp = temp / 24;
        // Day and month are stored zero-based and shifted to 1-based here.
        int day = (int) (temp % 31) + 1;
        temp = temp / 31;
        int month = (int) (temp % 12) + 1;
        temp = temp / 12;
        int year = (int) temp + 2000;
        return new DeviceTime(year, month, day, hour, minute, (int) s);
    }

    public static ZkPacket parsePacket(int totalLen, byte[] b) throws ZkException {
        // Anything shorter than the 8-byte header is rejected with a ZkException.
        if (totalLen < 8) {
            throw new ZkException("แพ็กเก็ตสั้นเกินไป (" + totalLen + " ไบต์)");
        }

        int cmd = readShort(0, b);
        int checksum = readShort(2, b);
        int session = readShort(4, b);
        int reply = readShort(6, b);
        // Throws IndexOutOfBoundsException if totalLen is larger than the buffer, so callers must
        // pass a length no greater than b.length.
        ArraysKt.copyOfRangeToIndexCheck(totalLen, b.length);
        // The payload is a copy of bytes 8 up to totalLen; exactly 8 bytes gives an empty array.
        byte[] data = Arrays.copyOfRange(b, 8, totalLen);

        return new ZkPacket(cmd, checksum, session, reply, data);
    }
}
