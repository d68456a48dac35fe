/*
 * Dialog-button handler whose untyped fields mean different things depending on kind. For kind 0,
 * owner is the activity, input the claim token and callback the base URL, and a ClaimDeviceTask is
 * launched with them. For any other kind, owner is a DeviceSyncPanel, input the PIN field and
 * callback the action to run. The typed PIN is hashed and compared with the stored admin hash,
 * running the action on a match and showing a toast otherwise.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.Serializable;

import app.comm.ZkPrefsStore;
import kotlin.jvm.functions.Function0;
import kiosk.admin.DeviceSyncPanel;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import androidx.lifecycle.LifecycleOwnerKt;

public final class PinGateListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object input;
    public final Object owner;
    public final Object callback;

    public PinGateListener(Object owner, Object input, Serializable callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0: {
                com.dorvitro.MainActivity activity = (com.dorvitro.MainActivity) this.owner;
                String token = (String) this.input;
                // In this branch the callback field holds the base URL string, not a function.
                String baseUrl = (String) this.callback;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ClaimDeviceTask(activity, baseUrl, token));
                return;
            }
            default: {
                DeviceSyncPanel panel = (DeviceSyncPanel) this.owner;
                EditText editText = (EditText) this.input;
                Function0 onSuccess = (Function0) this.callback;
                ZkPrefsStore store = panel.prefs;
                String pin = editText.getText().toString();
                // The admin PIN is stored hashed; compare against the hash of the entry.
                if (Intrinsics.areEqual(store.prefs.getString("admin_pin_sha", (String) null), ZkPrefsStore.digestKey(pin))) {
                    // The success action runs synchronously on the dialog click.
                    onSuccess.invoke();
                    return;
                } else {
                    panel.showToast("PIN ไม่ถูกต้อง");
                    return;
                }
            }
        }
    }
}
