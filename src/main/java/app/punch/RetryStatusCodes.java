package app.punch;

import java.util.Set;

public abstract class RetryStatusCodes {
    /**
     * HTTP 408 Request Timeout, 425 Too Early and 429 Too Many Requests count as retryable.
     */
    public static final Set<Integer> retryableCodes = j1.h_2.k0(new Integer[]{408, 425, 429});
}
