package app.ui;

import app.punch.ApiClient;

/**
 * Claims the device at baseUrl with the token via a POST.
 */
public final class ClaimDeviceCoroutine extends c3.g_2 implements g3.p_2 {
    public final com.dorvitro.MainActivity activity;
    public final String baseUrl;
    public final String token;

    public ClaimDeviceCoroutine(com.dorvitro.MainActivity activity, String baseUrl, String token, a3.e_2 continuation) {
        super(2, continuation);
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.token = token;
    }

    @Override
    public final a3.e_2 b(Object obj, a3.e_2 continuation) {
        return new ClaimDeviceCoroutine(this.activity, this.baseUrl, this.token, continuation);
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        return ((ClaimDeviceCoroutine) b((o3.v_2) scope, (a3.e_2) continuation)).i(x2.h_2.a);
    }

    @Override
    public final Object i(Object obj) {
        j1.h_2.n0(obj);
        ApiClient api = this.activity.getApi();
        // baseUrl must not end in "/", or the path gets a double slash.
        return api.sendRequest(this.baseUrl + "/api/devices/claim", "POST", (String) null, this.token);
    }
}
