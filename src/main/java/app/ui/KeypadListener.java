/*
 * A click listener with two uses chosen by variant: showing or hiding an advanced-settings
 * section, or handling one key of the kiosk PIN keypad. Keypad clicks edit the pinBuffer held by
 * the KioskScreen, up to six characters. "clr" deletes one character and "ok" submits. A valid
 * submit sets the screen's submitting flag and launches a PinLoginAction coroutine. While that
 * flag is set, every key is ignored apart from its haptic feedback.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.punch.Theme;

import app.screen.KioskScreen;
import app.screen.PinLoginAction;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import androidx.lifecycle.LifecycleOwnerKt;

public final class KeypadListener implements View.OnClickListener {
    /**
     * 0 is the advanced-section toggle; every other value is a keypad key whose text is in second.
     */
    public final int variant;
    public final Object first;
    public final Object second;

    public KeypadListener(Object first, int variant, Object second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        int variant = this.variant;
        Object second = this.second;
        Object first = this.first;
        switch (variant) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) first;
                Button button = (Button) second;
                Intrinsics.checkNotNullParameter(linearLayout, "$advanced");
                Intrinsics.checkNotNullParameter(button, "$this_apply");
                // The button label is set from the new state.
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    // GONE, not INVISIBLE, so the hidden section takes no layout space; a section
                    // left INVISIBLE counts as hidden and becomes VISIBLE on the next click.
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                }
                button.setText(linearLayout.getVisibility() == View.VISIBLE ? "ซ่อนการตั้งค่าขั้นสูง" : "ตั้งค่าร้าน LAN / Self-host (ขั้นสูง)");
                return;
            default:
                KioskScreen kioskScreen = (KioskScreen) first;
                String key = (String) second;
                Intrinsics.checkNotNullParameter(kioskScreen, "this$0");
                Intrinsics.checkNotNullParameter(key, "$key");
                // Feedback fires before the submitting check, so keys still vibrate while a login
                // is in progress.
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (!kioskScreen.submitting) {
                    if (Intrinsics.areEqual(key, "clr")) {
                        // Guards against an empty buffer, where setLength(-1) would throw.
                        if (kioskScreen.pinBuffer.length() > 0) {
                            StringBuilder sb = kioskScreen.pinBuffer;
                            sb.setLength(sb.length() - 1);
                        }
                    } else if (Intrinsics.areEqual(key, "ok")) {
                        if (!kioskScreen.submitting) {
                            String pin = kioskScreen.pinBuffer.toString();
                            Intrinsics.checkNotNullExpressionValue(pin, "toString(...)");
                            // With fewer than six characters, for example "123", the hint turns
                            // into a warning and the method returns before refreshPinView.
                            if (pin.length() < 6) {
                                TextView hint = kioskScreen.pinHint;
                                if (hint != null) {
                                    hint.setText("ใส่ PIN ให้ครบ 6 หลักก่อน");
                                    TextView hintAgain = kioskScreen.pinHint;
                                    if (hintAgain != null) {
                                        hintAgain.setTextColor(Theme.warning);
                                        return;
                                    } else {
                                        // pinHint is a late-initialized view; reaching it unset
                                        // throws UninitializedPropertyAccessException.
                                        Intrinsics.throwUninitializedPropertyAccessException("pinHint");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("pinHint");
                                    throw null;
                                }
                            } else {
                                TextView hintView = kioskScreen.pinHint;
                                if (hintView != null) {
                                    // The hint colour is reset from any earlier warning.
                                    // submitting is set before the coroutine starts, so taps that
                                    // arrive during the login are dropped by the check above.
                                    hintView.setTextColor(Theme.textPrimary);
                                    kioskScreen.submitting = true;
                                    kioskScreen.showLoading("กำลังตรวจสอบ…");
                                    // The coroutine runs in the activity's lifecycle scope, so it
                                    // is cancelled when the activity is destroyed; it gets the PIN
                                    // string as it was at submit time.
                                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(kioskScreen.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PinLoginAction(kioskScreen, pin));
                                    return;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("pinHint");
                                throw null;
                            }
                        } else {
                            return;
                        }
                    } else if (kioskScreen.pinBuffer.length() < 6) {
                        kioskScreen.pinBuffer.append(key);
                    }
                    // Reached after a delete, an appended digit or an ignored seventh digit.
                    kioskScreen.refreshPinView();
                    return;
                }
                return;
        }
    }
}
