package n3;

import kotlin.text.StringsKt;

/** Short name for Kotlin's take; the count comes first, as the callers write it. */
public final class i_2 {
    private i_2() {
    }

    public static String e0(int count, String text) {
        return StringsKt.take(text, count);
    }
}
