package g;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * AlertDialog.Builder under the short names its callers use: g title, d message, h view,
 * f positive button, e negative button, i() show. b holds the neutral button and the cancelable
 * flag until i() shows the dialog.
 */
public class i_2 extends AlertDialog.Builder {
    public final e_2 b = new e_2();

    public i_2(Context context) {
        super(context);
    }

    public i_2 g(CharSequence title) {
        setTitle(title);
        return this;
    }

    public i_2 d(CharSequence message) {
        setMessage(message);
        return this;
    }

    public i_2 h(View view) {
        setView(view);
        return this;
    }

    public i_2 f(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public i_2 e(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener);
        return this;
    }

    public j_2 i() {
        if (b.k != null) {
            setNeutralButton(b.k, b.l);
        }
        setCancelable(b.m);
        return new j_2(show());
    }
}
