package app.screen;

import support.Pinger;

public final class PingTask extends c3.g_2 implements g3.p_2 {
    public Object scope;
    public final String key;
    public final int port;

    public PingTask(String key, int port, a3.e_2 completion) {
        super(2, completion);
        this.key = key;
        this.port = port;
    }

    @Override
    public final a3.e_2 b(Object value, a3.e_2 completion) {
        PingTask task = new PingTask(this.key, this.port, completion);
        task.scope = value;
        return task;
    }

    @Override
    public final Object d(Object input, Object completion) {
        return ((PingTask) b((o3.v_2) input, (a3.e_2) completion)).i(x2.h_2.a);
    }

    @Override
    public final Object i(Object result) {
        Object pingResult;
        j1.h_2.n0(result);
        o3.v_2 coroutineScope = (o3.v_2) this.scope;
        String key = this.key;
        int port = this.port;
        // Any Throwable from the ping, Errors included, is caught here and never escapes this
        // coroutine step.
        try {
            pingResult = Pinger.ping(key, port, port);
        } catch (Throwable error) {
            pingResult = j1.h_2.u(error);
        }
        // A failed attempt yields null instead of the failure wrapper
        return pingResult instanceof x2.c_2 ? null : pingResult;
    }
}
