package g;

import android.content.DialogInterface;

/** The dialog settings i_2 applies when it shows: k/l the neutral button, m cancelable. */
public final class e_2 {
    public CharSequence k;
    public DialogInterface.OnClickListener l;
    public boolean m = true;
}
