/*
 * Immutable value for one parsed device packet: the four 16-bit header fields plus the payload
 * bytes that follow them. It provides equals, hashCode and toString over all five fields, and a
 * check for whether the command is one of three known codes.
 */
package app.comm;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class ZkPacket {

    public final int cmd;

    public final int checksum;

    public final int session;

    public final int reply;

    public final byte[] data;

    public ZkPacket(int cmd, int checksum, int session, int reply, byte[] data) {
        this.cmd = cmd;
        this.checksum = checksum;
        this.session = session;
        this.reply = reply;
        this.data = data;
    }

    /**
     * True only for command codes 2000, 1500 and 1501.
     */
    public boolean isKnownCommand() {
        int i = cmd;
        if (i != 2000) {
            return i == 1500 || i == 1501;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZkPacket)) {
            return false;
        }
        ZkPacket that = (ZkPacket) o;
        if (cmd != that.cmd) {
            return false;
        }
        if (checksum != that.checksum) {
            return false;
        }
        if (session != that.session) {
            return false;
        }
        if (reply != that.reply) {
            return false;
        }
        if (!Intrinsics.areEqual(data, that.data)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(cmd) * 31;
        result = (Integer.hashCode(checksum) + result) * 31;
        result = (Integer.hashCode(session) + result) * 31;
        result = (Integer.hashCode(reply) + result) * 31;
        result = result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public String toString() {
        // Payload bytes print as signed decimals. For example, byte 0xff prints as -1.
        String contentDeep = Arrays.toString(data);
        return "ZkPacket(cmd=" + cmd + ", checksum=" + checksum + ", session=" + session + ", reply=" + reply + ", data=" + contentDeep + ")";
    }
}
