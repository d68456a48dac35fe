package collections;

import kotlin.jvm.functions.Function1;

/** y2.CollectionText's join (Kotlin's joinToString) under the name the admin panel uses. */
public final class CollectionText {
    private CollectionText() {
    }

    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int defaults) {
        return y2.CollectionText.join(items, separator, prefix, postfix, transform, defaults);
    }
}
