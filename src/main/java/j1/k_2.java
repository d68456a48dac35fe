package j1;

import java.io.Closeable;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

/** Short names for the Kotlin collection and closeable helpers the Java code calls. */
public final class k_2 {
    private k_2() {
    }

    public static void h(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static int p(List<?> list) {
        return CollectionsKt.getLastIndex(list);
    }
}
