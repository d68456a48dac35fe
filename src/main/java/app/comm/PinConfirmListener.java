/*
 * Handles OK in a set-PIN dialog. It checks that the PIN is six digits and that the confirmation
 * field matches, then stores the PIN's digest from ZkPrefsStore.digestKey under "admin_pin_sha".
 * The onDone action runs only after a successful save; either failed check shows a toast and
 * stores nothing.
 */
package app.comm;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;
import kiosk.admin.DeviceSyncPanel;

public final class PinConfirmListener implements DialogInterface.OnClickListener {

    public final EditText pinField;
    public final DeviceSyncPanel panel;
    public final EditText confirmField;
    /**
     * Invoked only after the digest is written.
     */
    public final Function0 onDone;

    public PinConfirmListener(EditText pinField, DeviceSyncPanel panel, EditText confirmField, ConnectAction onDone) {
        this.pinField = pinField;
        this.panel = panel;
        this.confirmField = confirmField;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String pin = pinField.getText().toString();
        // The PIN must be exactly six digits.
        boolean valid = pin.length() == 6;
        // Stops at the first non-digit. Character.isDigit also accepts non-ASCII Unicode digits,
        // not only 0–9.
        for (int index = 0; valid && index < pin.length(); index++) {
            if (!Character.isDigit(pin.charAt(index))) {
                valid = false;
            }
        }
        if (!valid) {
            panel.showToast("PIN ต้องเป็นตัวเลข 6 หลัก");
            return;
        }
        // Compared only after the format check, so a malformed PIN reports the format error even
        // when both fields differ.
        if (!pin.equals(confirmField.getText().toString())) {
            panel.showToast("PIN สองช่องไม่ตรงกัน");
            return;
        }
        ZkPrefsStore settings = panel.prefs;
        // commit writes synchronously, so the new digest is in place before onDone runs.
        settings.prefs.edit().putString("admin_pin_sha", ZkPrefsStore.digestKey(pin)).commit();
        onDone.invoke();
    }
}
