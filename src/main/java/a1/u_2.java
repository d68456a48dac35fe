package a1;

/** Short names for format.TextFormat's joins. */
public final class u_2 {
    private u_2() {
    }

    public static String m(String first, int count, String last) {
        return format.TextFormat.concatCount(first, count, last);
    }

    public static String o(String first, String middle, String last) {
        return format.TextFormat.concat(first, middle, last);
    }
}
