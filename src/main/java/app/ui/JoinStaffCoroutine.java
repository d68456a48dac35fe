package app.ui;

import app.punch.ApiClient;

/**
 * Looks up a staff join at baseUrl with an unauthenticated GET.
 */
public final class JoinStaffCoroutine extends c3.g_2 implements g3.p_2 {
    public final com.dorvitro.MainActivity activity;
    public final String baseUrl;
    public final String staffId;

    public JoinStaffCoroutine(com.dorvitro.MainActivity activity, String baseUrl, String staffId, a3.e_2 continuation) {
        super(2, continuation);
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.staffId = staffId;
    }

    @Override
    public final a3.e_2 b(Object obj, a3.e_2 continuation) {
        return new JoinStaffCoroutine(this.activity, this.baseUrl, this.staffId, continuation);
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        return ((JoinStaffCoroutine) b((o3.v_2) scope, (a3.e_2) continuation)).i(x2.h_2.a);
    }

    @Override
    public final Object i(Object obj) {
        j1.h_2.n0(obj);
        ApiClient api = this.activity.getApi();
        // staffId is appended without encoding, so it must already be path-safe, and baseUrl must
        // not end in "/".
        return api.sendRequest(this.baseUrl + "/api/hr/staff/join/" + this.staffId, "GET", (String) null, (String) null);
    }
}
