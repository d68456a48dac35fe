package app.comm;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.Completion;
import coroutines.ContinuationTask;

/** Saved state of a suspended DeviceSync.checkClockSkew call. */
public final class ConfigContinuation extends ContinuationTask {

    public ZkPrefsStore store;

    public ZkTarget target;

    public JSONObject config;

    public int index;

    public Object value;

    public int state;

    /**
     * The instance whose checkClockSkew call this object resumes.
     */
    public final DeviceSync owner;

    public ConfigContinuation(final DeviceSync owner, final Completion completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object arg) throws JSONException {
        // The resumed value is stored before re-entering, so checkClockSkew can read it from this
        // object.
        this.value = arg;
        // mark the call as resumed so it continues from the saved state
        this.state |= 0x80000000;
        // Re-enters with this object as the last argument. The other four arguments are passed as
        // null.
        return owner.checkClockSkew(
                null,
                null,
                null,
                null,
                this
        );
    }
}
