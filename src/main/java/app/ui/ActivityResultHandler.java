package app.ui;

import android.content.ClipData;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import b0.p0_2;

import com.dorvitro.MainActivity;

import g.n0_2;

import app.punch.ClockReading;
import app.screen.KioskScreen;
import app.screen.PunchLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Result callback shared by the activity's launchers; {@link #kind} selects which
 * launcher's result is handled. Also passes content committed by an IME on to the owning view.
 */
public final class ActivityResultHandler implements d.c_2 {
    /**
     * Selects the branch in a(): 0 is a plain scan, 1 a staff invite scan, 2 a kiosk badge scan, 3
     * a permission result, and any other value a photo result.
     */
    public final int kind;
    /**
     * Cast to MainActivity in every branch of a() and to View in commitContent, so the owner must
     * be both.
     */
    public final KeyEvent.Callback owner;

    public ActivityResultHandler(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void a(Object result) {
        try {
            switch (kind) {
                case 0: {
                    MainActivity activity = (MainActivity) owner;
                    String contents = ((r2.u_2) result).a;
                    if (contents != null) {
                        activity.onQrScanned(contents);
                    }
                    return;
                }
                case 1: {
                    MainActivity activity = (MainActivity) owner;
                    String contents = ((r2.u_2) result).a;
                    if (contents != null) {
                        // A text that cannot be parsed as a URI counts as no URI.
                        Object parsed;
                        try {
                            parsed = Uri.parse(n3.h_2.c0(contents).toString());
                        } catch (Throwable error) {
                            parsed = j1.h_2.u(error);
                        }
                        // A failed parse leaves an x2.c_2 in parsed, and that is treated the same
                        // as no URI.
                        Uri uri = (Uri) (parsed instanceof x2.c_2 ? null : parsed);
                        // Invite links look like <scheme>://<host>[/prefix]/staff/join/<token>.
                        x2.b_2 invite = null;
                        if (uri != null) {
                            String scheme = uri.getScheme();
                            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.US) : null;
                            // The scheme is lowercased with a fixed locale, so "HTTPS" is accepted
                            // and the base URL always carries the lowercase form.
                            if ("https".equals(lowerScheme) || "http".equals(lowerScheme)) {
                                String authority = uri.getEncodedAuthority();
                                if (authority != null && !n3.h_2.T(authority)) {
                                    List<String> segments = uri.getPathSegments();
                                    if (segments.size() >= 3
                                            && "staff".equals(segments.get(segments.size() - 3))
                                            && "join".equals(segments.get(segments.size() - 2))) {
                                        if (segments.isEmpty()) {
                                            throw new NoSuchElementException("List is empty.");
                                        }
                                        String token = segments.get(j1.k_2.p(segments));
                                        // The token must be 20 to 100 characters, all letters,
                                        // digits, underscore or hyphen; anything else means the
                                        // scan is not an invite.
                                        Pattern pattern = Pattern.compile("^[A-Za-z0-9_-]{20,100}$");
                                        if (pattern.matcher(token).matches()) {
                                            // This is the number of path segments in front of
                                            // "staff"; for segments [a, staff, join, tok] it is 1.
                                            int prefixCount = segments.size() - 3;
                                            String prefix = y2.n_2.K(y2.n_2.L(segments, prefixCount >= 0 ? prefixCount : 0), "/",
                                                    null, null, null, 62);
                                            String baseUrl = lowerScheme + "://" + authority
                                                    + (n3.h_2.T(prefix) ? "" : "/".concat(prefix));
                                            invite = new x2.b_2(baseUrl, token);
                                        }
                                    }
                                }
                            }
                        }
                        String message;
                        if (invite == null) {
                            message = "QR \u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48\u0e25\u0e34\u0e07\u0e01\u0e4c\u0e40\u0e0a\u0e34\u0e0d\u0e40\u0e02\u0e49\u0e32\u0e41\u0e2d\u0e1b\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19 \u2014 \u0e02\u0e2d QR \u0e40\u0e0a\u0e34\u0e0d\u0e08\u0e32\u0e01 HR (\u0e16\u0e49\u0e32\u0e40\u0e1b\u0e47\u0e19 QR \u0e17\u0e35\u0e48\u0e08\u0e2d\u0e15\u0e39\u0e49 \u0e43\u0e2b\u0e49\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e41\u0e25\u0e49\u0e27\u0e2a\u0e41\u0e01\u0e19\u0e08\u0e32\u0e01\u0e1b\u0e38\u0e48\u0e21\u0e43\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e27\u0e31\u0e19\u0e19\u0e35\u0e49)";
                        } else {
                            String baseUrl = (String) invite.d;
                            String token = (String) invite.e;
                            // A paired device with queued punches does not join; it reports the
                            // pending count instead, so those punches stay in the queue.
                            if (!activity.getConfig().isPaired() || activity.getQueue().pendingCount() <= 0) {
                                j1.h_2.T(o3.x_2.c(activity), null, new StaffJoinTask(activity, baseUrl, token, null), 3);
                                return;
                            }
                            message = "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e21\u0e35\u0e01\u0e32\u0e23\u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e04\u0e49\u0e32\u0e07\u0e2a\u0e48\u0e07 "
                                    + activity.getQueue().pendingCount()
                                    + " \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e02\u0e2d\u0e07\u0e1a\u0e31\u0e0d\u0e0a\u0e35\u0e40\u0e14\u0e34\u0e21 \u2014 \u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e43\u0e2b\u0e49\u0e2a\u0e48\u0e07\u0e43\u0e2b\u0e49\u0e04\u0e23\u0e1a\u0e01\u0e48\u0e2d\u0e19 \u0e41\u0e25\u0e49\u0e27\u0e04\u0e48\u0e2d\u0e22\u0e43\u0e0a\u0e49\u0e25\u0e34\u0e07\u0e01\u0e4c\u0e40\u0e0a\u0e34\u0e0d";
                        }
                        activity.showMessage(message);
                    }
                    return;
                }
                case 2: {
                    MainActivity activity = (MainActivity) owner;
                    String contents = ((r2.u_2) result).a;
                    if (contents != null) {
                        KioskController kiosk = activity.kiosk;
                        if (kiosk != null) {
                            KioskScreen screen = kiosk.screen;
                            // Employee badges carry "dorvitro:emp:" followed by a token of at most 64 characters.
                            String text = n3.h_2.c0(contents).toString();
                            String badgeToken = null;
                            if (n3.h_2.X(text, "dorvitro:emp:", true)) {
                                // 10 is the length of the badge prefix, so only the token after it
                                // is kept, trimmed again.
                                badgeToken = n3.h_2.c0(text.substring(10)).toString();
                                // A blank or overlong token is treated as no badge and ends in the
                                // error below.
                                if (n3.h_2.T(badgeToken) || badgeToken.length() > 64) {
                                    badgeToken = null;
                                }
                            }
                            if (badgeToken != null) {
                                // QR punching stays off unless the policy flag has been stored as
                                // true.
                                if (!screen.config.prefs.getBoolean("policy_qr_punch_enabled", false)) {
                                    screen.showError("\u0e23\u0e49\u0e32\u0e19\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e40\u0e1b\u0e34\u0e14\u0e43\u0e0a\u0e49\u0e1a\u0e31\u0e15\u0e23 QR",
                                            "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19\u0e04\u0e19\u0e44\u0e2b\u0e19\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e1a\u0e31\u0e15\u0e23 \u2014 \u0e43\u0e0a\u0e49 PIN \u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e41\u0e17\u0e19\n\u0e16\u0e49\u0e32\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e1a\u0e31\u0e15\u0e23 \u0e43\u0e2b\u0e49\u0e2b\u0e31\u0e27\u0e2b\u0e19\u0e49\u0e32\u0e2d\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e43\u0e2b\u0e49\u0e43\u0e19\u0e23\u0e30\u0e1a\u0e1a\u0e2b\u0e25\u0e31\u0e07\u0e23\u0e49\u0e32\u0e19\u0e01\u0e48\u0e2d\u0e19");
                                    return;
                                }
                                // Scans that arrive while a punch is in progress are dropped
                                // without a message.
                                if (screen.busy) {
                                    return;
                                }
                                // The flag is set before the load starts so that a second scan in
                                // the meantime sees it.
                                screen.busy = true;
                                screen.showStatus("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e1a\u0e31\u0e15\u0e23\u2026");
                                // The clock is read here, so the punch carries the time of the
                                // scan, not the time the load runs.
                                ClockReading reading = screen.clock.read();
                                JSONObject body = new JSONObject().put("qr_token", badgeToken);
                                JSONObject payload = screen.payloads.build(null, "qr", body);
                                j1.h_2.T(o3.x_2.c(screen.owner), null, new PunchLoader(screen, payload, reading, null), 3);
                                return;
                            }
                            screen.showError("\u0e1a\u0e31\u0e15\u0e23\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48\u0e1a\u0e31\u0e15\u0e23\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19\u0e02\u0e2d\u0e07\u0e23\u0e30\u0e1a\u0e1a",
                                    "\u0e43\u0e0a\u0e49 PIN \u0e15\u0e2d\u0e01\u0e1a\u0e31\u0e15\u0e23\u0e41\u0e17\u0e19");
                        }
                    }
                    return;
                }
                case 3: {
                    MainActivity activity = (MainActivity) owner;
                    Map map = (Map) result;
                    g3.l_2 callback = activity.permissionCallback;
                    // The callback is cleared before it is called, so each permission result
                    // reaches it at most once; with no callback the result is dropped.
                    activity.permissionCallback = null;
                    if (callback != null) {
                        // True when at least one requested permission was granted.
                        boolean anyGranted = false;
                        // An empty result map counts as nothing granted.
                        for (Object granted : map.values()) {
                            if ((Boolean) granted) {
                                anyGranted = true;
                                break;
                            }
                        }
                        callback.h(anyGranted);
                    }
                    return;
                }
                default: {
                    MainActivity activity = (MainActivity) owner;
                    Uri uri = (Uri) result;
                    g3.l_2 callback = activity.photoCallback;
                    // Cleared first for the same reason as permissionCallback; the URI is passed
                    // on as received.
                    activity.photoCallback = null;
                    if (callback != null) {
                        callback.h(uri);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave a() unchanged; rethrow never returns, and the throw here
            // only ends the method's control flow.
            throw rethrow(thrown);
        }
    }

    /** Hands content committed by an IME to the owning view as received content. */
    public final boolean commitContent(n0_2 content, int flags, Bundle opts) {
        View view = (View) owner;
        boolean accepted = false;
        // With bit 1 set on API 25 or later, permission has to be requested before the content is
        // used; if that fails, nothing is inserted and false is returned.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((d0.g_2) content.b).b();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return accepted;
            }

            Parcelable inputContentInfo = (Parcelable) ((d0.g_2) content.b).d();
            // Writes to a copy, so the caller's bundle is never changed.
            Bundle bundle = opts == null ? new Bundle() : new Bundle(opts);
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
            opts = bundle;
        }
        ClipData clip = new ClipData(((d0.g_2) content.b).a(), new ClipData.Item(((d0.g_2) content.b).e()));
        int sdk = Build.VERSION.SDK_INT;
        // API 31 and later use b0.e_2 and older versions b0.g_2; both get the same clip and source
        // 2.
        b0.f_2 builder = sdk >= 31
                ? new b0.e_2(clip, 2)
                : new b0.g_2(clip, 2);

        builder.b(((d0.g_2) content.b).c());
        builder.a(opts);
        // Only a null result counts as accepted.
        if (p0_2.f(view, builder.c()) == null) {
            accepted = true;
        }
        return accepted;
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
