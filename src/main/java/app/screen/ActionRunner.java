package app.screen;

public final class ActionRunner extends h3.h_2 implements g3.a_2 {
    public final int index;
    public final KioskScreen owner;

    public ActionRunner(KioskScreen owner, int index) {
        super(0);
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Object a() {
        x2.h_2 unit = x2.h_2.a;
        switch (index) {
            case 0:
                dispatch();
                return unit;
            case 1:
                dispatch();
                return unit;
            case 2:
                dispatch();
                return unit;
            default:
                dispatch();
                return unit;
        }
    }

    /**
     * Indexes 0 to 2 select their own action. Every other value, including negatives, dismisses
     * the overlay.
     */
    public final void dispatch() {
        int index = this.index;
        KioskScreen owner = this.owner;
        switch (index) {
            case 0:
                owner.onScanBadge.a();
                return;
            case 1:
                owner.showRejections();
                return;
            case 2:
                owner.scanSource.a();
                return;
            default:
                owner.dismissOverlay();
                return;
        }
    }
}
