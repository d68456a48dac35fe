package compat;

import androidx.appcompat.app.AlertDialog;

/** g.j_2 under the name the admin panel uses. */
public final class PanelDialog extends g.j_2 {
    public PanelDialog(AlertDialog dialog) {
        super(dialog);
    }
}
