package compat;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** AlertDialog.Builder under the names the admin panel calls; show() hands back a PanelDialog. */
public final class AlertBuilder {
    public final AlertDialog.Builder builder;
    public final DialogParams params = new DialogParams();

    public AlertBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertBuilder title(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public AlertBuilder message(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertBuilder view(View view) {
        builder.setView(view);
        return this;
    }

    public AlertBuilder positive(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public AlertBuilder negative(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public PanelDialog show() {
        if (params.neutralText != null) {
            builder.setNeutralButton(params.neutralText, params.neutralListener);
        }
        return new PanelDialog(builder.show());
    }
}
