/*
 * Adapts MainActivity's showSettingsDialog to a Kotlin () -> Unit callback; invoke forwards the
 * call and returns Unit.
 */
package app.ui;

import com.dorvitro.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zero-argument callback that opens the app settings dialog. The first item of the settings
 * chooser runs it.
 */
public final class OpenSettingsAction extends Lambda<Unit> implements Function0<Unit> {
    public final MainActivity activity;

    /**
     * super(0) declares the arity for Kotlin's function interop: no arguments.
     */
    public OpenSettingsAction(MainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        activity.showSettingsDialog();
        return Unit.INSTANCE;
    }
}
