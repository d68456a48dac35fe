package app.punch;

import app.ui.LauncherCallback;
import app.ui.RetryAction;
import app.ui.ServiceFactory;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the punch screen's collaborators in one place. Null-checked arguments must not be null.
 * ticker and listener are stored without a check and may be null.
 */
public final class PunchComponents {
    public final AppCompatActivity activity;
    public final ApiClient api;
    public final AppConfig config;
    public final GeofenceChecker history;
    public final PunchRejectionStore rejections;
    public final ServerClock clock;
    public final PunchQueue queue;
    public final Function0 ticker;
    public final Function0 listener;

    public PunchComponents(AppCompatActivity activity, AppConfig config, ServerClock clock, ApiClient api, PunchQueue queue, GeofenceChecker history, PunchRejectionStore rejections, RetryAction ticker, ServiceFactory listener, LauncherCallback backupPicker, LauncherCallback restorePicker) {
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
        this.ticker = ticker;
        this.listener = listener;
    }
}
