/*
 * Bundles the activity with the clock, network, queue, history, rejection-log and configuration
 * objects the punch screen needs, so they can be passed around as one object. Every field is
 * assigned once in the constructor and never changes, and the holder does no work of its own.
 */
package app.punch;

import app.ui.LauncherCallback;
import app.ui.OpenSettingsAction;
import app.ui.ServiceFactory;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the punch screen's collaborators in one place. Null-checked arguments must not be null.
 * openSettings and scanBadge are stored without a check and may be null.
 */
public final class PunchComponents {
    public final AppCompatActivity activity;
    public final ApiClient api;
    public final AppConfig config;
    public final PunchHistory history;
    public final PunchRejectionStore rejections;
    public final ServerClock clock;
    public final PunchQueue queue;
    /**
     * Typed as a Kotlin no-argument function, and the constructor stores the OpenSettingsAction
     * argument here, so that type must implement Function0.
     */
    public final Function0 openSettings;
    /**
     * Holds the ServiceFactory argument as a no-argument function in the same way.
     */
    public final Function0 scanBadge;

    public PunchComponents(AppCompatActivity activity, AppConfig config, ServerClock clock, ApiClient api, PunchQueue queue, PunchHistory history, PunchRejectionStore rejections, OpenSettingsAction openSettings, ServiceFactory scanBadge, LauncherCallback backupPicker, LauncherCallback restorePicker) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(clock, "clock");
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(queue, "queue");
        Intrinsics.checkNotNullParameter(history, "history");
        Intrinsics.checkNotNullParameter(rejections, "rejections");
        this.activity = activity;
        this.config = config;
        this.clock = clock;
        this.api = api;
        this.queue = queue;
        this.history = history;
        this.rejections = rejections;
        this.openSettings = openSettings;
        this.scanBadge = scanBadge;
    }
}
