package app.comm;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stored read position for one device.
 * @param count   stored record count
 * @param lastKey key of the last record
 * @param lastTs  timestamp of that record
 */
public final class Cursor {
    public final int count;
    public final String lastKey;
    public final String lastTs;
    public final String ts; // = lastTs, as stored under "ts"

    public Cursor(int count, String lastKey, String lastTs) {
        // lastKey may be null (no record read yet); equals and hashCode both allow it.
        Intrinsics.checkNotNullParameter(lastTs, "lastTs");
        this.count = count;
        this.lastKey = lastKey;
        this.lastTs = lastTs;
        this.ts = lastTs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cursor)) {
            return false;
        }
        Cursor other = (Cursor) o;
        if (count != other.count) {
            return false;
        }
        if (!Intrinsics.areEqual(lastKey, other.lastKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(lastTs, other.lastTs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares.
        int result = Integer.hashCode(count) * 31;
        result = ((lastKey == null ? 0 : lastKey.hashCode()) + result) * 31;
        return lastTs.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Cursor(count=" + count + ", lastKey=" + lastKey + ", lastTs=" + lastTs + ")";
    }
}
