package app.punch;

import android.view.View;

import java.text.SimpleDateFormat;

import app.screen.KioskScreen;

/**
 * One listener for several click kinds. Mode 1 adds haptic feedback before the action. Mode 0 and
 * every other mode just run it.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int mode;
    public final g3.a_2 action;

    public ClickActionListener( g3.a_2 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        g3.a_2 action = this.action;
        switch (mode) {
            case 0:
                j1.h_2.o(action, "$onClick");
                action.a();
                return;

            case 1:
                j1.h_2.o(action, "$onClick");
                view.performHapticFeedback(1);
                action.a();
                return;

            default:
                SimpleDateFormat simpleDateFormat = KioskScreen.isoFormat;
                j1.h_2.o(action, "$click");
                action.a();
                return;
        }
    }
}
