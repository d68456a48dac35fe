/*
 * A click listener for MainActivity buttons, with the variant choosing the action. Variant 0
 * launches a QR scan and variant 2 starts a StartupSync coroutine. Any other value calls
 * startScan. Variant 1 reads the pairing code, host and name fields. It opens link-like input
 * directly and starts a pairing coroutine for a six-character code. For an 8 to 10 character code
 * with a host, it pairs directly; otherwise it shows a hint toast.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.dorvitro.MainActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import com.journeyapps.barcodescanner.ScanOptions;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlin.text.StringsKt;
import androidx.lifecycle.LifecycleOwnerKt;

public final class MainButtonListener implements View.OnClickListener {
    public final int variant;
    public final MainActivity activity;

    public MainButtonListener(MainActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int variant = this.variant;
        MainActivity activity = this.activity;
        switch (variant) {
            case 0: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ScanOptions scanOptions = new ScanOptions();
                scanOptions.addExtra("PROMPT_MESSAGE", "สแกน QR จากหน้าอุปกรณ์และแอปในระบบหลังร้าน");
                // Restricts the scanner to QR codes; the prompt, beep and unlocked orientation are
                // passed as string-keyed extras.
                scanOptions.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
                scanOptions.addExtra("BEEP_ENABLED", Boolean.TRUE);
                scanOptions.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                activity.scanLauncher.launch(scanOptions);
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                EditText codeField = activity.pairingCode;
                if (codeField != null) {
                    String input = StringsKt.trim(codeField.getText().toString()).toString();
                    Locale locale = Locale.US;
                    Intrinsics.checkNotNullExpressionValue(locale, "US");
                    // Locale.US keeps uppercasing independent of the device language, for example
                    // the Turkish dotted and dotless i.
                    String upperCase = input.toUpperCase(locale);
                    Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                    Pattern pattern = Pattern.compile("[\\s-]");
                    Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                    // Whitespace and hyphens are removed after uppercasing, so " ab-12 34 "
                    // becomes "AB1234", six characters.
                    String code = pattern.matcher(upperCase).replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(code, "replaceAll(...)");
                    EditText hostField = activity.pairingHost;
                    if (hostField != null) {
                        String host = StringsKt.trim(hostField.getText().toString()).toString();
                        // The link test runs on the trimmed raw input, not the normalised code,
                        // and comes before the length checks. The prefixes match
                        // case-insensitively, and "http" also covers "https".
                        if (StringsKt.startsWith(input, "dorvitro://", true) || StringsKt.startsWith(input, "storeapp://", true) || StringsKt.startsWith(input, "staffapp://", true) || StringsKt.startsWith(input, "http", true)) {
                            activity.openLink(input);
                            return;
                        } else if (code.length() == 6) {
                            // A blank host field falls back to the configured central URL, but
                            // only for six-character codes.
                            if (StringsKt.isBlank(host)) {
                                host = activity.config().centralUrl();
                            }
                            // The busy state is set before launching PairingFlow, which receives
                            // the normalised code and host.
                            activity.setPairingBusy(true);
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PairingFlow(activity, code, host));
                            return;
                        } else if (8 <= code.length() && code.length() < 11 && !StringsKt.isBlank(host)) {
                            EditText nameField = activity.pairingName;
                            if (nameField != null) {
                                activity.pair(host, code, nameField.getText().toString());
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("pairingName");
                                throw null;
                            }
                        } else {
                            // Reached for any other length, such as a 7-character code, or an 8 to
                            // 10 character code with a blank host.
                            activity.toast("กรอกรหัสจับคู่จากหน้า อุปกรณ์ หรือสแกน QR");
                            return;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("pairingHost");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("pairingCode");
                    throw null;
                }
            }
            case 2: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartupSync(activity));
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startScan();
                return;
            }
        }
    }
}
