package text;

import kotlin.text.StringsKt;

/**
 * The Kotlin string functions the Java code calls. text.NumberFormatter, strings.NumberFormatter,
 * strings.TextChecks and n3.NumberFormatter name this same class.
 */
public class TextFunctions {
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String trimEnd(String text, char... chars) {
        return StringsKt.trimEnd(text, chars);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static String substringAfter(String text, char delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    /** count copies of text; the count comes first, as the callers write it. */
    public static String repeat(int count, String text) {
        return StringsKt.repeat(text, count);
    }
}
