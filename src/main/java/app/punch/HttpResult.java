/*
 * Holds one HTTP answer as an immutable code and body; a null body is stored as empty so callers
 * never need a null check.
 */
package app.punch;

/**
 * One HTTP answer. A code of 0 means no answer came back (no network, timeout, DNS); the body is
 * then empty.
 */
public final class HttpResult {
    public final int code;
    public final String body;

    public HttpResult(int code, String body) {
        this.code = code;
        this.body = body == null ? "" : body;
    }

    public final boolean isOk() {
        return code >= 200 && code < 300;
    }
}
