package format;

/**
 * Joins text pieces and steps a 31-based hash. a1, util, formatting and support name this same
 * class.
 */
public class TextFormat {
    public static String concat(String first, Object middle, String last) {
        return first + middle + last;
    }

    public static String concat2(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, Object middle, String last) {
        return first + middle + last;
    }

    public static String concatInt(String first, int middle, String last) {
        return first + middle + last;
    }

    public static String concatCount(String first, int count, String last) {
        return first + count + last;
    }

    public static String withCountAndTime(String first, String count, String time) {
        return first + count + time;
    }

    public static String withQueuedCount(String first, int count, String time) {
        return first + count + time;
    }

    /** One step of the usual hash: (hash(value) + accumulated) * multiplier. */
    public static int hashStep(int value, int accumulated, int multiplier) {
        return (Integer.hashCode(value) + accumulated) * multiplier;
    }

    public static int mixHash(int value, int accumulated, int multiplier) {
        return hashStep(value, accumulated, multiplier);
    }
}
