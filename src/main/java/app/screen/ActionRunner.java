/*
 * Zero-argument callback tied to a KioskScreen and a fixed index. Calling invoke runs one screen
 * action chosen by that index and returns Unit, so it can be passed anywhere a Function0 is
 * expected.
 */
package app.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActionRunner extends Lambda implements Function0 {
    public final int index;
    public final KioskScreen owner;

    public ActionRunner(KioskScreen owner, int index) {
        super(0);
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        dispatch();
        return Unit.INSTANCE;
    }

    public final void dispatch() {
        int index = this.index;
        KioskScreen owner = this.owner;
        // 0 runs the badge-scan callback, 1 shows rejections, 2 opens the settings menu, and any
        // other value, including negatives, closes the overlay.
        switch (index) {
            case 0:
                owner.onScanBadge.invoke();
                return;
            case 1:
                owner.showRejections();
                return;
            case 2:
                owner.settingsMenu.invoke();
                return;
            default:
                owner.dismissOverlay();
                return;
        }
    }
}
