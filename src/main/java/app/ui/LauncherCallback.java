/*
 * A two-argument lambda that stores a result callback on MainActivity, then launches one of its
 * activity-result launchers with a string array. Variant 0 requests permissions. Any other variant
 * opens a document picker for the given MIME types, and reports null to the callback if the picker
 * fails to launch.
 */
package app.ui;

import com.dorvitro.MainActivity;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;

public final class LauncherCallback extends Lambda implements Function2 {
    public final int variant;
    public final MainActivity activity;

    public LauncherCallback(MainActivity activity, int variant) {
        super(2);
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // The variant is checked inside the typed invoke.
        invoke((String[]) first, (Function1) second);
        return Unit.INSTANCE;
    }

    public final void invoke(String[] values, Function1 resultCallback) {
        int variant = this.variant;
        MainActivity activity = this.activity;
        switch (variant) {
            case 0:
                Intrinsics.checkNotNullParameter(values, "permissions");
                Intrinsics.checkNotNullParameter(resultCallback, "callback");
                // The callback is stored before launch so the activity's result handler can find
                // it. No try block here, so a launch failure propagates to the caller.
                activity.permissionCallback = resultCallback;
                activity.permissionRequester.launch(values);
                return;
            default:
                Intrinsics.checkNotNullParameter(values, "mimeTypes");
                Intrinsics.checkNotNullParameter(resultCallback, "callback");
                activity.documentCallback = resultCallback;
                Object result;
                try {
                    activity.documentRequester.launch(values);
                    result = Unit.INSTANCE;
                } catch (Throwable error) {
                    result = ResultKt.createFailure(error);
                }
                // If the picker could not be opened, report an empty result right away
                if (result instanceof Result.Failure) {
                    // The stored callback is cleared before the null call, so the activity no
                    // longer holds it once the failure is reported.
                    activity.documentCallback = null;
                    resultCallback.invoke(null);
                    return;
                }
                return;
        }
    }
}
