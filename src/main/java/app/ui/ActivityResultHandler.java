/*
 * Routes the results of several activity-result launchers into MainActivity: scanned QR text,
 * permission-grant maps and picked document URIs. Scan results go to one of three places: pairing,
 * invite parsing through openInvite, or a kiosk badge punch. The badge punch validates the token,
 * checks the QR punch policy and the screen's submitting flag, and then launches a PunchLoader
 * coroutine. Permission and document results go to one-shot callbacks stored on the activity, and
 * each callback is cleared before it is invoked. Anything thrown is passed to rethrow, which
 * throws it again unchanged.
 */
package app.ui;

import android.net.Uri;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResultCallback;

import com.dorvitro.MainActivity;
import com.journeyapps.barcodescanner.ScanIntentResult;

import app.punch.ClockReading;
import app.screen.KioskScreen;
import app.screen.PunchLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import kotlin.ResultKt;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlin.text.StringsKt;
import androidx.lifecycle.LifecycleOwnerKt;

/**
 * Result callback shared by the activity's launchers; {@link #kind} selects which
 * launcher's result is handled.
 */
public final class ActivityResultHandler<O> implements ActivityResultCallback<O> {
    /**
     * Selects the branch in onActivityResult(): 0 is a plain scan, 1 a staff invite scan, 2 a kiosk badge scan, 3
     * a permission result, and any other value a photo result.
     */
    public final int kind;
    /** Cast to MainActivity in every branch of onActivityResult(). */
    public final KeyEvent.Callback owner;

    /**
     * Each launcher gets its own instance with a fixed kind. Every branch casts owner to
     * MainActivity, so any other owner fails with ClassCastException on the first result.
     */
    public ActivityResultHandler(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(O result) {
        try {
            // In the three scan branches, null contents means no barcode text came back, and the
            // branch returns without any message.
            switch (kind) {
                case 0: {
                    MainActivity activity = (MainActivity) owner;
                    String contents = ((ScanIntentResult) result).getContents();
                    if (contents != null) {
                        // The raw, untrimmed text goes straight to the activity's pairing handler.
                        activity.handlePairingUri(contents);
                    }
                    return;
                }
                case 1: {
                    MainActivity activity = (MainActivity) owner;
                    String contents = ((ScanIntentResult) result).getContents();
                    if (contents != null) {
                        // Trimming and all invite validation happen inside openInvite.
                        openInvite(activity, contents);
                    }
                    return;
                }
                case 2: {
                    MainActivity activity = (MainActivity) owner;
                    String contents = ((ScanIntentResult) result).getContents();
                    if (contents != null) {
                        StatusCard kiosk = activity.getKioskController();
                        // With no kiosk controller, the scan is dropped without an alert.
                        if (kiosk != null) {
                            KioskScreen screen = kiosk.pinScreen;
                            // Employee badges carry "dorvitro:emp:" followed by a token of at most 64 characters.
                            String text = StringsKt.trim(contents).toString();
                            String badgeToken = null;
                            // The prefix match ignores case. For example, "  DORVITRO:EMP:ab12 "
                            // trims to "DORVITRO:EMP:ab12", matches, and yields token "ab12".
                            if (StringsKt.startsWith(text, "dorvitro:emp:", true)) {
                                // Only the token after the 13-character prefix is kept, trimmed again.
                                badgeToken = StringsKt.trim(text.substring(13)).toString();
                                // A blank token or one longer than 64 characters is discarded.
                                // Like text without the prefix, it then reaches the not-a-badge
                                // alert below.
                                if (StringsKt.isBlank(badgeToken) || badgeToken.length() > 64) {
                                    badgeToken = null;
                                }
                            }
                            if (badgeToken != null) {
                                // A missing preference reads as false, so QR punching stays off
                                // until the flag is stored as true. In that case only the alert is
                                // shown, with no loading state.
                                if (!screen.config.prefs.getBoolean("policy_qr_punch_enabled", false)) {
                                    screen.showAlert("\u0e23\u0e49\u0e32\u0e19\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e40\u0e1b\u0e34\u0e14\u0e43\u0e0a\u0e49\u0e1a\u0e31\u0e15\u0e23 QR",
                                            "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19\u0e04\u0e19\u0e44\u0e2b\u0e19\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e1a\u0e31\u0e15\u0e23 \u2014 \u0e43\u0e0a\u0e49 PIN \u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e41\u0e17\u0e19\n\u0e16\u0e49\u0e32\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e1a\u0e31\u0e15\u0e23 \u0e43\u0e2b\u0e49\u0e2b\u0e31\u0e27\u0e2b\u0e19\u0e49\u0e32\u0e2d\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e43\u0e2b\u0e49\u0e43\u0e19\u0e23\u0e30\u0e1a\u0e1a\u0e2b\u0e25\u0e31\u0e07\u0e23\u0e49\u0e32\u0e19\u0e01\u0e48\u0e2d\u0e19");
                                    return;
                                }
                                // The flag is set before the loader launches. A second scan that
                                // arrives while a punch is in flight is therefore ignored
                                // silently.
                                if (screen.submitting) {
                                    return;
                                }
                                screen.submitting = true;
                                screen.showLoading("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e1a\u0e31\u0e15\u0e23\u2026");
                                // The clock reading is taken now, at scan time, and handed to the
                                // loader together with the payload.
                                ClockReading reading = screen.clock.currentReading();
                                JSONObject body = new JSONObject().put("qr_token", badgeToken);
                                // The punch body carries only qr_token, and "qr" is passed as the
                                // punch method with a null first argument.
                                JSONObject payload = screen.queue.buildPunch(null, "qr", body);
                                // The coroutine runs in the activity's lifecycle scope, so it is
                                // cancelled if the activity is destroyed.
                                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(screen.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PunchLoader(screen, payload, reading));
                                return;
                            }
                            // Reached when the text lacks the badge prefix or the token failed the
                            // length checks.
                            screen.showAlert("\u0e1a\u0e31\u0e15\u0e23\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48\u0e1a\u0e31\u0e15\u0e23\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19\u0e02\u0e2d\u0e07\u0e23\u0e30\u0e1a\u0e1a",
                                    "\u0e43\u0e0a\u0e49 PIN \u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e41\u0e17\u0e19");
                        }
                    }
                    return;
                }
                case 3: {
                    MainActivity activity = (MainActivity) owner;
                    Map map = (Map) result;
                    // The callback is cleared before it is invoked. Each stored callback therefore
                    // runs at most once, and a result with no pending callback does nothing.
                    Function1 callback = activity.permissionCallback;
                    activity.permissionCallback = null;
                    if (callback != null) {
                        // True when at least one requested permission was granted.
                        boolean anyGranted = false;
                        // An empty map leaves anyGranted false. For example, {CAMERA=false,
                        // RECORD_AUDIO=true} yields true.
                        for (Object granted : map.values()) {
                            if ((Boolean) granted) {
                                anyGranted = true;
                                break;
                            }
                        }
                        callback.invoke(anyGranted);
                    }
                    return;
                }
                default: {
                    MainActivity activity = (MainActivity) owner;
                    Uri uri = (Uri) result;
                    // The URI is passed to the callback exactly as received, including null. The
                    // same clear-before-invoke rule as the permission branch applies.
                    Function1 callback = activity.documentCallback;
                    activity.documentCallback = null;
                    if (callback != null) {
                        callback.invoke(uri);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave onActivityResult() unchanged; rethrow never returns, and the throw here
            // only ends the method's control flow.
            throw rethrow(thrown);
        }
    }

    /**
     * Reads an invite link, <scheme>://<host>[/prefix]/staff/join/<token>, and starts joining
     * with it; anything else, or a device that still has punches to send, gets a message.
     */
    public static void openInvite(MainActivity activity, String contents) {
        // A text that cannot be parsed as a URI counts as no URI.
        Object parsed;
        try {
            parsed = Uri.parse(StringsKt.trim(contents).toString());
        } catch (Throwable error) {
            parsed = ResultKt.createFailure(error);
        }
        // A failed parse leaves a Result.Failure in parsed, and that is treated the same
        // as no URI.
        Uri uri = (Uri) (parsed instanceof Result.Failure ? null : parsed);
        // Invite links look like <scheme>://<host>[/prefix]/staff/join/<token>.
        Pair invite = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            // Lowercasing with Locale.US keeps the comparison independent of the device locale, so
            // "HTTPS" becomes "https" and is accepted.
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
            if ("https".equals(lowerScheme) || "http".equals(lowerScheme)) {
                // The encoded authority keeps host and port as written, for example
                // "example.com:8443". It becomes part of the base URL.
                String authority = uri.getEncodedAuthority();
                if (authority != null && !StringsKt.isBlank(authority)) {
                    List<String> segments = uri.getPathSegments();
                    if (segments.size() >= 3
                            && "staff".equals(segments.get(segments.size() - 3))
                            && "join".equals(segments.get(segments.size() - 2))) {
                        if (segments.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        String token = segments.get(CollectionsKt.getLastIndex(segments));
                        // The token must be 20 to 100 characters, using only letters, digits,
                        // underscore and hyphen. Otherwise invite stays null and the generic
                        // message is shown.
                        Pattern pattern = Pattern.compile("^[A-Za-z0-9_-]{20,100}$");
                        if (pattern.matcher(token).matches()) {
                            int prefixCount = segments.size() - 3;
                            // A limit of -1 means no truncation. Segments come back decoded from
                            // getPathSegments, so the prefix is rebuilt from the decoded values.
                            String prefix = CollectionsKt.joinToString(CollectionsKt.take(segments, prefixCount >= 0 ? prefixCount : 0), "/",
                                    "", "", -1, "...", null);
                            // With no segments before staff, the prefix is blank and the base URL
                            // is just scheme plus authority.
                            String baseUrl = lowerScheme + "://" + authority
                                    + (StringsKt.isBlank(prefix) ? "" : "/".concat(prefix));
                            invite = new Pair(baseUrl, token);
                        }
                    }
                }
            }
        }
        String message;
        if (invite == null) {
            message = "QR \u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48\u0e25\u0e34\u0e07\u0e01\u0e4c\u0e40\u0e0a\u0e34\u0e0d\u0e40\u0e02\u0e49\u0e32\u0e41\u0e2d\u0e1b\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19 \u2014 \u0e02\u0e2d QR \u0e40\u0e0a\u0e34\u0e0d\u0e08\u0e32\u0e01 HR (\u0e16\u0e49\u0e32\u0e40\u0e1b\u0e47\u0e19 QR \u0e17\u0e35\u0e48\u0e08\u0e2d\u0e15\u0e39\u0e49 \u0e43\u0e2b\u0e49\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e41\u0e25\u0e49\u0e27\u0e2a\u0e41\u0e01\u0e19\u0e08\u0e32\u0e01\u0e1b\u0e38\u0e48\u0e21\u0e43\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e27\u0e31\u0e19\u0e19\u0e35\u0e49)";
        } else {
            String baseUrl = (String) invite.getFirst();
            String token = (String) invite.getSecond();
            // Joining proceeds when the device is unpaired or has no pending punches. A paired
            // device with queued punches gets a message that includes the pending count instead.
            if (!activity.config().isPaired() || activity.queue().pendingCount() <= 0) {
                // Returns without a toast; the launched task carries out the join.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StaffJoinTask(activity, baseUrl, token));
                return;
            }
            message = "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e21\u0e35\u0e01\u0e32\u0e23\u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e04\u0e49\u0e32\u0e07\u0e2a\u0e48\u0e07 "
                    + activity.queue().pendingCount()
                    + " \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e02\u0e2d\u0e07\u0e1a\u0e31\u0e0d\u0e0a\u0e35\u0e40\u0e14\u0e34\u0e21 \u2014 \u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e43\u0e2b\u0e49\u0e2a\u0e48\u0e07\u0e43\u0e2b\u0e49\u0e04\u0e23\u0e1a\u0e01\u0e48\u0e2d\u0e19 \u0e41\u0e25\u0e49\u0e27\u0e04\u0e48\u0e2d\u0e22\u0e43\u0e0a\u0e49\u0e25\u0e34\u0e07\u0e01\u0e4c\u0e40\u0e0a\u0e34\u0e0d";
        }
        // Shows either the not-an-invite message or the pending-punches message.
        activity.toast(message);
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because the cast to the generic T is erased, the compiler demands no throws clause for
        // checked exceptions. The original throwable propagates as is, and the method never
        // returns normally.
        throw (T) thrown;
    }
}
