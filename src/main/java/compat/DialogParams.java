package compat;

import android.content.DialogInterface;

/** The neutral button AlertBuilder adds when it shows the dialog. */
public final class DialogParams {
    public CharSequence neutralText;
    public DialogInterface.OnClickListener neutralListener;
}
