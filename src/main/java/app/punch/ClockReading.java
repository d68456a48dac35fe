/*
 * Immutable value that ServerClock returns for one clock query: the estimated time in epoch
 * milliseconds, whether the saved server anchor could not be used, a reason code in that case, and
 * the anchor's age. Equality and hashing cover all four fields.
 */
package app.punch;

import kotlin.jvm.internal.Intrinsics;

public final class ClockReading {
    public final long epochMs;
    /**
     * When true, ServerClock fills epochMs from the device's own wall clock and sets anchorAgeMs
     * to -1.
     */
    public final boolean anchorLost;
    public final String reason;
    public final long anchorAgeMs;

    public ClockReading(long epochMs, boolean anchorLost, String reason, long anchorAgeMs) {
        this.epochMs = epochMs;
        this.anchorLost = anchorLost;
        this.reason = reason;
        this.anchorAgeMs = anchorAgeMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClockReading)) {
            return false;
        }
        ClockReading clockReading = (ClockReading) other;
        return this.epochMs == clockReading.epochMs && this.anchorLost == clockReading.anchorLost && Intrinsics.areEqual(this.reason, clockReading.reason) && this.anchorAgeMs == clockReading.anchorAgeMs;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with multiplier 31 in field order; a null reason adds 0.
        int epochPart = Long.hashCode(this.epochMs) * 31;
        int lostPart = (Boolean.hashCode(this.anchorLost) + epochPart) * 31;
        String reason = this.reason;
        return Long.hashCode(this.anchorAgeMs) + ((lostPart + (reason == null ? 0 : reason.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        return "Reading(epochMs=" + this.epochMs + ", anchorLost=" + this.anchorLost + ", reason=" + this.reason + ", anchorAgeMs=" + this.anchorAgeMs + ")";
    }
}
