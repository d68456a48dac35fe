package n3;

import text.TextFunctions;

/** Short names for text.TextFunctions. */
public final class h_2 {
    private h_2() {
    }

    public static boolean T(CharSequence text) {
        return TextFunctions.isBlank(text);
    }

    public static CharSequence c0(CharSequence text) {
        return TextFunctions.trim(text);
    }

    public static boolean X(String text, String prefix, boolean ignoreCase) {
        return TextFunctions.startsWith(text, prefix, ignoreCase);
    }
}
