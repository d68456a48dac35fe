/*
 * Dialog-button handler whose kind picks one of four actions in the activity's menu flow. Kind 0
 * opens an editor for the central URL, prefilled with the current value, and saves through
 * ActionClickListener. Kind 1 asks for confirmation before re-pairing. Kind 2 is the confirm
 * button of that dialog and starts pairing. Any other kind launches UpdatePromptResetTask in the
 * activity's lifecycle scope. Kinds 1 and 2 form a chain: the confirmation dialog registers a new
 * listener of kind 2 on its positive button, so pairing starts only after an explicit second tap.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import widgets.Widgets;
import androidx.lifecycle.LifecycleOwnerKt;

public final class MenuClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final com.dorvitro.MainActivity activity;

    public MenuClickListener(com.dorvitro.MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0: {
                final com.dorvitro.MainActivity activity = this.activity;
                TextView urlField = Widgets.inputField(activity, "https://\u2026", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                // The field starts with the currently configured central URL, so saving without
                // edits keeps it unchanged.
                urlField.setText(activity.config().centralUrl());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Central resolver");
                builder.setMessage("\u0e43\u0e0a\u0e49\u0e40\u0e09\u0e1e\u0e32\u0e30 self-host \u0e2b\u0e23\u0e37\u0e2d\u0e23\u0e30\u0e1a\u0e1a\u0e17\u0e14\u0e2a\u0e2d\u0e1a \u2014 \u0e1b\u0e01\u0e15\u0e34\u0e44\u0e21\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e41\u0e15\u0e30");
                builder.setView(urlField);
                // The save handler receives the same field instance, so it can read the edited
                // text when pressed.
                builder.setPositiveButton("\u0E1A\u0E31\u0E19\u0E17\u0E36\u0E01", new ActionClickListener(activity, 1, urlField));
                // A null listener makes Cancel only dismiss the dialog.
                builder.setNegativeButton("ยกเลิก", null);
                builder.show();
                return;
            }
            case 1: {
                com.dorvitro.MainActivity activity = this.activity;
                // The pending count is read once, when the dialog opens, and is not refreshed
                // while it is showing.
                int pending = activity.queue().pendingCount();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D\u0E23\u0E49\u0E32\u0E19\u0E43\u0E2B\u0E21\u0E48?");
                // With queued punches, the message includes their count as a warning. With none, a
                // shorter message is shown.
                builder.setMessage(pending > 0 ? "\ud83d\udd34 \u0e22\u0e31\u0e07\u0e21\u0e35\u0e01\u0e32\u0e23\u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23 " + pending + " \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e2a\u0e48\u0e07 \u2014 \u0e16\u0e49\u0e32\u0e17\u0e33\u0e15\u0e48\u0e2d \u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e19\u0e35\u0e49\u0e08\u0e30\u0e2b\u0e32\u0e22\u0e16\u0e32\u0e27\u0e23\n\u0e15\u0e48\u0e2d\u0e40\u0e19\u0e47\u0e15\u0e41\u0e25\u0e49\u0e27\u0e23\u0e2d\u0e43\u0e2b\u0e49\u0e04\u0e34\u0e27\u0e27\u0e48\u0e32\u0e07\u0e01\u0e48\u0e2d\u0e19\u0e14\u0e35\u0e01\u0e27\u0e48\u0e32" : "\u0e01\u0e32\u0e23\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e01\u0e31\u0e1a\u0e23\u0e49\u0e32\u0e19\u0e19\u0e35\u0e49\u0e08\u0e30\u0e16\u0e39\u0e01\u0e25\u0e49\u0e32\u0e07");
                // Confirming creates a listener of kind 2, which starts pairing.
                builder.setPositiveButton("\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D\u0E43\u0E2B\u0E21\u0E48", new MenuClickListener(activity, 2));
                builder.setNegativeButton("ยกเลิก", null);
                builder.show();
                return;
            }
            case 2: {
                com.dorvitro.MainActivity activity = this.activity;
                // Pairing starts with a null argument, the same call that kind 1's confirmation
                // leads to.
                activity.startPairing((String) null);
                return;
            }
            default: {
                com.dorvitro.MainActivity activity = this.activity;
                // The task runs in the activity's lifecycle scope and is cancelled if the activity
                // is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdatePromptResetTask(activity));
                return;
            }
        }
    }
}
