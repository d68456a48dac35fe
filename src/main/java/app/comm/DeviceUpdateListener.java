/*
 * Handles Save in the per-device override dialog. It validates the IP, builds an override object
 * with ip, port and comm_key, and stores it through ZkPrefsStore.saveOverride under the device's
 * serial number. It then reloads the panel and fires the onChanged callback. Unlike
 * DeviceSaveListener, the local-device list is left untouched.
 */
package app.comm;

import android.content.DialogInterface;
import android.widget.EditText;

import kiosk.admin.DeviceSyncPanel;

import org.json.JSONObject;
import kotlin.text.StringsKt;

public final class DeviceUpdateListener implements DialogInterface.OnClickListener {

    public final EditText ipField;
    public final DeviceSyncPanel panel;
    /**
     * The key the override is saved under. DeviceOpenAction only builds this listener when sn is
     * non-null.
     */
    public final String sn;
    public final EditText portField;
    public final EditText keyField;

    public DeviceUpdateListener(EditText ipField, DeviceSyncPanel panel, String sn, EditText portField, EditText keyField) {
        this.ipField = ipField;
        this.panel = panel;
        this.sn = sn;
        this.portField = portField;
        this.keyField = keyField;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            String ip = StringsKt.trim(ipField.getText().toString()).toString();
            if (!DeviceSyncPanel.isValidHost(ip)) {
                // An invalid IP only shows a toast; no override is written and the panel is not
                // reloaded.
                panel.showToast("IP ไม่ถูกต้อง");
            } else {
                ZkPrefsStore settings = panel.prefs;
                JSONObject override = new JSONObject().put("ip", ip);
                Integer port = StringsKt.toIntOrNull(portField.getText().toString());
                // Same fallbacks as the local-device form: port 4370 when the field does not
                // parse, and comm key 0.
                override.put("port", port != null ? port.intValue() : 4370);
                Long key = StringsKt.toLongOrNull(keyField.getText().toString());
                settings.saveOverride(sn, override.put("comm_key", key != null ? key.longValue() : 0L));
                panel.reload(false);
                panel.onChanged.invoke();
            }
        } catch (Throwable thrown) {
            // Lets checked JSON exceptions escape onClick unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions such as JSONException without wrapping them. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
