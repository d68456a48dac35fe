/*
 * A zero-argument function object bound to one ZkTarget and the panel that lists it. The
 * constructor used decides the mode: (target, panel) gives mode 0 and (panel, target) gives mode
 * 1. Mode 0 opens a settings dialog whose Save button hands the entered values to
 * DeviceUpdateListener. Mode 1 shows a blocking progress dialog and launches ConnectionTestJob in
 * the activity's lifecycle scope.
 */
package app.comm;

import android.widget.EditText;

import app.ui.ActionClickListener;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kiosk.admin.DeviceSyncPanel;
import model.IpFormFields;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlin.text.StringsKt;
import androidx.lifecycle.LifecycleOwnerKt;

/** Mode 0 edits the device's settings, mode 1 tests the connection to it. */
public final class DeviceOpenAction extends Lambda implements Function0 {

    public final int mode;
    public final DeviceSyncPanel panel;
    public final ZkTarget target;

    /**
     * Argument order matters: target first selects mode 0 (edit). The other constructor, with
     * panel first, selects mode 1 (connection test).
     */
    public DeviceOpenAction(ZkTarget target, DeviceSyncPanel panel) {
        super(0);
        this.mode = 0;
        this.target = target;
        this.panel = panel;
    }

    @Override
    public final Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        switch (mode) {
            case 0:
                // Devices of kind "local" go to the panel's full edit dialog. Any other kind gets
                // the per-kiosk override dialog below.
                if (Intrinsics.areEqual(target.kind, "local")) {
                    DeviceSyncPanel.showEditDialog(panel, target);
                } else {
                    String sn = target.sn;
                    // The override is stored under the serial number, so a non-local target
                    // without an sn opens no dialog at all.
                    if (sn != null) {
                        // The form is pre-filled with the target's current ip, port and comm key,
                        // and the three EditTexts are pulled out so the Save listener can read
                        // them later.
                        IpFormFields fields = panel.buildFormFields(target.ip, target.port, target.commKey);
                        EditText ipField = fields.ipField;
                        EditText portField = fields.portField;
                        EditText keyField = fields.keyField;
                        AlertDialog.Builder builder = new AlertDialog.Builder(panel.activity);
                        builder.setTitle("แก้ค่าเครื่อง " + target.name);
                        builder.setView(panel.wrapInLayout(panel.caption("ค่าที่แก้ที่นี่ใช้เฉพาะตู้นี้ และทับค่าจากหลังร้าน"),
                                panel.caption("IP"), ipField, panel.caption("พอร์ต"), portField,
                                panel.caption("รหัสสื่อสาร (Comm Key) · 0 = ไม่ตั้ง"),
                                keyField));
                        // Save validates and stores ip, port and comm key as an override for this
                        // sn, then reloads the panel.
                        builder.setPositiveButton("บันทึก", new DeviceUpdateListener(ipField, panel, sn, portField, keyField));
                        // ActionClickListener mode 4 is given the same sn; the button label ties
                        // it to reverting to the shop's values.
                        ActionClickListener useShopValues = new ActionClickListener(panel, 4, sn);
                        builder.setNeutralButton("ใช้ค่าจากหลังร้าน", useShopValues);
                        builder.setNegativeButton("ยกเลิก", null);
                        builder.show();
                    }
                }
                return;
            default:
                String ip = target.ip;
                // A null or whitespace-only IP skips the test and shows a toast instead. For
                // example, "  " counts as blank.
                if (ip != null && !StringsKt.isBlank(ip)) {
                    AppCompatActivity activity = panel.activity;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("กำลังต่อ " + target.ip + ":" + target.port + " …");
                    builder.setCancelable(false);
                    // Kept so ConnectionTestJob can close the blocking dialog when the test ends.
                    AlertDialog dialog = builder.show();
                    // Runs the connection test in the activity's scope.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectionTestJob(dialog, target, panel));
                } else {
                    panel.showToast("ใส่ IP ของเครื่องก่อน (กด “แก้ IP / รหัส”)");
                }
                return;
        }
    }

    /**
     * Panel-first argument order selects mode 1, the connection test.
     */
    public DeviceOpenAction(DeviceSyncPanel panel, ZkTarget target) {
        super(0);
        this.mode = 1;
        this.panel = panel;
        this.target = target;
    }
}
