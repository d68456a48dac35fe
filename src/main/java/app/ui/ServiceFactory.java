/*
 * Builds the activity's services on demand, with kind choosing what invoke returns. Kinds 0 to 5
 * construct ApiClient, ServerClock, AppConfig, PunchHistory, PunchQueue and PunchRejectionStore,
 * and any other kind launches the badge scanner and returns Unit. Several kinds depend on others:
 * ApiClient needs the activity's config and clock, and PunchQueue needs config, clock, API client
 * and rejection store. Each of those is obtained through the activity's accessors rather than
 * built here.
 */
package app.ui;

import app.punch.ApiClient;
import app.punch.AppConfig;
import app.punch.PunchHistory;
import app.punch.PunchQueue;
import app.punch.PunchRejectionStore;
import app.punch.ServerClock;

import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Kind selects what invoke() builds; each call creates a new instance.
 */
public final class ServiceFactory extends Lambda<Object> implements Function0<Object> {
    public final int kind;
    public final com.dorvitro.MainActivity activity;

    public ServiceFactory(com.dorvitro.MainActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                AppConfig config = activity.config();
                ServerClock clock = activity.clock();
                // The client gets the same config and clock instances that the activity's
                // accessors return.
                return new ApiClient(config, clock);
            }
            case 1: {
                // The clock is built from the config's preferences, so it depends on kind 2's
                // object existing first.
                return new ServerClock(activity.config().prefs);
            }
            case 2: {
                return new AppConfig(activity);
            }
            case 3: {
                return new PunchHistory(activity.config());
            }
            case 4: {
                AppConfig config = activity.config();
                ServerClock clock = activity.clock();
                ApiClient api = activity.api();
                // Calling getValue on the lazy holder initializes the rejection store if it has
                // not been created yet.
                PunchRejectionStore store = (PunchRejectionStore) activity.getRejectedStoreLazy().getValue();
                return new PunchQueue(config, clock, api, store);
            }
            case 5: {
                return new PunchRejectionStore(activity.config());
            }
            default: {
                // Opens the scanner for employee QR badges.
                ActivityResultLauncher<ScanOptions> scanLauncher = this.activity.badgeScanLauncher;
                ScanOptions options = new ScanOptions();
                options.addExtra("PROMPT_MESSAGE",
                        "\u0e2a\u0e48\u0e07\u0e1a\u0e31\u0e15\u0e23\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19\u0e43\u0e2b\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e01\u0e23\u0e2d\u0e1a");
                // Only QR codes are accepted, so other barcode formats are not reported.
                options.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
                // Beeping is enabled, and the orientation is left unlocked so the device can be
                // rotated while scanning.
                options.addExtra("BEEP_ENABLED", Boolean.TRUE);
                options.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                // The result is delivered to whichever callback was registered with
                // badgeScanLauncher, not returned from this call.
                scanLauncher.launch(options);
                return Unit.INSTANCE;
            }
        }
    }
}
