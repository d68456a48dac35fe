package g;

import androidx.appcompat.app.AlertDialog;

/** A shown dialog: i() (or close()) dismisses it. compat.PanelDialog is this same class. */
public class j_2 {
    public final AlertDialog dialog;

    public j_2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void i() {
        dialog.dismiss();
    }

    public void close() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
