package compat;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import g.i_2;

/**
 * g.i_2 (AlertDialog.Builder) under the names the admin panel calls; show() hands the neutral
 * button in params to it and gives back a PanelDialog.
 */
public final class AlertBuilder {
    public final i_2 builder;
    public final DialogParams params = new DialogParams();

    public AlertBuilder(Context context) {
        builder = new i_2(context);
    }

    public AlertBuilder title(CharSequence title) {
        builder.g(title);
        return this;
    }

    public AlertBuilder message(CharSequence message) {
        builder.d(message);
        return this;
    }

    public AlertBuilder view(View view) {
        builder.h(view);
        return this;
    }

    public AlertBuilder positive(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.f(text, listener);
        return this;
    }

    public AlertBuilder negative(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.e(text, listener);
        return this;
    }

    public PanelDialog show() {
        builder.b.k = params.neutralText;
        builder.b.l = params.neutralListener;
        return new PanelDialog(builder.i().dialog);
    }
}
