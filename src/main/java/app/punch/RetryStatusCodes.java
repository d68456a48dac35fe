/*
 * Holds three HTTP status codes as a shared, fixed set.
 */
package app.punch;

import java.util.Set;
import kotlin.collections.SetsKt;

public abstract class RetryStatusCodes {
    public static final Set<Integer> retryableCodes = SetsKt.setOf(408, 425, 429);
}
