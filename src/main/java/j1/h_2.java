package j1;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

import util.UiHelpers;

/** Short names for util.UiHelpers and the Kotlin runtime, as the Java screens call them. */
public final class h_2 {
    private h_2() {
    }

    public static int x(Context context, int value) {
        return UiHelpers.dp(context, value);
    }

    public static TextView m0(Context context, String text, float sizeSp, int color, boolean bold) {
        return UiHelpers.label(context, text, sizeSp, color, bold);
    }

    public static EditText K(Context context, String hint, int inputType) {
        return UiHelpers.editText(context, hint, inputType);
    }

    public static Job T(CoroutineScope scope, Object context, Function2 block, int defaults) {
        return UiHelpers.launch(scope, context, block, defaults);
    }

    public static boolean d(Object first, Object second) {
        return UiHelpers.areEqual(first, second);
    }

    public static void o(Object value, String name) {
        UiHelpers.checkNotNullParameter(value, name);
    }

    public static void n(Object value, String expression) {
        UiHelpers.checkNotNullExpressionValue(value, expression);
    }

    public static void l(Object value) {
        UiHelpers.checkNotNull(value);
    }

    public static Object u(Throwable error) {
        return UiHelpers.createFailure(error);
    }

    public static void n0(Object result) {
        UiHelpers.throwOnFailure(result);
    }

    public static <T> Set<T> k0(T[] elements) {
        return SetsKt.setOf(elements);
    }

    public static IntRange p0(int from, int to) {
        return UiHelpers.until(from, to);
    }

    public static void t(int toIndex, int size) {
        ArraysKt.copyOfRangeToIndexCheck(toIndex, size);
    }
}
