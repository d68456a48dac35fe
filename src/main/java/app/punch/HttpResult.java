package app.punch;

/**
 * One HTTP answer. A code of 0 means no answer came back (no network, timeout, DNS); the body is
 * then empty. Callers read the same result as a field or a call, so both forms are here.
 */
public final class HttpResult {
    public final int code;
    public final String body;

    public HttpResult(int code, String body) {
        this.code = code;
        this.body = body == null ? "" : body;
    }

    public final int getStatus() {
        return code;
    }

    public final boolean isOk() {
        return code >= 200 && code < 300;
    }

    public final boolean isSuccess() {
        return isOk();
    }

    public final boolean isSuccessful() {
        return isOk();
    }
}
