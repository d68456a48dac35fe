/*
 * Holds a six-field clock reading and orders readings by packing the fields into one decimal long
 * with toSortKey, which compareTo applies to both sides. equals, hashCode and toString use the raw
 * fields instead. The packed key orders correctly only while month, day, hour, minute and second
 * each stay within 0..99, because each of them gets exactly two decimal digits.
 */
package app.comm;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/** Date and time as read from a device; ordered chronologically. */
public final class DeviceTime implements Comparable {
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;
    public final int second;

    public DeviceTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /** Packs the fields into a decimal number yyyyMMddHHmmss. */
    public final long toSortKey() {
        // Each later field shifts the key two decimal places. Fields 7,1,2,3,4,5 give 701, then
        // 70102, 7010203, 701020304 and finally 70102030405. A field of 100 or more spills into
        // the field before it, so two different readings can then compare as equal.
        long key = year * 100L + month;
        long step = 100;
        return (((key * step + day) * step + hour) * step + minute) * step + second;
    }

    @Override
    public final int compareTo(Object o) {
        DeviceTime other = (DeviceTime) o;
        Intrinsics.checkNotNullParameter(other, "other");
        long key = toSortKey();
        long otherKey = other.toSortKey();
        // Compares the two packed keys instead of subtracting them, so no long difference has to
        // be narrowed to an int. An argument that is not a DeviceTime fails at the cast above.
        return key < otherKey ? -1 : key == otherKey ? 0 : 1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceTime)) {
            return false;
        }
        DeviceTime other = (DeviceTime) o;
        if (year != other.year) {
            return false;
        }
        if (month != other.month) {
            return false;
        }
        if (day != other.day) {
            return false;
        }
        if (hour != other.hour) {
            return false;
        }
        if (minute != other.minute) {
            return false;
        }
        return second == other.second;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(year) * 31;
        result = (Integer.hashCode(month) + result) * 31;
        result = (Integer.hashCode(day) + result) * 31;
        result = (Integer.hashCode(hour) + result) * 31;
        result = (Integer.hashCode(minute) + result) * 31;
        return Integer.hashCode(second) + result;
    }

    @Override
    public final String toString() {
        // Zero-pads every field and gives the year four digits, so the 7,1,2,3,4,5 reading prints
        // as 0007-01-02 03:04:05.
        String s = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                Arrays.copyOf(new Object[]{Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day),
                Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second)}, 6));
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }
}
