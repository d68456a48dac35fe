/*
 * A zero-argument Kotlin function object that runs one of three DeviceSyncPanel actions, chosen by
 * the mode fixed at construction. invoke only delegates to perform and returns Unit, so callers
 * that expect a Function0 can hold it directly.
 */
package app.comm;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kiosk.admin.DeviceSyncPanel;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import androidx.lifecycle.LifecycleOwnerKt;

/** Mode 0 refreshes the panel, mode 1 reads the scanner and sends its data, other modes add a device. */
public final class ConnectAction extends Lambda implements Function0 {

    public final int mode;
    public final DeviceSyncPanel panel;

    public ConnectAction(DeviceSyncPanel panel, int mode) {
        super(0);
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        switch (this.mode) {
            case 0:
                panel.reload(true);
                return;
            case 1:
                AppCompatActivity activity = panel.activity;
                // The progress dialog is built on the panel's activity because the job below is
                // launched in that same activity's lifecycle scope.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("กำลังอ่านเครื่องสแกนและส่งข้อมูล …");
                builder.setCancelable(false);
                // Non-cancelable, so the user cannot dismiss it from outside while the job runs.
                // It is handed to ForcedSyncJob along with the panel.
                AlertDialog dialog = builder.show();
                // Launched in the activity's lifecycle scope, so the coroutine is cancelled when
                // that activity is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ForcedSyncJob(dialog, panel));
                return;
            default:
                DeviceSyncPanel.showEditDialog(panel, null);
                return;
        }
    }
}
