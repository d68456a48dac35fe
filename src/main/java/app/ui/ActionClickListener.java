package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.dorvitro.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import kiosk.admin.DeviceSyncPanel;

import org.json.JSONArray;
import org.json.JSONObject;

import app.punch.AppConfig;
import app.punch.PunchComponents;

import callbacks.BadgeListener;

import app.comm.ZkPrefsStore;
import app.comm.ZkTarget;

import helpers.UiHelpers;

import provider.PathStrategy;

import strings.NumberFormatter;

/**
 * Dialog button handler shared by several dialogs. The variant decides what the first and second
 * values are and how they are cast, so each creator must pass the matching pair.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final Object first;
    public final Object second;

    public ActionClickListener(Object first, int variant, Object second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int variant = this.variant;
        Object second = this.second;
        Map.Entry entry = null;
        Object first = this.first;
        switch (variant) {
            case 0: {
                PunchComponents punchComponents = (PunchComponents) first;
                StatusCard statusCard = (StatusCard) second;
                UiHelpers.checkNotNullParameter(punchComponents, "$deps");
                UiHelpers.checkNotNullParameter(statusCard, "this$0");
                // Button index 0 runs the ticker; any other button opens the PIN dialog.
                if (which == 0) {
                    punchComponents.ticker.tick();
                    return;
                } else {
                    statusCard.deviceSync.showPinDialog();
                    return;
                }
            }
            case 1: {
                MainActivity activity = (MainActivity) first;
                EditText editText = (EditText) second;
                int defaultId = MainActivity.DEFAULT_ID;
                UiHelpers.checkNotNullParameter(activity, "this$0");
                UiHelpers.checkNotNullParameter(editText, "$field");
                AppConfig settings = activity.settings();
                String url = editText.getText().toString();
                if (NumberFormatter.isBlank(url)) {
                    url = "https://central.example";
                }
                settings.getClass();
                settings.prefs.edit().putString("central_url", NumberFormatter.trimEnd(NumberFormatter.trim(url).toString(), '/')).apply();
                return;
            }
            case 2: {
                Context context = (MainActivity) first;
                File file = (File) second;
                int defaultId = MainActivity.DEFAULT_ID;
                UiHelpers.checkNotNullParameter(context, "this$0");
                UiHelpers.checkNotNullParameter(file, "$apk");
                // The content URI is built by hand from the FileProvider's configured roots, so
                // the APK must lie under one of them or this throws.
                PathStrategy pathStrategy = FileProvider.getPathStrategy(context, context.getPackageName() + ".fileprovider");
                String canonicalPath;
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException e) {
                    throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
                }
                // Pick the longest configured root that contains the file
                for (Map.Entry candidate : (Set<Map.Entry>) pathStrategy.roots.entrySet()) {
                    String path = ((File) candidate.getValue()).getPath();
                    if (canonicalPath.startsWith(path)) {
                        if (entry == null || path.length() > ((File) entry.getValue()).getPath().length()) {
                            entry = candidate;
                        }
                    }
                }
                if (entry == null) {
                    throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                }
                String rootPath = ((File) entry.getValue()).getPath();
                // This skips the separator unless the root already ends in "/". For example, root
                // "/data/files" with "/data/files/apk/a.apk" gives "apk/a.apk".
                String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length()) : canonicalPath.substring(rootPath.length() + 1);
                Uri uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(Uri.encode((String) entry.getKey()) + "/" + Uri.encode(relativePath, "/")).build();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // 268435457 is FLAG_ACTIVITY_NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION, which
                // lets the installer read the content URI.
                intent.setFlags(268435457);
                try {
                    context.startActivity(intent);
                } catch (Throwable error) {
                    UiHelpers.createFailure(error);
                }
                return;
            }
            case 3: {
                DeviceSyncPanel deviceSyncPanel = (DeviceSyncPanel) first;
                ZkTarget zkTarget = (ZkTarget) second;
                UiHelpers.checkNotNullParameter(deviceSyncPanel, "this$0");
                ZkPrefsStore zkPrefsStore = (ZkPrefsStore) deviceSyncPanel.prefs;
                JSONArray localDevices = zkPrefsStore.getLocalDevices();
                JSONArray remaining = new JSONArray();
                int length = localDevices.length();
                for (int index = 0; index < length; index++) {
                    JSONObject device = localDevices.optJSONObject(index);
                    // This keeps every device whose ip or port differs from the target. Only an
                    // exact ip and port match is removed, and entries that are not JSON objects
                    // are dropped as well.
                    if (device != null && (!UiHelpers.areEqual(device.optString("ip"), zkTarget.ip) || device.optInt("port") != zkTarget.port)) {
                        remaining.put(device);
                    }
                }
                zkPrefsStore.saveLocalDevices(remaining);
                deviceSyncPanel.reload(false);
                ((BadgeListener) deviceSyncPanel.bounds).invoke();
                return;
            }
            default: {
                DeviceSyncPanel deviceSyncPanel = (DeviceSyncPanel) first;
                String serial = (String) second;
                UiHelpers.checkNotNullParameter(deviceSyncPanel, "this$0");
                UiHelpers.checkNotNullParameter(serial, "$sn");
                ((ZkPrefsStore) deviceSyncPanel.prefs).saveOverride(serial, null);
                deviceSyncPanel.reload(false);
                return;
            }
        }
    }
}
