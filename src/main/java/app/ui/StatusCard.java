/*
 * Builds a one-line, coloured status badge for the fingerprint-scanner devices kept in a
 * ZkPrefsStore. The constructor creates the hidden badge and a DeviceSyncPanel whose change
 * callback is a RefreshAction. That action re-runs refreshStatus, so device edits update the
 * badge. It also creates the KioskScreen, which receives the same badge view. refreshStatus reads
 * the device list and each device's stored status JSON and reduces them to a Summary of
 * visibility, text and level. That level then sets the badge's text colour and background.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kiosk.admin.DeviceSyncPanel;

import org.json.JSONObject;

import actions.SettingsMenuAction;

import app.punch.PunchComponents;
import app.punch.Theme;

import app.screen.KioskScreen;

import androidx.appcompat.app.AppCompatActivity;

import app.comm.DeviceSync;
import app.comm.Summary;
import app.comm.ZkPrefsStore;
import app.comm.ZkTarget;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import widgets.Widgets;

public final class StatusCard {
    public final PunchComponents components;
    public final AppCompatActivity activity;
    public final DeviceSyncPanel deviceSync;
    public final KioskScreen pinScreen;
    /**
     * A separate ZkPrefsStore over the activity; refreshStatus reads device lists and statuses
     * from it.
     */
    public final ZkPrefsStore store;
    public final TextView statusView;

    public StatusCard(final PunchComponents punchComponents) {
        this.components = punchComponents;
        AppCompatActivity activity = punchComponents.activity;
        this.activity = activity;
        this.store = new ZkPrefsStore(activity);
        // The badge starts GONE; refreshStatus makes it visible once at least one device is
        // configured.
        TextView createTextView = Widgets.label(activity, "", 12.5f, Theme.textPrimary, false);
        createTextView.setPadding(Widgets.dp(activity, 10), Widgets.dp(activity, 6), Widgets.dp(activity, 10), Widgets.dp(activity, 6));
        createTextView.setMaxLines(1);
        createTextView.setEllipsize(TextUtils.TruncateAt.END);
        createTextView.setMaxWidth(Widgets.dp(activity, 300));
        createTextView.setMinHeight(Widgets.dp(activity, 48));
        createTextView.setGravity(Gravity.CENTER_VERTICAL);
        // Clickable with a 48dp minimum height, so it serves as a touch target.
        createTextView.setClickable(true);
        createTextView.setVisibility(View.GONE);
        this.statusView = createTextView;
        // The panel's change callback is a RefreshAction, whose invoke calls refreshStatus on this
        // card whatever its variant.
        this.deviceSync = new DeviceSyncPanel(activity, punchComponents.config, punchComponents.clock, punchComponents.api, new RefreshAction(this, 1));
        this.pinScreen = new KioskScreen(punchComponents.activity, punchComponents.config, punchComponents.clock, punchComponents.api, punchComponents.queue, punchComponents.history, punchComponents.rejections, new SettingsMenuAction(this, 1, punchComponents), punchComponents.scanBadge, createTextView);
    }

    public final void refreshStatus() {
        ZkPrefsStore zkPrefsStore = this.store;
        Intrinsics.checkNotNullParameter(zkPrefsStore, "store");
        // With no devices the summary is invisible, so the badge is hidden.
        List devices = DeviceSync.loadDevices(zkPrefsStore);
        int visibility = View.VISIBLE;
        String empty = "";
        Summary summary;
        if (devices.isEmpty()) {
            summary = new Summary(false, "", 0);
        } else {
            ArrayList statuses = new ArrayList<>(devices.size());
            for (ZkTarget zkTarget : (ArrayList<ZkTarget>) devices) {
                // Statuses are looked up by each target's identityKey, keeping the same order as
                // the device list.
                statuses.add(zkPrefsStore.getStatus(zkTarget.identityKey()));
            }
            // Times use a fixed HH:mm pattern in the Asia/Bangkok zone, whatever the device's own
            // zone.
            DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
            ArrayList okStatuses = new ArrayList<>();
            for (Object status : statuses) {
                if (((JSONObject) status).optBoolean("ok")) {
                    okStatuses.add(status);
                }
            }
            // Latest check time among the devices that answered
            Iterator iterator = okStatuses.iterator();
            Long latest;
            if (!iterator.hasNext()) {
                latest = null;
            } else {
                // optLong yields 0 when checked_at is missing; values are epoch milliseconds, so
                // statuses at 1000 and 5000 give latest 5000.
                latest = ((JSONObject) iterator.next()).optLong("checked_at");
                while (iterator.hasNext()) {
                    Long checkedAt = ((JSONObject) iterator.next()).optLong("checked_at");
                    if (latest.compareTo(checkedAt) < 0) {
                        latest = checkedAt;
                    }
                }
            }
            String lastSeen;
            if (latest != null) {
                lastSeen = " · ล่าสุด " + format.format(new Date(latest.longValue()));
                if (lastSeen == null) {
                    lastSeen = "";
                }
            } else {
                lastSeen = "";
            }
            // Only statuses that have "ok" set to false count as failures; a status without "ok"
            // (not yet checked) is not one.
            int failed = 0;
            for (JSONObject status : (ArrayList<JSONObject>) statuses) {
                if (status.has("ok") && !status.optBoolean("ok")) {
                    failed++;
                }
            }
            int pending = 0;
            for (JSONObject status : (ArrayList<JSONObject>) statuses) {
                String pushError = status.optString("push_error");
                Intrinsics.checkNotNullExpressionValue(pushError, "optString(...)");
                // Pending means push_error starts with "device_" (case-sensitive) or server_status
                // is exactly "pending".
                if (StringsKt.startsWith(pushError, "device_", false) || Intrinsics.areEqual(status.optString("server_status"), "pending")) {
                    pending++;
                }
            }
            int queued = 0;
            for (JSONObject status : (ArrayList<JSONObject>) statuses) {
                // Sums each status's queued count, with a missing field counting as 0.
                queued += status.optInt("queued");
            }
            // Checked in priority order: failure (level 2), then pending, queued or connecting
            // (level 1), then online (level 0). The failed/total count appears only with more than
            // one device, so 1 failing of 3 adds " 1/3".
            if (failed > 0) {
                summary = new Summary(true, "เครื่องสแกนนิ้ว: ต่อไม่ได้" + (devices.size() > 1 ? " " + failed + "/" + devices.size() : empty) + lastSeen, 2);
            } else if (pending > 0) {
                summary = new Summary(true, "เครื่องสแกนนิ้ว: รอผู้ดูแลผูกเครื่องที่หลังร้าน", 1);
            } else if (queued > 0) {
                summary = new Summary(true, "เครื่องสแกนนิ้ว: ค้างส่ง " + queued + lastSeen, 1);
            } else {
                // If no status has an "ok" key yet, nothing has been checked, and the badge shows
                // the connecting text at level 1.
                boolean anyChecked = false;
                for (JSONObject status : (ArrayList<JSONObject>) statuses) {
                    if (status.has("ok")) {
                        anyChecked = true;
                        break;
                    }
                }
                if (anyChecked) {
                    summary = new Summary(true, "เครื่องสแกนนิ้ว: ออนไลน์" + lastSeen, 0);
                } else {
                    summary = new Summary(true, "เครื่องสแกนนิ้ว: กำลังเชื่อมต่อ", 1);
                }
            }
        }
        TextView textView = this.statusView;
        if (!summary.visible) {
            visibility = View.GONE;
        }
        textView.setVisibility(visibility);
        textView.setText("● " + summary.text);
        // Level 0 gives muted text; level 1 gives warning; any other level gives danger.
        int level = summary.level;
        int color = Theme.textMuted;
        if (level != 0) {
            if (level != 1) {
                color = Theme.danger;
            } else {
                color = Theme.warning;
            }
        }
        textView.setTextColor(color);
        // The background follows the chosen text colour: muted gets the disabled surface, warning
        // and danger get their matching tinted backgrounds, with a 12 corner radius.
        textView.setBackground(Widgets.roundedBackground(this.activity, color == Theme.textMuted ? Theme.disabledSurface : color == Theme.warning ? Theme.warningBackground : color == Theme.danger ? Theme.dangerBackground : color == Theme.blue || color == Theme.indigo || color == Theme.teal ? Theme.infoBackground : color == Theme.success ? Theme.successBackground : Theme.surfaceAlt, 12.0f, null));
    }
}
