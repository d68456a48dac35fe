/*
 * Immutable value for one attendance log entry: user id, uid, decoded DeviceTime, verify and
 * state. toKey builds a string from the user id and time only, so entries that differ in uid,
 * verify or state but share user and time produce the same key. equals and hashCode compare all
 * five constructor values.
 */
package app.comm;

import kotlin.jvm.internal.Intrinsics;

public final class ZkRecord {
    public final String userId;
    public final int uid;
    public final DeviceTime time;
    public final int verify;
    public final int state;
    /**
     * Refers to the same DeviceTime object as time, which is why equals and hashCode leave it out.
     */
    public final DeviceTime timestamp; // = time, the name the queue uses

    public ZkRecord(String userId, int uid, DeviceTime time, int verify, int state) {
        this.userId = userId;
        this.uid = uid;
        this.time = time;
        this.timestamp = time;
        this.verify = verify;
        this.state = state;
    }

    public final String toKey() {
        // Relies on DeviceTime's string form. For example, user "17" gives "17|" followed by that
        // time text.
        return userId + "|" + time;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZkRecord)) {
            return false;
        }
        ZkRecord that = (ZkRecord) o;
        if (!Intrinsics.areEqual(userId, that.userId)) {
            return false;
        }
        if (uid != that.uid) {
            return false;
        }
        if (!Intrinsics.areEqual(time, that.time)) {
            return false;
        }
        if (verify != that.verify) {
            return false;
        }
        if (state != that.state) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = userId.hashCode() * 31;
        result = (Integer.hashCode(uid) + result) * 31;
        result = (time.hashCode() + result) * 31;
        result = (Integer.hashCode(verify) + result) * 31;
        result = result + Integer.hashCode(state);
        return result;
    }

    @Override
    public String toString() {
        return "ZkRecord(userId=" + userId + ", uid=" + uid + ", time=" + time + ", verify=" + verify + ", state=" + state + ")";
    }
}
