/*
 * A dialog button listener whose action is picked by the variant number given at construction,
 * with first and second holding the objects that branch needs. Variant 0 chooses between opening
 * settings and the PIN dialog. Variant 1 saves a central URL typed into a field. Variant 2 hands
 * an APK file to the system installer. Variant 3 removes one stored device matched by IP and port,
 * and any other value clears a per-serial override. The last two reload a DeviceSyncPanel.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.dorvitro.MainActivity;

import java.io.File;

import kiosk.admin.DeviceSyncPanel;

import org.json.JSONArray;
import org.json.JSONObject;

import app.punch.AppConfig;
import app.punch.PunchComponents;

import app.comm.ZkPrefsStore;
import app.comm.ZkTarget;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Any value other than 0 to 3 falls to the override-clearing branch; the constructor does not
     * check that first and second match the variant, so a mismatch only fails as a
     * ClassCastException when the button is clicked.
     */
    public final int variant;
    public final Object first;
    public final Object second;

    /**
     * Arguments come in the order first, variant, second, which differs from the field order.
     */
    public ActionClickListener(Object first, int variant, Object second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int variant = this.variant;
        Object second = this.second;
        Object first = this.first;
        switch (variant) {
            case 0: {
                PunchComponents punchComponents = (PunchComponents) first;
                StatusCard statusCard = (StatusCard) second;
                Intrinsics.checkNotNullParameter(punchComponents, "$deps");
                Intrinsics.checkNotNullParameter(statusCard, "this$0");
                // Button index 0 runs openSettings; any other button opens the PIN dialog.
                if (which == 0) {
                    punchComponents.openSettings.invoke();
                    return;
                } else {
                    statusCard.deviceSync.openWithPin();
                    return;
                }
            }
            case 1: {
                MainActivity activity = (MainActivity) first;
                EditText editText = (EditText) second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(editText, "$field");
                AppConfig settings = activity.config();
                String url = editText.getText().toString();
                // A blank field falls back to the built-in default address rather than storing an
                // empty string.
                if (StringsKt.isBlank(url)) {
                    url = "https://central.example";
                }
                settings.getClass();
                settings.prefs.edit().putString("central_url", StringsKt.trimEnd(StringsKt.trim(url).toString(), '/')).apply();
                return;
            }
            case 2: {
                Context context = (MainActivity) first;
                File file = (File) second;
                Intrinsics.checkNotNullParameter(context, "this$0");
                Intrinsics.checkNotNullParameter(file, "$apk");
                // The APK lies in the external Download folder that the FileProvider shares.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no activity can handle the install intent, the exception is caught and
                // wrapped in a failure value that is then discarded, so the click does nothing
                // visible.
                try {
                    context.startActivity(intent);
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
                return;
            }
            case 3: {
                DeviceSyncPanel deviceSyncPanel = (DeviceSyncPanel) first;
                ZkTarget zkTarget = (ZkTarget) second;
                Intrinsics.checkNotNullParameter(deviceSyncPanel, "this$0");
                ZkPrefsStore zkPrefsStore = deviceSyncPanel.prefs;
                JSONArray localDevices = zkPrefsStore.getLocalDevices();
                // Builds a new list instead of removing in place. A stored entry is dropped only
                // when both its "ip" and its "port" equal the target's, so the same IP on another
                // port is kept. Entries that are not JSON objects are also dropped.
                JSONArray remaining = new JSONArray();
                int length = localDevices.length();
                for (int index = 0; index < length; index++) {
                    JSONObject device = localDevices.optJSONObject(index);
                    if (device != null && (!Intrinsics.areEqual(device.optString("ip"), zkTarget.ip) || device.optInt("port") != zkTarget.port)) {
                        remaining.put(device);
                    }
                }
                // The panel is saved, then reloaded, then onChanged is called, so listeners run
                // after the new list is persisted and shown.
                zkPrefsStore.saveLocalDevices(remaining);
                deviceSyncPanel.reload(false);
                deviceSyncPanel.onChanged.invoke();
                return;
            }
            default: {
                DeviceSyncPanel deviceSyncPanel = (DeviceSyncPanel) first;
                String serial = (String) second;
                Intrinsics.checkNotNullParameter(deviceSyncPanel, "this$0");
                Intrinsics.checkNotNullParameter(serial, "$sn");
                // Stores null as the override for this serial; unlike the removal branch,
                // onChanged is not invoked afterwards.
                deviceSyncPanel.prefs.saveOverride(serial, null);
                deviceSyncPanel.reload(false);
                return;
            }
        }
    }
}
