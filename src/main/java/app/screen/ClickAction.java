/*
 * One dialog click handler serves two screens, chosen by kind. target must be a KioskScreen for
 * kind 1 and a DeviceSyncPanel for any other kind, and the pressed button is never read.
 */
package app.screen;

import android.content.DialogInterface;

import app.punch.PunchRejection;

import kiosk.admin.DeviceSyncPanel;

/**
 * Dialog button handler. Kind 1 is "acknowledge" in the rejected-punches list on a KioskScreen;
 * kind 2 redraws a DeviceSyncPanel from what it has stored, without asking the server.
 */
public final class ClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1: {
                KioskScreen screen = (KioskScreen) target;
                // Every rejection listed now counts as seen; one recorded later raises the banner
                // again.
                long seenAt = 0L;
                // Rejections recorded at 1000 and 3000 leave seenAt at 3000.
                for (Object entry : screen.rejections.loadEntries()) {
                    seenAt = Math.max(seenAt, ((PunchRejection) entry).recordedAt);
                }
                // With no rejections, or none with a positive time, the clock's current reading is
                // used instead.
                if (seenAt <= 0L) {
                    seenAt = screen.clock.currentReading().epochMs;
                }
                screen.config.prefs.edit().putLong("punch_rejections_seen_at", seenAt).apply();
                // Redraws the status so the banner reflects the new mark.
                screen.refreshStatus();
                return;
            }
            default:
                ((DeviceSyncPanel) target).reload(false);
                return;
        }
    }
}
