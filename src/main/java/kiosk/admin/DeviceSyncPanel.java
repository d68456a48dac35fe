/*
 * Builds and shows a scrollable admin dialog with one card per stored scanner device. Each card
 * shows the device's address, last read result, push problems, last push counts, clock skew and
 * clock-set note, and the dialog also holds a time-sync switch and footer buttons. Everything
 * drawn comes from ZkPrefsStore: raw preference keys plus the stored status, override and server
 * config objects. openWithPin either asks for the existing admin PIN or sets up a new one before
 * the panel opens. Button and switch handlers are separate action classes that receive this panel
 * and reach its activity, prefs and helpers through the public fields. The dialog field tracks the
 * panel currently shown, so each redraw can close the previous one.
 */
package kiosk.admin;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.comm.ConnectAction;
import app.comm.DeviceOpenAction;
import app.comm.DeviceSaveListener;
import app.comm.DeviceSync;
import app.comm.DisplayFormatter;
import app.comm.ServerConfigReloadJob;
import app.comm.PinConfirmListener;
import app.comm.TimeSyncToggleListener;
import app.comm.ZkPrefsStore;
import app.comm.ZkTarget;
import app.punch.ApiClient;
import app.punch.AppConfig;
import app.punch.ButtonStyles;
import app.punch.ServerClock;
import app.punch.Theme;
import app.ui.ActionClickListener;
import app.ui.PinGateListener;
import app.ui.RefreshAction;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import format.IndexFormatter;
import model.IpFormFields;
import model.StatusLabel;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlin.text.StringsKt;
import widgets.Widgets;
import androidx.lifecycle.LifecycleOwnerKt;

/**
 * The fingerprint-scanner admin panel: device cards, add/edit/test, sync now and the time-sync
 * switch, behind the admin PIN.
 */
public final class DeviceSyncPanel {
    /**
     * Host activity used as the Context for every view, dialog and toast, and as the lifecycle
     * owner whose scope runs ServerConfigReloadJob.
     */
    public final AppCompatActivity activity;
    public final AppConfig cfg;
    public final ServerClock clock;
    public final ApiClient api;
    /**
     * Stored as Function0, so the RefreshAction passed to the constructor is kept only through
     * that interface.
     */
    public final Function0 onChanged;
    /**
     * Backing store for devices, per-device status, overrides and server config; its inner prefs
     * field is also read directly for the raw keys disabled_reason, time_sync and admin_pin_sha.
     */
    public final ZkPrefsStore prefs;
    /**
     * Panel dialog last shown by reload(false); null until the first draw, and dismissed at the
     * start of every later draw.
     */
    public AlertDialog dialog;

    /** onChanged refreshes the kiosk's scanner chip after a change made here. */
    public DeviceSyncPanel(AppCompatActivity activity, AppConfig cfg, ServerClock clock, ApiClient api, RefreshAction onChanged) {
        super();
        this.activity = activity;
        this.cfg = cfg;
        this.clock = clock;
        this.api = api;
        this.onChanged = onChanged;
        // Each panel builds its own store from the activity instead of sharing one passed in.
        this.prefs = new ZkPrefsStore(activity);
    }

    /**
     * With pullServer true, the panel is first drawn from stored preferences so it appears at
     * once, and then ServerConfigReloadJob is launched in the activity's scope. The inner call always
     * passes false, so it recurses only one level.
     */
    public final void reload(boolean pullServer) {
        if (pullServer) {
            reload(false);
            // The job receives this panel, so it can reach the same prefs and trigger another
            // redraw after the immediate one above has appeared.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ServerConfigReloadJob(this));
            return;
        }
        // Dismissing the previous dialog first makes each redraw replace the panel rather than
        // stack a second copy on top of it.
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AppCompatActivity appActivity = this.activity;
        LinearLayout linearLayout = new LinearLayout(appActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Root column padding: 20dp on both sides and 8dp top and bottom; the same 20dp side inset
        // is used by wrapInLayout so forms line up with the panel.
        int padH = Widgets.dp(appActivity, 20);
        int padTop = Widgets.dp(appActivity, 8);
        linearLayout.setPadding(padH, padTop, padH, Widgets.dp(appActivity, 8));
        // A stored disabled_reason shows a red banner at the top; the two known codes get fixed
        // messages and any other value is shown raw in parentheses, so an unexpected server code
        // is still visible.
        String string = this.prefs.prefs.getString("disabled_reason", null);
        if (string != null) {
            String reasonText;
            if ("feature_not_enabled".equals(string)) {
                reasonText = "ร้านนี้ยังไม่ได้เปิดใช้ Staffly ลงเวลา — เปิดที่หลังร้านก่อน";
            } else if ("not_supported".equals(string)) {
                reasonText = "เซิร์ฟเวอร์ของร้านยังไม่รองรับเครื่องสแกนนิ้ว — อัปเดตระบบหลังร้านก่อน";
            } else {
                reasonText = "เซิร์ฟเวอร์ปฏิเสธ (" + string + ")";
            }
            linearLayout.addView(Widgets.label(appActivity, reasonText, 14.0f, Theme.danger, false));
        }
        Switch timeSyncSwitch = new Switch(appActivity);
        timeSyncSwitch.setText("ซิงค์เวลาเครื่องสแกนกับเซิร์ฟเวอร์");
        timeSyncSwitch.setTextColor(Theme.textPrimary);
        timeSyncSwitch.setTextSize(15.0f);
        // The switch starts from the stored time_sync flag, defaulting to off when the key was
        // never written; TimeSyncToggleListener handles changes.
        timeSyncSwitch.setChecked(this.prefs.prefs.getBoolean("time_sync", false));
        timeSyncSwitch.setOnCheckedChangeListener(new TimeSyncToggleListener(this));
        LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchParams.topMargin = Widgets.dp(appActivity, 4);
        linearLayout.addView(timeSyncSwitch, switchParams);
        linearLayout.addView(Widgets.label(appActivity, "เปิดไว้ = ถ้านาฬิกาเครื่องเพี้ยนเกิน 30 วินาที ตู้จะตั้งให้ตรงเวลาเซิร์ฟเวอร์ (ชั่วโมงละครั้ง) · ปิดไว้ = เซิร์ฟเวอร์แก้เวลาให้ตอนรับข้อมูลและติดธงให้หัวหน้าเห็น", 12.0f, Theme.textSecondary, false));
        // With an empty list only the hint below is added; no cards are drawn, but the pending
        // list and footer still appear, so a device can still be added by IP.
        List<ZkTarget> devices = DeviceSync.loadDevices(this.prefs);
        if (devices.isEmpty()) {
            TextView emptyView = Widgets.label(appActivity, "ยังไม่มีเครื่องสแกน — ให้ผู้ดูแลเพิ่มเครื่องที่หลังร้าน (Staffly ▸ เครื่องสแกนนิ้ว) หรือกด “เพิ่มเครื่องด้วย IP” ด้านล่าง แล้วไปผูกสาขาที่หลังร้าน", 14.0f, Theme.warning, false);
            LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyParams.topMargin = Widgets.dp(appActivity, 14);
            linearLayout.addView(emptyView, emptyParams);
        }
        for (ZkTarget zkTarget : devices) {
            // Status is looked up by identityKey, not by name or serial, so two cards with the
            // same name still read separate status objects.
            JSONObject status = this.prefs.getStatus(zkTarget.identityKey());
            LinearLayout card = new LinearLayout(appActivity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(Widgets.dp(appActivity, 14), Widgets.dp(appActivity, 12), Widgets.dp(appActivity, 14), Widgets.dp(appActivity, 12));
            card.setBackground(Widgets.roundedBackground(appActivity, Theme.surface, 12.0f, Theme.border));
            String sn = zkTarget.sn;
            String snSuffix;
            // With a serial the title gets a suffix, e.g. name "Front" and sn "A1" give "Front  ·
            // SN A1"; with no serial the title is just the name.
            if (sn == null || (snSuffix = "  ·  SN ".concat(sn)) == null) {
                snSuffix = "";
            }
            String title = zkTarget.name + snSuffix;
            int primaryColor = Theme.textPrimary;
            card.addView(Widgets.label(appActivity, title, 15.0f, primaryColor, true));
            // Local overrides are keyed by serial, so a device without a serial never shows the
            // edited-here marker.
            JSONObject localEdit = sn != null ? this.prefs.getOverride(sn) : null;
            String ip = zkTarget.ip;
            if (ip == null) {
                ip = "ยังไม่มี IP";
            }
            String keySuffix = zkTarget.commKey != 0 ? " · มีรหัสสื่อสาร" : "";
            String editedSuffix = localEdit != null ? " · แก้ในตู้" : "";
            String localSuffix = "local".equals(zkTarget.source) ? " · เพิ่มในตู้ (รอผูกที่หลังร้าน)" : "";
            // Address line, e.g. ip null, port 4370, commKey 0, no override and a non-local source
            // gives the no-IP text followed by ":4370" with no extra markers.
            String address = ip + ":" + zkTarget.port + keySuffix + editedSuffix + localSuffix;
            card.addView(Widgets.label(appActivity, address, 13.0f, Theme.textSecondary, false));
            StatusLabel statusLabel;
            // Three cases: no ok key means never read; ok true lists users, logs, device time and
            // the transport upper-cased when not blank; ok false shows the stored error. Missing
            // numbers read as 0 and missing strings as empty.
            if (!status.has("ok")) {
                statusLabel = new StatusLabel("ยังไม่เคยอ่าน", Theme.textSecondary);
            } else if (status.optBoolean("ok")) {
                int users = status.optInt("users");
                int logs = status.optInt("logs");
                String deviceTime = status.optString("device_time");
                String transport = status.optString("transport");
                String transportSuffix;
                if (!StringsKt.isBlank(transport)) {
                    transportSuffix = " · ".concat(transport.toUpperCase(Locale.ROOT));
                } else {
                    transportSuffix = "";
                }
                statusLabel = new StatusLabel("อ่านได้ · ผู้ใช้ " + users + " · บันทึก " + logs + " · เวลาเครื่อง " + deviceTime + transportSuffix, Theme.success);
            } else {
                statusLabel = new StatusLabel("ต่อไม่ได้: " + status.optString("error"), Theme.danger);
            }
            String statusText = statusLabel.text;
            int statusColor = statusLabel.color;
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.topMargin = Widgets.dp(appActivity, 4);
            card.addView(Widgets.label(appActivity, statusText, 13.0f, statusColor, false), statusParams);
            String pushErrorRaw = status.optString("push_error");
            // A blank push_error counts as none. Known codes are replaced by readable messages,
            // with device_pending and device_not_registered sharing one text; any other code is
            // shown as is, followed by the queued count.
            String pushError = StringsKt.isBlank(pushErrorRaw) ? null : pushErrorRaw;
            if (pushError != null) {
                if ("device_pending".equals(pushError)) {
                    pushError = "เซิร์ฟเวอร์ยังไม่รับข้อมูล — ผู้ดูแลต้องผูกเครื่องนี้กับสาขาที่หลังร้าน";
                } else if ("device_inactive".equals(pushError)) {
                    pushError = "เครื่องนี้ถูกปิดใช้ที่หลังร้าน";
                } else if ("device_not_registered".equals(pushError)) {
                    pushError = "เซิร์ฟเวอร์ยังไม่รับข้อมูล — ผู้ดูแลต้องผูกเครื่องนี้กับสาขาที่หลังร้าน";
                } else if ("device_other_store".equals(pushError)) {
                    pushError = "เครื่องนี้ผูกกับสาขาอื่น — ตรวจที่หลังร้าน";
                }
                card.addView(Widgets.label(appActivity, pushError + " · ค้างส่ง " + status.optInt("queued") + " รายการ", 13.0f, Theme.warning, false));
            }
            JSONObject lastPush = status.optJSONObject("last_push");
            if (lastPush != null) {
                JSONArray unmatchedArray = lastPush.optJSONArray("unmatched");
                // Indices 0 to length-1 are joined with ", " and no item limit, each index turned
                // into text by IndexFormatter with the array; an empty array yields an empty
                // string, so the unmatched line is left off.
                String unmatched = unmatchedArray != null ? CollectionsKt.joinToString(RangesKt.until(0, unmatchedArray.length()), ", ", "", "", -1, "...", new IndexFormatter(1, unmatchedArray)) : null;
                if (unmatched == null) {
                    unmatched = "";
                }
                card.addView(Widgets.label(appActivity, "ส่งล่าสุด: ใหม่ " + lastPush.optInt("created") + " · ซ้ำ " + lastPush.optInt("duplicate") + " · พักไว้ " + lastPush.optInt("held") + " · ปฏิเสธ " + lastPush.optInt("rejected_count") + (!StringsKt.isBlank(unmatched) ? "\nรหัสบนเครื่องที่ยังไม่ผูกพนักงาน: ".concat(unmatched) : ""), 12.5f, Theme.textSecondary, false));
            }
            // Skew is shown whenever present, and colored as a warning from an absolute value of
            // 30 seconds: -45 warns, 12 stays secondary.
            if (status.has("skew")) {
                card.addView(Widgets.label(appActivity, "นาฬิกาเครื่องต่างจากเซิร์ฟเวอร์ " + status.optInt("skew") + " วินาที", 12.5f, Math.abs(status.optInt("skew")) >= 30 ? Theme.warning : Theme.textSecondary, false));
            }
            String clockSetRaw = status.optString("clock_set");
            // Like push_error, a blank clock_set is treated as absent and adds no line.
            String clockSet = StringsKt.isBlank(clockSetRaw) ? null : clockSetRaw;
            if (clockSet != null) {
                card.addView(Widgets.label(appActivity, clockSet, 12.5f, Theme.textSecondary, false));
            }
            LinearLayout buttonRow = new LinearLayout(appActivity);
            buttonRow.setGravity(Gravity.CENTER_VERTICAL);
            // The test and edit buttons both use DeviceOpenAction and differ only in argument
            // order, (panel, device) versus (device, panel), which picks different constructors;
            // swapping them swaps the two actions.
            TextView testButton = ButtonStyles.createButton(appActivity, "ทดสอบการเชื่อมต่อ", Theme.accent, new DeviceOpenAction(this, zkTarget));
            // Zero width with weight 1 on both buttons splits the row evenly, with an 8dp gap
            // after the first.
            LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            testParams.setMarginEnd(Widgets.dp(appActivity, 8));
            buttonRow.addView(testButton, testParams);
            TextView editButton = ButtonStyles.createButton(appActivity, "แก้ IP / รหัส", primaryColor, new DeviceOpenAction(zkTarget, this));
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            buttonRow.addView(editButton, editParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = Widgets.dp(appActivity, 10);
            card.addView(buttonRow, rowParams);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = Widgets.dp(appActivity, 12);
            linearLayout.addView(card, cardParams);
        }
        // Pending entries come from the stored server config; entries that are not JSON objects
        // are skipped, and the list is drawn only when at least one array element exists.
        JSONObject serverState = this.prefs.getServerConfig();
        if (serverState != null) {
            JSONArray pending = serverState.optJSONArray("pending");
            if (pending != null && pending.length() > 0) {
                IntRange range = RangesKt.until(0, pending.length());
                ArrayList pendingItems = new ArrayList();
                Iterator<Integer> it = range.iterator();
                while (it.hasNext()) {
                    JSONObject item = pending.optJSONObject(it.next());
                    if (item != null) {
                        pendingItems.add(item);
                    }
                }
                // Each pending object is rendered by DisplayFormatter.deviceLabel, one per line,
                // under a heading, with no item limit.
                TextView pendingView = Widgets.label(appActivity, "รอผู้ดูแลผูกสาขาที่หลังร้าน:\n".concat(CollectionsKt.joinToString(pendingItems, "\n", "", "", -1, "...", DisplayFormatter.deviceLabel)), 13.0f, Theme.warning, false);
                LinearLayout.LayoutParams pendingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                pendingParams.topMargin = Widgets.dp(appActivity, 12);
                linearLayout.addView(pendingView, pendingParams);
            }
        }
        LinearLayout footer = new LinearLayout(appActivity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // The footer buttons are told apart by the integer passed to ConnectAction: 2 for the
        // add-by-IP button and 1 for sync now.
        ConnectAction connectAction = new ConnectAction(this, 2);
        int[] palette = ButtonStyles.palette;
        TextView addButton = ButtonStyles.createButton(appActivity, "+ เพิ่มเครื่องด้วย IP", Theme.textPrimary, connectAction);
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        addParams.setMarginEnd(Widgets.dp(appActivity, 8));
        footer.addView(addButton, addParams);
        footer.addView(ButtonStyles.createButton(appActivity, "ซิงค์ตอนนี้", Theme.accent, new ConnectAction(this, 1)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = Widgets.dp(appActivity, 14);
        linearLayout.addView(footer, footerParams);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appActivity);
        alertBuilder.setTitle("เครื่องสแกนนิ้ว");
        ScrollView scrollView = new ScrollView(appActivity);
        scrollView.addView(linearLayout);
        alertBuilder.setView(scrollView);
        alertBuilder.setPositiveButton("ปิด", null);
        // show() returns the created dialog, which is kept so the next reload can dismiss it.
        this.dialog = alertBuilder.show();
    }

    /**
     * Both paths lead to the same ConnectAction built with 0: with admin_pin_sha stored,
     * PinGateListener checks one field; without it, PinConfirmListener gets a new PIN and its
     * repeat.
     */
    public final void openWithPin() {
        ConnectAction connectAction = new ConnectAction(this, 0);
        String pinHash = this.prefs.prefs.getString("admin_pin_sha", null);
        AppCompatActivity appActivity = this.activity;
        if (pinHash != null) {
            EditText pinField = Widgets.inputField(appActivity, "PIN ผู้ดูแล", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Resets the font to the default after the numeric password input type has been
            // applied by inputField.
            pinField.setTypeface(Typeface.DEFAULT);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appActivity);
            alertBuilder.setTitle("เครื่องสแกนนิ้ว");
            alertBuilder.setView(wrapInLayout(pinField));
            alertBuilder.setPositiveButton("เข้า", new PinGateListener(this, pinField, connectAction, 1));
            alertBuilder.setNegativeButton("ยกเลิก", null);
            alertBuilder.show();
            return;
        }
        EditText newPinField = Widgets.inputField(appActivity, "PIN ผู้ดูแล 6 หลัก", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Typeface typeface = Typeface.DEFAULT;
        newPinField.setTypeface(typeface);
        EditText pinRepeatField = Widgets.inputField(appActivity, "พิมพ์ PIN ซ้ำ", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinRepeatField.setTypeface(typeface);
        AlertDialog.Builder alertBuilder2 = new AlertDialog.Builder(appActivity);
        alertBuilder2.setTitle("ตั้ง PIN ผู้ดูแลเครื่องสแกนนิ้ว");
        // First-run setup; both fields use the same numeric password input and default font as the
        // entry prompt.
        alertBuilder2.setMessage("ครั้งแรกเท่านั้น — ต่อไปต้องใช้ PIN นี้ทุกครั้งที่เข้าหน้านี้ (ลืม PIN = ต้องล้างข้อมูลแอปแล้วจับคู่ใหม่)");
        alertBuilder2.setView(wrapInLayout(newPinField, pinRepeatField));
        alertBuilder2.setPositiveButton("บันทึก", new PinConfirmListener(newPinField, this, pinRepeatField, connectAction));
        alertBuilder2.setNegativeButton("ยกเลิก", null);
        alertBuilder2.show();
    }

    /**
     * Uses the long toast duration, so the action classes that receive this panel can show
     * messages through it.
     */
    public final void showToast(String message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Smaller secondary-colored label used as a field caption in the add/edit form.
     */
    public final TextView caption(String text) {
        return Widgets.label(this.activity, text, 12.5f, Theme.textSecondary, false);
    }

    /**
     * Lays the children out top to bottom in argument order, each full width with an 8dp top
     * margin, inside 20dp side and 8dp top padding with no bottom padding; with no children the
     * padded empty column is returned.
     */
    public final LinearLayout wrapInLayout(View... children) {
        AppCompatActivity appActivity = this.activity;
        LinearLayout linearLayout = new LinearLayout(appActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padH = Widgets.dp(appActivity, 20);
        linearLayout.setPadding(padH, Widgets.dp(appActivity, 8), padH, 0);
        for (View view : children) {
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.topMargin = Widgets.dp(appActivity, 8);
            linearLayout.addView(view, childParams);
        }
        return linearLayout;
    }

    // Accepts a dotted IPv4 address or a host name.
    public static boolean isValidHost(String str) {
        Pattern ipPattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
        if (!ipPattern.matcher(str).matches()) {
            Pattern hostPattern = Pattern.compile("^[A-Za-z0-9.-]+$");
            if (!hostPattern.matcher(str).matches()) {
                return false;
            }
        }
        return true;
    }

    public static final void showEditDialog(DeviceSyncPanel panel, ZkTarget zkTargetForEdit) {
        // A null device means add mode: empty IP, port 4370 and key 0; otherwise the form is
        // filled from the device being edited.
        IpFormFields fields = panel.buildFormFields(zkTargetForEdit != null ? zkTargetForEdit.ip : null, zkTargetForEdit != null ? zkTargetForEdit.port : 4370, zkTargetForEdit != null ? zkTargetForEdit.commKey : 0L);
        EditText ipField = fields.ipField;
        EditText portField = fields.portField;
        EditText keyField = fields.keyField;
        AppCompatActivity appActivity = panel.activity;
        EditText nameField = Widgets.inputField(appActivity, "ชื่อเครื่อง เช่น หน้าร้าน", InputType.TYPE_CLASS_TEXT);
        String name = zkTargetForEdit != null ? zkTargetForEdit.name : null;
        // A null name is shown as an empty field rather than the text "null".
        nameField.setText(name == null ? "" : name);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appActivity);
        alertBuilder.setTitle(zkTargetForEdit == null ? "เพิ่มเครื่องด้วย IP" : "แก้เครื่อง " + zkTargetForEdit.name);
        // Form order: the hint for where to find the IP on the scanner, then name, IP, port and
        // comm key, each field under its caption.
        alertBuilder.setView(panel.wrapInLayout(panel.caption("ดู IP ได้ที่เครื่องสแกน: เมนู ▸ COMM ▸ Ethernet"), panel.caption("ชื่อเครื่อง"), nameField, panel.caption("IP"), ipField, panel.caption("พอร์ต"), portField, panel.caption("รหัสสื่อสาร (Comm Key) · 0 = ไม่ตั้ง"), keyField));
        // DeviceSaveListener gets all four fields plus the edited device, which is null when
        // adding, so the same handler covers both modes.
        alertBuilder.setPositiveButton("บันทึก", new DeviceSaveListener(ipField, panel, nameField, portField, keyField, zkTargetForEdit));
        alertBuilder.setNegativeButton("ยกเลิก", null);
        // The remove button is offered only when editing an existing device, through
        // ActionClickListener built with code 3.
        if (zkTargetForEdit != null) {
            ActionClickListener removeListener = new ActionClickListener(panel, 3, zkTargetForEdit);
            alertBuilder.setNeutralButton("เอาออกจากตู้", removeListener);
        }
        alertBuilder.show();
    }

    /**
     * Fields are prefilled with port and key written as decimal text, e.g. 4370 and 0; a null ip
     * becomes an empty field, and the port and key fields use numeric input.
     */
    public final IpFormFields buildFormFields(String ip, int port, long commKey) {
        AppCompatActivity appActivity = this.activity;
        EditText ipField = Widgets.inputField(appActivity, "IP เช่น 192.168.1.201", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ipField.setText(ip == null ? "" : ip);
        EditText portField = Widgets.inputField(appActivity, "พอร์ต (4370)", InputType.TYPE_CLASS_NUMBER);
        portField.setText(String.valueOf(port));
        EditText keyField = Widgets.inputField(appActivity, "รหัสสื่อสาร Comm Key (0 = ไม่ตั้ง)", InputType.TYPE_CLASS_NUMBER);
        keyField.setText(String.valueOf(commKey));
        return new IpFormFields(ipField, portField, keyField);
    }
}
