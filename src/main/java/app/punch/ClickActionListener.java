/*
 * Turns a stored no-argument callback into a view click listener, where an integer mode picks
 * whether the click also plays haptic feedback. The callback runs synchronously on each click.
 */
package app.punch;

import android.view.HapticFeedbackConstants;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ClickActionListener implements View.OnClickListener {
    public final int mode;
    public final Function0 action;

    public ClickActionListener( Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Function0 action = this.action;
        // Only mode 1 triggers virtual-key haptic feedback, and it does so before the callback;
        // mode 0 and every other value just run the callback.
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(action, "$onClick");
                action.invoke();
                return;

            case 1:
                Intrinsics.checkNotNullParameter(action, "$onClick");
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                action.invoke();
                return;

            default:
                Intrinsics.checkNotNullParameter(action, "$click");
                action.invoke();
                return;
        }
    }
}
