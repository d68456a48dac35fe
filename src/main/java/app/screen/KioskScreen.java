/*
 * Drives the kiosk's main punch screen: it owns the PIN-entry, clock and status views and layers
 * modal overlays on a root FrameLayout. A punch goes through submitPunch, which covers the screen
 * with a non-dismissable loading overlay and launches ShiftPunchLoader. The outcome is shown by
 * showPunchResult, which builds a result card and starts an IdleCountdown coroutine. The overlay
 * and submitJob fields are shared state: showOverlay always calls dismissOverlay first, which
 * removes the current overlay and cancels submitJob, so only one overlay and one countdown exist
 * at a time. refreshStatus and refreshPinView redraw the persistent views from preferences, the
 * queue, the rejection store and the PIN buffer.
 */
package app.screen;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvitro.kiosk.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import actions.SettingsMenuAction;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.Job;
import app.punch.ApiClient;
import app.punch.AppConfig;
import app.punch.ButtonStyles;
import app.punch.ClickActionListener;
import app.punch.ClockReading;
import app.punch.PunchHistory;
import app.punch.PunchQueue;
import app.punch.PunchRejection;
import app.punch.PunchRejectionStore;
import app.punch.ServerClock;
import app.punch.Theme;
import model.StatusLabel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import widgets.Widgets;
import androidx.lifecycle.LifecycleOwnerKt;

/**
 * The constructor does not assign the view fields (root, pinDots, queueLine and the rest), so
 * other code must set them before the methods that use them run.
 */
public final class KioskScreen {
    public final AppCompatActivity activity;
    public final AppConfig config;
    public final ServerClock clock;
    public final ApiClient api;
    public final PunchQueue queue;
    public final PunchHistory history;
    public final PunchRejectionStore rejections;
    public final Function0 settingsMenu;
    public final Function0 onScanBadge;
    public final View scannerChip;
    public FrameLayout root;
    public FrameLayout overlay;
    public TextView connectionPill;
    public TextView clockNote;
    public TextView clockLabel;
    public TextView clockDate;
    public TextView storeLine;
    public TextView queueLine;
    public TextView mobileQrCaption;
    public TextView qrScanButton;
    public TextView rejectBadge;
    public TextView pinDots;
    public TextView pinHint;
    public LinearLayout mobileQrCard;
    public ImageView mobileQrImage;
    public boolean mobileQrRequested;
    /**
     * Holds the digits typed so far; its length drives the dot and hint text in refreshPinView,
     * and resetPin replaces it rather than clearing it.
     */
    public StringBuilder pinBuffer;
    /**
     * Set to true as a punch submission starts; nothing in this class sets it back to false.
     */
    public boolean submitting;
    /**
     * Job for the result card's countdown; dismissOverlay cancels it, so any new overlay stops a
     * running countdown.
     */
    public Job submitJob;

    /**
     * Shared formatters set up in the static block; all but isoFormat are pinned to the
     * Asia/Bangkok zone.
     */
    public static final SimpleDateFormat isoFormat;
    public static final SimpleDateFormat timeFormat;
    public static final SimpleDateFormat thaiDateFormat;
    public static final SimpleDateFormat yearFormat;
    /**
     * Reset to 0 by refreshStatus whenever the mobile-punch policy is off.
     */
    public long mobileCheckTime;

    public KioskScreen(AppCompatActivity activity, AppConfig config, ServerClock clock, ApiClient api, PunchQueue queue, PunchHistory history, PunchRejectionStore rejections, SettingsMenuAction settingsMenu, Function0 onScanBadge, TextView scannerChip) {
        this.activity = activity;
        this.config = config;
        this.clock = clock;
        this.api = api;
        this.queue = queue;
        this.history = history;
        this.rejections = rejections;
        this.settingsMenu = settingsMenu;
        this.onScanBadge = onScanBadge;
        this.scannerChip = scannerChip;
        this.pinBuffer = new StringBuilder();
    }

    /**
     * Builds the punch result card and shows it as a dismissable overlay. The accent colour is
     * danger for a rejection, success when sent, otherwise warning, so a rejection wins even if
     * sent is true. The status lines below the time depend on the outcome: rejection text,
     * offline-queue details, worked time, the older pending count and clock-sync or approval
     * warnings.
     */
    public static final void showPunchResult(KioskScreen screen, String name, String punchType, long timeMillis, ClockReading clockReading, boolean sent, int pendingCount, PunchRejection rejection, Integer workedMinutes, String queueNote, boolean needsApproval) {
        int accentColor;
        String title;
        int countdown;
        if (rejection != null) {
            accentColor = Theme.danger;
        } else if (sent) {
            accentColor = Theme.success;
        } else {
            accentColor = Theme.warning;
        }
        AppCompatActivity appActivity = screen.activity;
        LinearLayout linearLayout = new LinearLayout(appActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setPadding(Widgets.dp(appActivity, 30), Widgets.dp(appActivity, 24), Widgets.dp(appActivity, 30), Widgets.dp(appActivity, 24));
        linearLayout.setBackground(Widgets.roundedBackground(appActivity, Theme.surface, 20.0f, accentColor));
        if (rejection != null) {
            title = "ตอกบัตรไม่สำเร็จ";
        } else if (punchType != null) {
            // statusLabel is only reached with a non-null type; for example "in" becomes the
            // check-in label followed by "แล้ว".
            title = statusLabel(punchType).concat("แล้ว");
        } else {
            title = "บันทึกการตอกบัตรแล้ว";
        }
        ImageView iconView = Widgets.iconView(appActivity, rejection != null ? R.drawable.ic_alert : R.drawable.ic_check, accentColor, 64);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Widgets.dp(appActivity, 64), Widgets.dp(appActivity, 64));
        layoutParams.bottomMargin = Widgets.dp(appActivity, 6);
        linearLayout.addView(iconView, layoutParams);
        TextView titleView = Widgets.label(appActivity, title, 34.0f, accentColor, true);
        titleView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleView);
        if (name != null) {
            TextView labelTextView = Widgets.label(appActivity, name, 24.0f, Theme.textPrimary, true);
            labelTextView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams2.topMargin = Widgets.dp(appActivity, 6);
            linearLayout.addView(labelTextView, layoutParams2);
        }
        // timeFormat renders the punch time in Bangkok time as HH:mm:ss, whatever the device zone.
        String formattedTimeStr = timeFormat.format(new Date(timeMillis));
        TextView inOutLabel = Widgets.label(appActivity, formattedTimeStr, 40.0f, Theme.textPrimary, true);
        inOutLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParamsInOut = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsInOut.topMargin = Widgets.dp(appActivity, 4);
        linearLayout.addView(inOutLabel, layoutParamsInOut);
        ArrayList<StatusLabel> statusLabels = new ArrayList<>();
        if (rejection != null) {
            statusLabels.add(new StatusLabel(rejection.displayMessage(), Theme.danger));
            statusLabels.add(new StatusLabel("แจ้งหัวหน้าให้คีย์เวลาให้ในระบบหลังร้าน", Theme.textPrimary));
        } else if (!sent) {
            statusLabels.add(new StatusLabel("บันทึกไว้ในเครื่องแล้ว ระบบจะส่งให้อัตโนมัติเมื่อเน็ตกลับมา", Theme.warning));
            StringBuilder sb = new StringBuilder("ยังไม่ส่ง ");
            sb.append(pendingCount);
            sb.append(" รายการ");
            // Appends the queue note after a middle dot when present; for example pendingCount 3
            // with note "x" gives "ยังไม่ส่ง 3 รายการ · x", and with no note the line ends at
            // "รายการ".
            String note = queueNote != null ? " · ".concat(queueNote) : null;
            if (note == null) {
                note = "";
            }
            sb.append(note);
            statusLabels.add(new StatusLabel(sb.toString(), Theme.textMuted));
            // A queued punch with no name gets an extra line saying the name and in/out will be
            // confirmed once the send succeeds.
            if (name == null) {
                statusLabels.add(new StatusLabel("ระบบจะยืนยันชื่อและเข้า/ออกให้ตอนส่งสำเร็จ", Theme.textMuted));
            }
        }
        if (workedMinutes != null) {
            statusLabels.add(new StatusLabel("วันนี้ทำงานไปแล้ว " + formatDuration(workedMinutes) + " (นับจากเครื่องนี้)", Theme.textPrimary));
        }
        // After a successful send, pendingCount counts older entries still waiting, so it is
        // reported as a separate backlog line.
        if (sent && pendingCount > 0) {
            statusLabels.add(new StatusLabel("ยังมีรายการเก่าอีก " + pendingCount + " รายการรอส่ง", Theme.textMuted));
        }
        // The approval warning is added when the clock anchor is lost or the server asks for
        // approval. The sync warning with its reason label comes first and appears only when the
        // anchor is lost.
        if (clockReading.anchorLost || needsApproval) {
            if (clockReading.anchorLost) {
                statusLabels.add(new StatusLabel("⚠ เครื่องยังไม่ได้ซิงก์เวลากับเซิร์ฟเวอร์ (" + reasonLabel(clockReading.reason) + ")", Theme.warning));
            }
            statusLabels.add(new StatusLabel("เวลานี้ต้องให้หัวหน้ายืนยันก่อน จึงจะนับเป็นชั่วโมงทำงาน", Theme.warning));
        }
        for (StatusLabel label : statusLabels) {
            TextView statusLabelView = Widgets.label(appActivity, label.text, 14.0f, label.color, false);
            statusLabelView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams3.topMargin = Widgets.dp(appActivity, 6);
            linearLayout.addView(statusLabelView, layoutParams3);
        }
        // Left empty here; IdleCountdown receives this view and the screen, presumably to fill in
        // the remaining seconds.
        TextView countdownView = Widgets.label(appActivity, "", 12.0f, Theme.textMuted, false);
        countdownView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParamsCountdown = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsCountdown.topMargin = Widgets.dp(appActivity, 14);
        linearLayout.addView(countdownView, layoutParamsCountdown);
        // The card must be shown before the countdown starts, because showOverlay calls
        // dismissOverlay, which cancels whatever submitJob holds; launching first would cancel the
        // new countdown at once.
        screen.showOverlay(linearLayout, true);
        // Rejections stay on screen longer than ordinary results
        if (rejection != null) {
            countdown = 15;
        } else {
            countdown = 6;
        }
        // The countdown runs in the activity's lifecycle scope, so it stops with the activity, and
        // it is stored in submitJob so that dismissing or replacing the overlay cancels it.
        screen.submitJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(appActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new IdleCountdown(countdown, countdownView, screen));
    }

    /**
     * Maps the three known clock-sync reason codes to Thai text. Any other non-null code is
     * returned unchanged, and null becomes an "unknown cause" label.
     */
    public static String reasonLabel(String reason) {
        String label;
        if (reason != null) {
            switch (reason) {
                case "no_anchor":
                    label = "ยังไม่เคยซิงก์";
                    return label;
                case "rebooted":
                    label = "เพิ่งเปิดเครื่องใหม่";
                    return label;
                case "clock_or_boot_changed":
                    label = "นาฬิกาเครื่องถูกเปลี่ยน";
                    return label;
            }
        }
        if (reason == null) {
            reason = "ไม่ทราบสาเหตุ";
        }
        return reason;
    }

    /**
     * Maps a punch type code to its Thai action label; unrecognised codes fall back to the generic
     * punch label.
     */
    public static String statusLabel(String punchType) {
        switch (punchType) {
            case "in":
                return "เข้างาน";
            case "out":
                return "ออกงาน";
            case "break_start":
                return "เริ่มพักเบรก";
            case "break_end":
                return "กลับจากพัก";
            default:
                return "ตอกบัตร";
        }
    }

    // Filled dots for entered digits, hollow dots for the rest of the 6-digit PIN
    public static String pinDotsText(int length) {
        // Length 2 gives "●●○○○○". A length over 6 clamps the hollow count to 0, so 7 gives seven
        // filled dots.
        return StringsKt.repeat("●", length) + StringsKt.repeat("○", 6 - length < 0 ? 0 : 6 - length);
    }

    /**
     * Integer division splits the total; for example 135 minutes becomes "2 ชม. 15 นาที".
     */
    public static String formatDuration(int minutes) {
        return (minutes / 60) + " ชม. " + (minutes % 60) + " นาที";
    }

    /**
     * An empty PIN shows the entry prompt, 1 to 5 digits show how many remain (length 4 gives "อีก
     * 2 หลัก"), and 6 or more ask the user to press OK.
     */
    public static String pinHintText(int length) {
        if (length == 0) {
            return "ใส่ PIN 6 หลัก แล้วกดปุ่มสีส้ม";
        }
        return length < 6 ? "อีก " + (6 - length) + " หลัก" : "กด ตกลง เพื่อดำเนินการต่อ";
    }


    /**
     * Shows a simple one-button dialog; the button has no listener, so tapping it only closes the
     * dialog.
     */
    public final void showAlert(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton("ตกลง", null);
        alertBuilder.show();
    }

    /**
     * Swaps in a fresh buffer and redraws at once, so the dots and hint return to the empty state.
     */
    public final void resetPin() {
        this.pinBuffer = new StringBuilder();
        refreshPinView();
    }

    /**
     * Builds a clickable bordered label with a minimum height of 48 Widgets.dp units, and routes
     * its clicks through ClickActionListener with the given action.
     */
    public final TextView createButton(String text, int color, Function0 action) {
        AppCompatActivity appActivity = this.activity;
        TextView textView = Widgets.label(appActivity, text, 14.0f, color, true);
        textView.setClickable(true);
        textView.setGravity(Gravity.CENTER);
        textView.setMinHeight(Widgets.dp(appActivity, 48));
        textView.setPadding(Widgets.dp(appActivity, 14), Widgets.dp(appActivity, 10), Widgets.dp(appActivity, 14), Widgets.dp(appActivity, 10));
        textView.setBackground(ButtonStyles.createBackground(appActivity, Theme.surface, Theme.buttonBorder));
        textView.setOnClickListener(new ClickActionListener(action, 2));
        return textView;
    }

    /**
     * Safe to call with nothing shown: both the job and the overlay are null-checked, and both
     * fields are cleared afterwards so a later call does nothing.
     */
    public final void dismissOverlay() {
        Job job = this.submitJob;
        if (job != null) {
            job.cancel(null);
        }
        this.submitJob = null;
        FrameLayout frameLayout = this.overlay;
        if (frameLayout != null) {
            this.root.removeView(frameLayout);
        }
        this.overlay = null;
    }

    /**
     * Resets the hint colour to muted on every redraw, which undoes any colour other code set on
     * the hint.
     */
    public final void refreshPinView() {
        this.pinHint.setTextColor(Theme.textMuted);
        this.pinDots.setText(pinDotsText(this.pinBuffer.length()));
        this.pinHint.setText(pinHintText(this.pinBuffer.length()));
    }

    /**
     * Redraws the status views from preferences, the punch queue and the rejection store.
     */
    public final void refreshStatus() {
        // Returns early while the status views do not exist yet; queueLine is the only view
        // checked.
        if (this.queueLine == null) {
            return;
        }
        if (this.mobileQrCard != null) {
            // The mobile QR card is shown only when the mobile-punch policy preference is true,
            // and it is hidden when the key is absent.
            boolean enabled = this.config.prefs.getBoolean("policy_mobile_punch_enabled", false);
            this.mobileQrCard.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (!enabled) {
                this.mobileCheckTime = 0L;
            }
        }
        String storeName = this.config.storeName();
        SharedPreferences prefs = this.config.prefs;
        // Falls back to "ร้าน #" plus the stored store_id, which reads 0 when unset, whenever the
        // config has no store name.
        this.storeLine.setText((storeName == null ? "ร้าน #" + prefs.getLong("store_id", 0L) : storeName) + "  ·  " + this.config.deviceName());
        int pending = this.queue.pendingCount();
        // Zero pending shows the all-sent message in success colours. Any backlog, for example 4,
        // shows the pending count and the auto-resend note in warning colours.
        this.queueLine.setText(pending == 0
                ? "ส่งข้อมูลครบแล้ว ไม่มีรายการค้าง"
                : "ยังไม่ส่ง " + pending + " รายการ — เก็บไว้ในเครื่องแล้ว จะส่งเองเมื่อเน็ตกลับมา");
        this.queueLine.setTextColor(pending == 0 ? Theme.success : Theme.warning);
        this.queueLine.setBackground(Widgets.roundedBackground(this.activity, pending == 0 ? Theme.successBackground : Theme.warningBackground, 14.0f, null));
        // The QR scan button follows the QR-punch policy preference, which defaults to hidden.
        this.qrScanButton.setVisibility(prefs.getBoolean("policy_qr_punch_enabled", false) ? View.VISIBLE : View.GONE);
        int rejected = this.rejections.countUnseen();
        // The badge is hidden at zero or fewer unseen rejections; its text is set either way.
        this.rejectBadge.setVisibility(rejected <= 0 ? View.GONE : View.VISIBLE);
        this.rejectBadge.setText("🔴 มีการตอกบัตรถูกปฏิเสธ " + rejected + " รายการ — แตะเพื่อดูและแจ้งหัวหน้า");
    }

    /**
     * Starts an asynchronous punch submission. The loading overlay goes up first, which also
     * cancels any running result countdown. The coroutine gets the punch JSON, display data and
     * client_uuid, and the job is not stored in submitJob.
     */
    public final void submitPunch(JSONObject punch, String name, String punchType, ClockReading clockReading, Integer workedMinutes, String queueNote) {
        // Read from the punch before the coroutine starts and passed to ShiftPunchLoader together
        // with the JSON.
        String clientUuid = punch.optString("client_uuid");
        this.submitting = true;
        showLoading("กำลังบันทึก…");
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShiftPunchLoader(this, punch, name, punchType, clockReading, workedMinutes, queueNote, clientUuid));
    }

    public final void showLoading(String message) {
        AppCompatActivity appActivity = this.activity;
        LinearLayout linearLayout = new LinearLayout(appActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(Widgets.dp(appActivity, 40), Widgets.dp(appActivity, 30), Widgets.dp(appActivity, 40), Widgets.dp(appActivity, 30));
        linearLayout.setBackground(Widgets.roundedBackground(appActivity, Theme.surface, 18.0f, Theme.border));
        linearLayout.addView(new ProgressBar(appActivity));
        TextView messageView = Widgets.label(appActivity, message, 16.0f, Theme.textPrimary, false);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Widgets.dp(appActivity, 12);
        linearLayout.addView(messageView, layoutParams);
        // Not dismissable, so tapping the scrim cannot hide the spinner while a save is in
        // progress.
        showOverlay(linearLayout, false);
    }

    /**
     * Replaces any current overlay with a full-screen scrim holding the content in a scroll view.
     * Only dismissable overlays get the ClickHandler on the scrim.
     */
    public final void showOverlay(LinearLayout content, boolean dismissable) {
        dismissOverlay();
        AppCompatActivity appActivity = this.activity;
        FrameLayout frameLayout = new FrameLayout(appActivity);
        frameLayout.setBackgroundColor(Theme.scrim);
        // Making the scrim clickable makes it consume touches, so the screen underneath cannot be
        // used while an overlay is up.
        frameLayout.setClickable(true);
        if (dismissable) {
            frameLayout.setOnClickListener(new ClickHandler(1, this));
        }
        ScrollView scrollView = new ScrollView(appActivity);
        scrollView.setFillViewport(false);
        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The card width is the smaller of 720 units and the screen width minus 48 units, so on
        // narrow screens it shrinks to keep the 24-unit side margins.
        int maxWidth = Widgets.dp(appActivity, 720);
        int available = appActivity.getResources().getDisplayMetrics().widthPixels - Widgets.dp(appActivity, 48);
        int width = Math.min(maxWidth, available);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layoutParams.setMarginStart(Widgets.dp(appActivity, 24));
        layoutParams.setMarginEnd(Widgets.dp(appActivity, 24));
        layoutParams.topMargin = Widgets.dp(appActivity, 12);
        layoutParams.bottomMargin = Widgets.dp(appActivity, 12);
        frameLayout.addView(scrollView, layoutParams);
        this.overlay = frameLayout;
        // Added last to the FrameLayout root, so it is drawn above every earlier child.
        this.root.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Lists stored rejections in a dialog, showing at most 30 entries.
     */
    public final void showRejections() {
        List<PunchRejection> rejectionList = this.rejections.loadEntries();
        // The 30-entry cap comes from take, because a limit of -1 means joinToString never
        // truncates or appends "...".
        String body = rejectionList.isEmpty() ? "ยังไม่มีการตอกบัตรที่ถูกปฏิเสธ" : CollectionsKt.joinToString(CollectionsKt.take(rejectionList, 30), "\n\n", "", "", -1, "...", RejectionLineFormatter.INSTANCE);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
        // The title counts every stored rejection, even when only the first 30 are listed.
        alertBuilder.setTitle("การตอกบัตรที่ถูกปฏิเสธ (" + rejectionList.size() + ")");
        alertBuilder.setMessage(body + "\n\nรายการเหล่านี้ถูกส่งไปแล้วแต่เซิร์ฟเวอร์ไม่รับ จึงยังไม่มีในระบบ\nต้องให้หัวหน้าคีย์เวลาให้ในระบบหลังร้าน — กด “รับทราบ” เพื่อดับป้ายเตือน\n(รายการยังอยู่ในเครื่องให้เปิดดูย้อนหลังได้)");
        alertBuilder.setPositiveButton("ปิด", null);
        // The acknowledge button, wired to ClickAction, is offered only while unseen rejections
        // remain.
        if (this.rejections.countUnseen() > 0) {
            alertBuilder.setNegativeButton("รับทราบ", new ClickAction(1, this));
        }
        alertBuilder.show();
    }

    static {
        // Locale.US keeps digits and field names ASCII in the numeric formats.
        Locale locale = Locale.US;
        // No zone is set here, so this formatter uses the default zone, and the XXX pattern writes
        // that zone's offset, such as +07:00.
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", locale);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        timeFormat = simpleDateFormat;
        // The Thai locale gives Thai weekday and month names for the date line.
        SimpleDateFormat formatTh = new SimpleDateFormat("EEEEที่ d MMMM", new Locale("th", "TH"));
        formatTh.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        thaiDateFormat = formatTh;
        SimpleDateFormat formatTh2 = new SimpleDateFormat("yyyy", locale);
        formatTh2.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        yearFormat = formatTh2;
    }
}
