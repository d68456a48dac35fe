/*
 * invoke makes a copy through create and runs its body at once. Nothing inside suspends, so the
 * boolean comes straight back from that call. The client is built the same way ReadDeviceTask
 * builds it, and every failure from the ip check through closing collapses into false.
 */
package app.comm;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

// Connects to the device, sets its clock, then closes the connection; yields whether it succeeded.
public final class SetDeviceTimeTask extends SuspendLambda implements Function2<Object, Object, Object> {

    public Object result;

    public final ZkTarget target;

    public final JSONObject config;

    public final DeviceTime time;

    public SetDeviceTimeTask(final ZkTarget target, final JSONObject config, final DeviceTime time,
            final Continuation completion) {
        super(2, completion);
        this.target = target;
        this.config = config;
        this.time = time;
    }

    @Override
    public final Continuation create(final Object value, final Continuation completion) {
        // Every invocation gets its own copy with the same target, config and time.
        final JSONObject config = this.config;
        final DeviceTime time = this.time;
        final SetDeviceTimeTask copy = new SetDeviceTimeTask(this.target, config, time, completion);
        copy.result = value;
        return copy;
    }

    @Override
    public final Object invoke(final Object scope, final Object completion) {
        return ((SetDeviceTimeTask) create(scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        // A coroutine resumed with a failure rethrows here, outside the try, so that case is not
        // turned into false.
        ResultKt.throwOnFailure(value);
        final ZkTarget target = this.target;
        final JSONObject config = this.config;
        final DeviceTime time = this.time;
        Object outcome;
        try {
            final String ip = target.ip;
            // A target without an ip fails here, and the catch below turns that into a false
            // result.
            Intrinsics.checkNotNull(ip);
            final int port = target.port;
            final long commKey = target.commKey;

            // optString returns "" when the key is missing. An empty or blank transport is passed
            // to the client as null.
            final String transport = config.optString("transport");
            final String protocol = StringsKt.isBlank(transport) ? null : transport;
            final DeviceClient client = new DeviceClient(ip, port, commKey, protocol, 8);
            // A failed connect goes straight to the outer catch.
            client.connect();

            try {
                // Inside its own try, so the client is closed whether setTime throws or not.
                client.setTime(time);
            } catch (Throwable t) {
                CloseableKt.closeFinally(client, t);
                // closeFinally adds any close failure to t as suppressed; the rethrow then reaches
                // the outer catch.
                throw t;
            }
            // A failure while closing also yields false, even though setTime succeeded.
            CloseableKt.closeFinally(client, null);
            // Unit stands for success; only a Failure value turns into false below.
            outcome = Unit.INSTANCE;
        } catch (Throwable t) {
            // Catching Throwable means errors, not only exceptions, also end as false.
            outcome = ResultKt.createFailure(t);
        }

        // Only true or false is returned. The cause of any failure is dropped.
        return !(outcome instanceof Failure);
    }
}
