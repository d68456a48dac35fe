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
        Unit unit = Unit.INSTANCE;
        StatusCard statusCard = this.statusCard;
        int variant = this.variant;
        // Every variant and nested branch ends in refreshStatus, so the variant value does not
        // change behavior.
        switch (variant) {
            case 0:
                switch (variant) {
                    case 0:
                        statusCard.refreshStatus();
                        return unit;
                    default:
                        statusCard.refreshStatus();
                        return unit;
                }
            default:
                switch (variant) {
                    case 0:
                        statusCard.refreshStatus();
                        return unit;
                    default:
                        statusCard.refreshStatus();
                        return unit;
                }
        }
    }
}
