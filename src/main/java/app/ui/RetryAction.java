package app.ui;

import com.dorvitro.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zero-argument callback that opens the app settings dialog. It is the kiosk's "ticker": the first
 * item of the settings chooser runs it.
 */
public final class RetryAction extends Lambda<Unit> implements Function0<Unit> {
    public final MainActivity activity;

    public RetryAction(MainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        activity.showSettingsDialog();
        return Unit.INSTANCE;
    }
}
