/*
 * Estimates server time between network replies by tying the last server timestamp to the device's
 * uptime counter, which is kept in shared preferences. saveAnchor records the anchor, and
 * currentReading adds the uptime elapsed since then. When the anchor is unusable, currentReading
 * falls back to the device wall clock and gives a reason.
 */
package app.punch;

import android.content.SharedPreferences;
import android.os.SystemClock;
import kotlin.jvm.internal.Intrinsics;

public final class ServerClock {
    public final SharedPreferences prefs;

    public ServerClock(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
    }

    public final void saveAnchor(long serverMs) {
        if (serverMs <= 0) {
            return;
        }
        // The third value estimates the boot moment in wall-clock time, and currentReading's drift
        // check uses it; a missing value skips that check.
        this.prefs.edit().putLong("clock_anchor_server_ms", serverMs).putLong("clock_anchor_elapsed_ms", SystemClock.elapsedRealtime()).putLong("clock_anchor_boot_ms", System.currentTimeMillis() - SystemClock.elapsedRealtime()).apply();
    }

    public final ClockReading currentReading() {
        long serverMs = this.prefs.getLong("clock_anchor_server_ms", 0L);
        long elapsedMs = this.prefs.getLong("clock_anchor_elapsed_ms", -1L);
        long bootMs = this.prefs.getLong("clock_anchor_boot_ms", Long.MIN_VALUE);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (serverMs <= 0 || elapsedMs < 0) {
            return new ClockReading(System.currentTimeMillis(), true, "no_anchor",-1L);
        }
        // Uptime restarts at boot, so a value below the anchor's means the device has rebooted.
        if (elapsedRealtime < elapsedMs) {
            return new ClockReading(System.currentTimeMillis(), true, "rebooted",-1L);
        }
        // A shifted boot time means the wall clock or the boot changed since the anchor was saved.
        if (bootMs != Long.MIN_VALUE && Math.abs((System.currentTimeMillis() - SystemClock.elapsedRealtime()) - bootMs) > 60000) {
            return new ClockReading(System.currentTimeMillis(), true, "clock_or_boot_changed",-1L);
        }
        // For example, an anchor of server time 1,000,000 saved at uptime 5,000, read at uptime
        // 65,000, gives an age of 60,000 and an epochMs of 1,060,000.
        long anchorAge = elapsedRealtime - elapsedMs;
        return new ClockReading(serverMs + anchorAge, false, null, anchorAge);
    }
}
