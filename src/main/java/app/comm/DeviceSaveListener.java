/*
 * Handles Save in the local-device edit dialog by rewriting the whole local-device list held by
 * ZkPrefsStore. It validates the IP, drops the entry being edited and appends a fresh JSON object
 * built from the form. It then saves the list, reloads the panel without the flag used for a full
 * refresh, and fires the panel's onChanged callback.
 */
package app.comm;

import android.content.DialogInterface;
import android.widget.EditText;

import kiosk.admin.DeviceSyncPanel;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;

public final class DeviceSaveListener implements DialogInterface.OnClickListener {

    public final EditText ipField;
    public final DeviceSyncPanel panel;
    public final EditText nameField;
    public final EditText portField;
    public final EditText keyField;
    /**
     * Null when a new device is being added. Otherwise it is the device being edited, whose old ip
     * and port identify the entry to replace.
     */
    public final ZkTarget target;

    public DeviceSaveListener(EditText ipField, DeviceSyncPanel panel, EditText nameField, EditText portField, EditText keyField, ZkTarget target) {
        this.ipField = ipField;
        this.panel = panel;
        this.nameField = nameField;
        this.portField = portField;
        this.keyField = keyField;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            String ip = StringsKt.trim(ipField.getText().toString()).toString();
            if (!DeviceSyncPanel.isValidHost(ip)) {
                // Nothing is saved on an invalid host.
                panel.showToast("IP ไม่ถูกต้อง");
                return;
            }
            ZkPrefsStore settings = panel.prefs;
            JSONArray devices = settings.getLocalDevices();
            // Keep every device except the one being edited (matched by its old ip and port).
            JSONArray kept = new JSONArray();
            int length = devices.length();
            for (int index = 0; index < length; index++) {
                // Entries that are not JSON objects come back null and are dropped from the
                // rewritten list.
                JSONObject object = devices.optJSONObject(index);
                if (object != null
                        && (target == null || !object.optString("ip").equals(target.ip) || object.optInt("port") != target.port)) {
                    kept.put(object);
                }
            }
            JSONObject device = new JSONObject()
                    .put("name", StringsKt.trim(nameField.getText().toString()).toString())
                    .put("ip", ip);
            Integer port = StringsKt.toIntOrNull(portField.getText().toString());
            // Empty or non-numeric input, such as "" or "abc", falls back to port 4370.
            device.put("port", port != null ? port.intValue() : 4370);
            Long key = StringsKt.toLongOrNull(keyField.getText().toString());
            // A comm key that does not parse as a long is stored as 0.
            device.put("comm_key", key != null ? key.longValue() : 0L);
            if (target != null && target.sn != null) {
                // The edited device keeps its serial number, so overrides saved under that sn
                // still apply to it.
                device.put("sn", target.sn);
            }
            // The new or edited entry is always appended, so an edited device moves to the end of
            // the list.
            kept.put(device);
            settings.saveLocalDevices(kept);
            panel.reload(false);
            panel.onChanged.invoke();
        } catch (Throwable thrown) {
            // Rethrows any failure, including a checked JSONException from put, without wrapping
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions such as JSONException without wrapping them. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
