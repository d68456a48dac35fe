package app.screen;

import android.view.View;

import app.ui.StatusCard;

/**
 * One listener class serves several buttons. Kinds 0 and 1 require a KioskScreen target, and any
 * other kind requires a StatusCard. A mismatched target throws ClassCastException on click.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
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
                j1.h_2.o(screen, "this$0");
                screen.showRejections();
                return;
            case 1:
                KioskScreen screen2 = (KioskScreen) target;
                j1.h_2.o(screen2, "this$0");
                screen2.dismissOverlay();
                return;
            default:
                StatusCard card = (StatusCard) target;
                j1.h_2.o(card, "this$0");
                card.deviceSync.sync();
                return;
        }
    }
}
