package app.comm;

import java.util.Iterator;

import app.punch.ApiClient;
import app.punch.ServerClock;
import callbacks.Completion;
import coroutines.ContinuationTask;

/** Saved state of a suspended DeviceSync.syncDevices call. */
public final class DeviceSyncContinuation extends ContinuationTask {

    public DeviceSync service;

    public ZkPrefsStore store;

    public ServerClock deviceInfo;

    public ApiClient resultRef;

    public Iterator iterator;

    public boolean finished;

    public Object value;

    public int labelState;

    /**
     * The DeviceSync instance passed back as the first argument when the call resumes.
     */
    public final DeviceSync owner;

    public DeviceSyncContinuation(final DeviceSync owner, final Completion completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object arg) {
        // The resumed value is stored before re-entering, so syncDevices can read it from this
        // object.
        this.value = arg;
        // mark the call as resumed so it continues from the saved state
        this.labelState |= 0x80000000;
        return DeviceSync.syncDevices(owner, null, null, null, null, false, this);
    }
}
