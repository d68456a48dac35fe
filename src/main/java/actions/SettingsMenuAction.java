/*
 * Works as a zero-argument Kotlin function written in Java: invoke opens a chooser dialog on the
 * activity held by the components and returns Unit. Every item click goes to one
 * ActionClickListener built with the same components and status card, so that listener works out
 * which item was picked. The close button has no listener, so it only dismisses the dialog.
 */
package actions;

import androidx.appcompat.app.AlertDialog;

import app.punch.PunchComponents;
import app.ui.ActionClickListener;
import app.ui.StatusCard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The kiosk footer's "settings" action (kind 1, the only kind): a two-item chooser whose clicks
 * ActionClickListener 0 handles. Item 0 runs the components' openSettings, the app settings dialog;
 * item 1 opens the fingerprint-scanner admin panel behind its PIN.
 */
public final class SettingsMenuAction extends Lambda<Unit> implements Function0<Unit> {
    public final StatusCard statusCard;
    public final int kind;
    public final PunchComponents components;

    public SettingsMenuAction(StatusCard statusCard, int kind, PunchComponents components) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.statusCard = statusCard;
        this.kind = kind;
        this.components = components;
    }

    @Override
    public final Unit invoke() {
        // setItems, not buttons: the listener tells the items apart by which == 0.
        new AlertDialog.Builder(components.activity)
                .setTitle("ตั้งค่า")
                .setItems(new String[]{"ตั้งค่าแอปและการเชื่อมต่อร้าน", "เครื่องสแกนนิ้ว (สำหรับผู้ดูแล)"},
                        new ActionClickListener(components, 0, statusCard))
                .setNegativeButton("ปิด", null)
                .show();
        return Unit.INSTANCE;
    }
}
