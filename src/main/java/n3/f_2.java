package n3;

import kotlin.text.StringsKt;

/** Short names for Kotlin's number parsing. */
public final class f_2 {
    private f_2() {
    }

    public static Integer J(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Long K(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
