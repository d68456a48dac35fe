/*
 * Coroutine body that GETs baseUrl plus "/api/hr/staff/join/" followed by staffId. It sends no
 * body and null as sendRequest's fourth argument, and the coroutine's result is whatever
 * sendRequest returns. create copies the captured activity, URL and staffId into a new instance
 * per continuation, and invoke creates one and runs invokeSuspend immediately.
 */
package app.ui;

import app.punch.ApiClient;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class JoinStaffCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final com.dorvitro.MainActivity activity;
    public final String baseUrl;
    public final String staffId;

    public JoinStaffCoroutine(com.dorvitro.MainActivity activity, String baseUrl, String staffId, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.staffId = staffId;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new JoinStaffCoroutine(this.activity, this.baseUrl, this.staffId, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((JoinStaffCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the coroutine was resumed with a failure, throwOnFailure rethrows it before the
        // request is made.
        ResultKt.throwOnFailure(obj);
        ApiClient api = this.activity.api();
        return api.sendRequest(this.baseUrl + "/api/hr/staff/join/" + this.staffId, "GET", (String) null, (String) null);
    }
}
