/*
 * Holds the counts and capacities a device reports: users, fingers, records, cards and faces, plus
 * user and record capacities. Equality, hashing and toString cover the seven constructor values.
 * recordCapacity is left out of them, and nothing is lost because it always equals recordsCap.
 */
package app.comm;

/** Counts and capacities reported by the device. */
public final class ZkSizes {
    public final int users;
    public final int fingers;
    public final int records;
    public final int cards;
    public final int usersCap;
    public final int recordsCap;
    public final int faces;
    /**
     * Set from recordsCap in the constructor, so both names read the same value.
     */
    public final int recordCapacity; // = recordsCap

    /**
     * Arguments follow field order except that faces comes last, after recordsCap. Swapping two
     * int arguments still compiles, so callers must match this order exactly.
     */
    public ZkSizes(int users, int fingers, int records, int cards, int usersCap, int recordsCap, int faces) {
        this.users = users;
        this.fingers = fingers;
        this.records = records;
        this.cards = cards;
        this.usersCap = usersCap;
        this.recordsCap = recordsCap;
        this.recordCapacity = recordsCap;
        this.faces = faces;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZkSizes)) {
            return false;
        }
        ZkSizes other = (ZkSizes) o;
        if (users != other.users) {
            return false;
        }
        if (fingers != other.fingers) {
            return false;
        }
        if (records != other.records) {
            return false;
        }
        if (cards != other.cards) {
            return false;
        }
        if (usersCap != other.usersCap) {
            return false;
        }
        if (recordsCap != other.recordsCap) {
            return false;
        }
        return faces == other.faces;
    }

    @Override
    public final int hashCode() {
        // Each field is added and then multiplied by 31, so order matters: swapping the users and
        // fingers values usually changes the hash.
        int result = Integer.hashCode(users) * 31;
        result = (Integer.hashCode(fingers) + result) * 31;
        result = (Integer.hashCode(records) + result) * 31;
        result = (Integer.hashCode(cards) + result) * 31;
        result = (Integer.hashCode(usersCap) + result) * 31;
        result = (Integer.hashCode(recordsCap) + result) * 31;
        return Integer.hashCode(faces) + result;
    }

    @Override
    public final String toString() {
        return "ZkSizes(users=" + users + ", fingers=" + fingers + ", records=" + records + ", cards=" + cards
                + ", usersCap=" + usersCap + ", recordsCap=" + recordsCap + ", faces=" + faces + ")";
    }
}
