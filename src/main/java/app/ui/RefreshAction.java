package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zero-argument callback that re-renders a StatusCard's status line. StatusCard hands one to its
 * DeviceSyncPanel.
 */
public final class RefreshAction extends Lambda<Unit> implements Function0<Unit> {
    public final int variant;
    public final StatusCard statusCard;

    public RefreshAction(StatusCard statusCard, int variant) {
        super(0);
        this.variant = variant;
        this.statusCard = statusCard;
    }

    @Override
    public final Unit invoke() {
        // Every variant refreshes the status; the variant value does not change behavior.
        statusCard.refreshStatus();
        return Unit.INSTANCE;
    }
}
