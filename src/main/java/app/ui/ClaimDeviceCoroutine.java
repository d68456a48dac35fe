/*
 * Coroutine body that POSTs a device-claim request to baseUrl plus "/api/devices/claim". It sends
 * no body and passes the token as sendRequest's fourth argument. Whatever sendRequest returns
 * becomes the coroutine's result. create copies the captured activity, URL and token into a fresh
 * instance for each continuation, and invoke builds one and runs invokeSuspend directly.
 */
package app.ui;

import app.punch.ApiClient;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ClaimDeviceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final com.dorvitro.MainActivity activity;
    public final String baseUrl;
    public final String token;

    public ClaimDeviceCoroutine(com.dorvitro.MainActivity activity, String baseUrl, String token, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.token = token;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ClaimDeviceCoroutine(this.activity, this.baseUrl, this.token, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ClaimDeviceCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the coroutine was resumed with a failure, throwOnFailure rethrows it here, before any
        // request is sent.
        ResultKt.throwOnFailure(obj);
        ApiClient api = this.activity.api();
        return api.sendRequest(this.baseUrl + "/api/devices/claim", "POST", (String) null, this.token);
    }
}
