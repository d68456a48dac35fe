package app.screen;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import kotlin.ResultKt;

/** The QR drawing step: a suspend block giving the bitmap of key, port pixels square, or null. */
public final class PingTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final String key;
    public final int port;

    public PingTask(String key, int port, Continuation completion) {
        super(2, completion);
        this.key = key;
        this.port = port;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        PingTask task = new PingTask(this.key, this.port, completion);
        task.scope = value;
        return task;
    }

    @Override
    public final Object invoke(Object input, Object completion) {
        return ((PingTask) create(input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object pingResult;
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        String key = this.key;
        int port = this.port;
        // Any Throwable from the ping, Errors included, is caught here and never escapes this
        // coroutine step.
        try {
            pingResult = new BarcodeEncoder().encodeBitmap(key, BarcodeFormat.QR_CODE, port, port);
        } catch (Throwable error) {
            pingResult = ResultKt.createFailure(error);
        }
        // A failed attempt yields null instead of the failure wrapper
        return pingResult instanceof Result.Failure ? null : pingResult;
    }
}
