package app.comm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.punch.ApiClient;
import callbacks.Completion;
import coroutines.ContinuationTask;

/** Saved state of a suspended DeviceSync.pushAttendanceLogs call. */
public final class QueueSyncContinuation extends ContinuationTask {

    public DeviceSync service;

    public ZkPrefsStore store;

    public ApiClient resultRef;

    public String sn;

    public String ipKey;

    public JSONObject config;

    public JSONArray queue;

    public int index;

    public Object value;

    public int labelState;

    /**
     * The instance whose pushAttendanceLogs call this object resumes.
     */
    public final DeviceSync owner;

    public QueueSyncContinuation(final DeviceSync owner, final Completion completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object arg) throws JSONException {
        // The resumed value is stored before re-entering, so pushAttendanceLogs can read it from
        // this object.
        this.value = arg;
        // mark the call as resumed so it continues from the saved state
        this.labelState |= 0x80000000;
        // Re-enters with only this object. The other five arguments are passed as null.
        return owner.pushAttendanceLogs(
                null,
                null,
                null,
                null,
                null,
                this
        );
    }
}
