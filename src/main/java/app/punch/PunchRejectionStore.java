/*
 * Keeps a capped log of server-rejected punches as one JSON array string in the app's shared
 * preferences, stored oldest first. saveEntries appends new records and trims the array to the
 * newest 100. loadEntries reads the array back as PunchRejection objects, newest first, and
 * countUnseen compares recorded times with a stored seen-at mark. Every read goes through
 * loadRawRejections, which resets the stored log when it cannot be parsed.
 */
package app.punch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Result;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PunchRejectionStore {
    /**
     * Day/month with 24-hour time in Bangkok time and US digits. It is static, so all users share
     * this single SimpleDateFormat instance.
     */
    public static final SimpleDateFormat timestampFormat;
    public final AppConfig config;

    static {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d/M HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        timestampFormat = simpleDateFormat;
    }

    public PunchRejectionStore(AppConfig appConfig) {
        Intrinsics.checkNotNullParameter(appConfig, "config");
        this.config = appConfig;
    }

    public final JSONArray loadRawRejections() {
        Object parsed;
        try {
            parsed = new JSONArray(this.config.prefs.getString("punch_rejections", "[]"));
        } catch (Throwable error) {
            // Any throwable from parsing is captured as a Result.Failure value instead of
            // propagating.
            parsed = ResultKt.createFailure(error);
        }
        // Unreadable stored data is discarded and replaced by an empty log.
        if (parsed instanceof Result.Failure) {
            this.config.log("rejection_log", "corrupt json dropped");
            // Removing the key lets the next read start from the default "[]" instead of failing
            // again.
            this.config.prefs.edit().remove("punch_rejections").apply();
            parsed = new JSONArray();
        }
        return (JSONArray) parsed;
    }

    /**
     * Gives the stored entries newest first and skips elements that are not objects. A missing reason
     * becomes "unknown", and a missing who becomes a placeholder name.
     */
    public final List<PunchRejection> loadEntries() {
        JSONArray rawRejections = loadRawRejections();
        IntRange until = RangesKt.until(0, rawRejections.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = until.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            // optJSONObject yields null for elements that are not objects, so those indices add
            // nothing.
            JSONObject entryJson = rawRejections.optJSONObject(((IntIterator) it).nextInt());
            PunchRejection punchRejection = null;
            if (entryJson != null) {
                String uuid = entryJson.optString("uuid");
                Intrinsics.checkNotNullExpressionValue(uuid, "optString(...)");
                String who = entryJson.optString("who");
                if (StringsKt.isBlank(who)) {
                    who = "ไม่ทราบชื่อ";
                }
                String direction = entryJson.optString("direction");
                Intrinsics.checkNotNull(direction);
                // An absent key reads as an empty string and a stored JSON null reads as the text
                // "null", so both become a null direction. The message field below follows the
                // same rule.
                if (StringsKt.isBlank(direction) || Intrinsics.areEqual(direction, "null")) {
                    direction = null;
                }
                long punchedAt = entryJson.optLong("punched_at", 0L);
                String reason = entryJson.optString("reason");
                if (StringsKt.isBlank(reason)) {
                    reason = "unknown";
                }
                long recordedAt = entryJson.optLong("recorded_at", 0L);
                String message = entryJson.optString("message");
                Intrinsics.checkNotNull(message);
                if (StringsKt.isBlank(message) || Intrinsics.areEqual(message, "null")) {
                    message = null;
                }
                punchRejection = new PunchRejection(uuid, who, direction, punchedAt, reason, recordedAt, message);
            }
            if (punchRejection != null) {
                arrayList.add(punchRejection);
            }
        }
        // Storage is oldest first because saveEntries appends, so the reversed view puts the
        // newest entry first.
        return CollectionsKt.asReversed(arrayList);
    }

    public final void saveEntries(List<PunchRejection> list) {
        try {
            // An empty list writes nothing and leaves the stored data untouched.
            if (list.isEmpty()) {
                return;
            }
            JSONArray rawRejections = loadRawRejections();
            for (PunchRejection punchRejection : list) {
                rawRejections.put(new JSONObject().put("uuid", punchRejection.uuid).put("who", punchRejection.who).put("direction", punchRejection.direction).put("punched_at", punchRejection.punchedAt).put("reason", punchRejection.reason).put("recorded_at", punchRejection.recordedAt).put("message", punchRejection.message));
            }
            // Only the newest 100 entries are kept.
            JSONArray trimmed = new JSONArray();
            int length = rawRejections.length();
            // Start index of the kept window. With 130 stored entries it is 30, so indices 30 to
            // 129 (100 entries) are copied; with 100 or fewer it is 0 and all are kept. Non-object
            // elements inside the window are dropped.
            int max = Math.max(0, length - 100);
            if (max < rawRejections.length()) {
                while (true) {
                    int i = max + 1;
                    JSONObject entryJson = rawRejections.optJSONObject(max);
                    if (entryJson != null) {
                        trimmed.put(entryJson);
                    }
                    if (i >= length) {
                        break;
                    } else {
                        max = i;
                    }
                }
            }
            this.config.prefs.edit().putString("punch_rejections", trimmed.toString()).apply();
        } catch (Throwable thrown) {
            // Rethrows the original exception unwrapped, checked ones included.
            throw sneakyThrow(thrown);
        }
    }

    public final int countUnseen() {
        // With no seen-at mark stored, the threshold is 0, so every entry with a positive recorded
        // time counts. Entries loaded without recorded_at read as 0 and never count.
        long seenAt = this.config.prefs.getLong("punch_rejections_seen_at", 0L);
        List<PunchRejection> entries = loadEntries();
        if (entries.isEmpty()) {
            return 0;
        }
        int i = 0;
        for (PunchRejection entry : entries) {
            if (entry.recordedAt > seenAt) {
                i++;
            }
        }
        return i;
    }

    /**
     * Casting to the generic throwable type lets a checked exception be thrown from a method that
     * does not declare it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
