/*
 * Runs one device read as a coroutine body. It connects a DeviceClient to the target, reads the
 * serial number, statistics, clock and, where possible, firmware text, builds a multi-line text
 * from them and closes the client. The result is an Outcome wrapping either a Pair of serial
 * number and text or the failure thrown by any step, so errors reach the caller as a value. create
 * and invoke each work on a fresh copy bound to the same target.
 */
package app.comm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import kotlin.coroutines.Continuation;
import kotlin.Result.Failure;
import core.Outcome;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

// Connects to the device, reads serial number, sizes, clock and firmware, builds a summary text, then closes.
public final class ZkReadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Holds the value passed to create; invokeSuspend does not read it.
     */
    public Object result;

    public final ZkTarget target;

    public ZkReadCoroutine(final ZkTarget target, final Continuation completion) {
        super(2, completion);
        this.target = target;
    }

    @Override
    public final Continuation create(final Object value, final Continuation completion) {
        final ZkReadCoroutine copy = new ZkReadCoroutine(this.target, completion);
        copy.result = value;
        return copy;
    }

    @Override
    public final Object invoke(final Object scope, final Object completion) {
        return ((ZkReadCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        // Rethrows when the coroutine is resumed with a failure instead of a value.
        ResultKt.throwOnFailure(value);
        final ZkTarget target = this.target;
        Object outcome;
        try {
            final String ip = target.ip;
            final int port = target.port;
            final long commKey = target.commKey;
            final DeviceClient client = new DeviceClient(ip, port, commKey, null, 24);
            client.connect();

            Pair label;
            try {
                String sn = client.readSerialNumber();
                ZkSizes st = client.getStatistics();
                DeviceTime now = client.getTime();
                Object firmwareResult;
                try {
                    // The firmware request has its own try, so a failure or an unknown reply
                    // leaves firmware null and the rest of the text is still built.
                    ZkPacket r = DeviceClient.request(client, 1100, null, 0, 6);
                    if (r.isKnownCommand()) {
                        Charset charset = StandardCharsets.UTF_8;
                        String text = new String(r.data, charset);
                        // Cuts the reply at the first NUL character, or keeps all of it when there
                        // is none, then trims surrounding whitespace.
                        firmwareResult = StringsKt.trim(StringsKt.substringBefore(text, '\0', text)).toString();
                    } else {
                        firmwareResult = null;
                    }
                } catch (Throwable t) {
                    firmwareResult = ResultKt.createFailure(t);
                }

                String firmware = (String) (firmwareResult instanceof Failure ? null : firmwareResult);
                int users = st.users;
                int records = st.records;
                int recordsCap = st.recordsCap;
                String protocol = client.protocol;
                String transport;
                if (protocol != null) {
                    // Locale.ROOT keeps the upper-casing independent of the device language.
                    transport = protocol.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(transport, "toUpperCase(...)");
                } else {
                    transport = null;
                }

                // When firmware is null, the firmware line and its leading newline are left out
                // entirely.
                String firmwareLine = firmware != null
                        ? "\n\u0e40\u0e1f\u0e34\u0e23\u0e4c\u0e21\u0e41\u0e27\u0e23\u0e4c: ".concat(firmware)
                        : "";
                String text = "SN: " + sn
                        + "\n\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e1a\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07: "
                        + users + "\n\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e01\u0e32\u0e23\u0e2a\u0e41\u0e01\u0e19: "
                        + records + " / " + recordsCap + "\n\u0e40\u0e27\u0e25\u0e32\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07: "
                        + now + "\n\u0e17\u0e32\u0e07: " + transport + firmwareLine;
                label = new Pair(sn, text);
            } catch (Throwable t) {
                // closeFinally closes the client and attaches any close error to t as suppressed,
                // then t is rethrown to the outer catch.
                CloseableKt.closeFinally(client, t);
                throw t;
            }
            CloseableKt.closeFinally(client, null);
            outcome = label;
        } catch (Throwable t) {
            // Any failure from connect through close becomes a failure value instead of
            // propagating.
            outcome = ResultKt.createFailure(t);
        }
        return new Outcome(outcome);
    }
}
