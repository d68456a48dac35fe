/*
 * Describes one device to read: its serial number, display name, address and port, communication
 * key, time zone, poll interval and where the entry came from. identityKey gives a usable key even
 * before the serial number is known by falling back to the address. Equality and hashing cover the
 * eight constructor values, and kind only repeats source.
 */
package app.comm;

import kotlin.jvm.internal.Intrinsics;

/** A device to read, with its connection and polling settings. */
public final class ZkTarget {
    public final String sn;
    public final String name;
    public final String ip;
    public final int port;
    public final long commKey;
    public final String timezone;
    public final int pollSeconds;
    public final String source;
    public final String kind; // = source: "local" or "server"

    public ZkTarget(String sn, String name, String ip, int port, long commKey, String timezone, int pollSeconds,
            String source) {
        this.sn = sn;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.commKey = commKey;
        this.timezone = timezone;
        this.pollSeconds = pollSeconds;
        this.source = source;
        this.kind = source;
    }

    /** The serial number, or "ip:<ip>:<port>" when it is unknown. */
    public final String identityKey() {
        // With sn null, ip "a" and port 1, this returns "ip:a:1". A null ip still yields a key,
        // with ip printed as null.
        String sn = this.sn;
        return sn == null ? "ip:" + ip + ":" + port : sn;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZkTarget)) {
            return false;
        }
        ZkTarget other = (ZkTarget) o;
        if (!Intrinsics.areEqual(sn, other.sn)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(ip, other.ip)) {
            return false;
        }
        if (port != other.port) {
            return false;
        }
        if (commKey != other.commKey) {
            return false;
        }
        if (!Intrinsics.areEqual(timezone, other.timezone)) {
            return false;
        }
        if (pollSeconds != other.pollSeconds) {
            return false;
        }
        if (!Intrinsics.areEqual(source, other.source)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // sn and ip are hashed with a null check, but name, timezone and source are dereferenced
        // directly. hashCode therefore needs those three to be non-null, even though the
        // constructor does not check them.
        int result = (sn == null ? 0 : sn.hashCode()) * 31;
        result = (name.hashCode() + result) * 31;
        result = (result + (ip != null ? ip.hashCode() : 0)) * 31;
        result = (Integer.hashCode(port) + result) * 31;
        result = (Long.hashCode(commKey) + result) * 31;
        result = (timezone.hashCode() + result) * 31;
        result = (Integer.hashCode(pollSeconds) + result) * 31;
        return source.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ZkTarget(sn=" + sn + ", name=" + name + ", ip=" + ip + ", port=" + port + ", commKey=" + commKey
                + ", timezone=" + timezone + ", pollSeconds=" + pollSeconds + ", source=" + source + ")";
    }
}
