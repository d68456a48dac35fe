/*
 * One click-listener class serves several buttons. kind chooses both the action and how target is
 * cast: 0 and 1 act on a KioskScreen, and any other value opens the PIN flow of a StatusCard's
 * deviceSync.
 */
package app.screen;

import android.view.View;

import app.ui.StatusCard;
import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    /**
     * The runtime type of target must match kind. A mismatch is not caught when the listener is
     * built, only on click, when the cast throws ClassCastException.
     */
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                KioskScreen screen = (KioskScreen) target;
                // This check fails at once with an exception if target is null, before any method
                // is called.
                Intrinsics.checkNotNullParameter(screen, "this$0");
                screen.showRejections();
                return;
            case 1:
                KioskScreen screen2 = (KioskScreen) target;
                Intrinsics.checkNotNullParameter(screen2, "this$0");
                screen2.dismissOverlay();
                return;
            default:
                StatusCard card = (StatusCard) target;
                Intrinsics.checkNotNullParameter(card, "this$0");
                card.deviceSync.openWithPin();
                return;
        }
    }
}
