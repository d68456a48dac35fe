package g;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** androidx's AlertDialog.Builder under the name the kiosk screen uses. */
public final class AlertBuilder extends AlertDialog.Builder {
    public AlertBuilder(Context context) {
        super(context);
    }
}
