/*
 * Carries the result of a device read as immutable fields: a success flag, optional serial number
 * and error text, optional user and log counts, the device clock, the transport name and a count
 * of added records. Equality and hashing cover all eight fields. Each nullable one is compared or
 * hashed without dereferencing null, so two results match only when every field matches.
 */
package app.comm;

import kotlin.jvm.internal.Intrinsics;

/** Result of a poll or a one-off ZK read. */
public final class ReadResult {
    public final boolean ok;
    public final String sn;
    public final String error;
    public final Integer users;
    public final Integer logs;
    public final DeviceTime deviceTime;
    public final String transport;
    public final int added;

    /**
     * No argument is checked for null here. users, logs, deviceTime and all three strings may be
     * null, and only ok and added always carry a value.
     */
    public ReadResult(boolean ok, String sn, String error, Integer users, Integer logs, DeviceTime deviceTime,
            String transport, int added) {
        this.ok = ok;
        this.sn = sn;
        this.error = error;
        this.users = users;
        this.logs = logs;
        this.deviceTime = deviceTime;
        this.transport = transport;
        this.added = added;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReadResult)) {
            return false;
        }
        ReadResult other = (ReadResult) o;
        if (ok != other.ok) {
            return false;
        }
        if (!Intrinsics.areEqual(sn, other.sn)) {
            return false;
        }
        if (!Intrinsics.areEqual(error, other.error)) {
            return false;
        }
        if (!Intrinsics.areEqual(users, other.users)) {
            return false;
        }
        if (!Intrinsics.areEqual(logs, other.logs)) {
            return false;
        }
        if (!Intrinsics.areEqual(deviceTime, other.deviceTime)) {
            return false;
        }
        if (!Intrinsics.areEqual(transport, other.transport)) {
            return false;
        }
        return added == other.added;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order, multiplying by 31 after each one. A null field
        // counts as 0, so hashing never dereferences null.
        int result = Boolean.hashCode(ok) * 31;
        result = (result + (sn == null ? 0 : sn.hashCode())) * 31;
        result = (result + (error == null ? 0 : error.hashCode())) * 31;
        result = (result + (users == null ? 0 : users.hashCode())) * 31;
        result = (result + (logs == null ? 0 : logs.hashCode())) * 31;
        result = (result + (deviceTime == null ? 0 : deviceTime.hashCode())) * 31;
        result = (result + (transport != null ? transport.hashCode() : 0)) * 31;
        return Integer.hashCode(added) + result;
    }

    @Override
    public final String toString() {
        return "ReadResult(ok=" + ok + ", sn=" + sn + ", error=" + error + ", users=" + users + ", logs=" + logs
                + ", deviceTime=" + deviceTime + ", transport=" + transport + ", added=" + added + ")";
    }
}
