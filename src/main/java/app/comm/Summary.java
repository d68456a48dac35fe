/*
 * Holds what a sync panel shows: whether it is visible, its text and an integer level, with value
 * equality over all three.
 */
package app.comm;

import kotlin.jvm.internal.Intrinsics;

/** Sync panel summary text. */
public final class Summary {
    public final boolean visible;
    public final String text;
    public final int level;

    public Summary(boolean visible, String text, int level) {
        // text must be non-null. hashCode calls text.hashCode() with no guard and relies on this
        // check.
        Intrinsics.checkNotNullParameter(text, "text");
        this.visible = visible;
        this.text = text;
        this.level = level;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Summary)) {
            return false;
        }
        Summary other = (Summary) o;
        if (visible != other.visible) {
            return false;
        }
        if (!Intrinsics.areEqual(text, other.text)) {
            return false;
        }
        return level == other.level;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(visible) * 31;
        // The fields are folded in order with a factor of 31, so swapping visible and level values
        // between two summaries usually changes the hash.
        result = (text.hashCode() + result) * 31;
        return Integer.hashCode(level) + result;
    }

    @Override
    public final String toString() {
        return "Summary(visible=" + visible + ", text=" + text + ", level=" + level + ")";
    }
}
