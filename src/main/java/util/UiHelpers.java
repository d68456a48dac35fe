package util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleCoroutineScope;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import widgets.Widgets;

/**
 * The view helpers (handed on to widgets/Widgets.kt) and the Kotlin runtime checks the Java
 * screens call. runtime.UiHelpers, helpers.UiHelpers and j1.UiHelpers are this class by other
 * names.
 */
public class UiHelpers {
    public static int dp(Context context, int value) {
        return Widgets.dp(context, value);
    }

    public static int dpToPx(Context context, int value) {
        return Widgets.dp(context, value);
    }

    public static TextView label(Context context, String text, float sizeSp, int color, boolean bold) {
        return Widgets.label(context, text, sizeSp, color, bold);
    }

    public static TextView textView(Context context, String text, float sizeSp, int color, boolean bold) {
        return Widgets.label(context, text, sizeSp, color, bold);
    }

    public static TextView createTextView(Context context, String text, float sizeSp, int color, boolean bold) {
        return Widgets.label(context, text, sizeSp, color, bold);
    }

    public static EditText editText(Context context, String hint, int inputType) {
        return Widgets.inputField(context, hint, inputType);
    }

    public static GradientDrawable roundedBackground(Context context, int fill, float radiusDp, Integer stroke) {
        return Widgets.roundedBackground(context, fill, radiusDp, stroke);
    }

    public static ImageView iconView(Context context, int drawableRes, int tint, int sizeDp) {
        return Widgets.iconView(context, drawableRes, tint, sizeDp);
    }

    /** Starts block in scope; the context and start-mode arguments are always the defaults. */
    public static Job launch(CoroutineScope scope, Object context, Function2 block, int defaults) {
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void throwUninitialized(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    public static Object createFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static IntRange until(int from, int to) {
        return RangesKt.until(from, to);
    }
}
