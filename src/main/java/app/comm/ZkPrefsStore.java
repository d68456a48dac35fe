/*
 * Persists per-device state as JSON text in one private shared-preferences file, keying each entry
 * by a prefix plus a serial number or other key. Every reader parses inside a try and turns a
 * parse failure into null or into an empty object or array, so corrupt stored text does not throw
 * to callers. appendQueue reads the queue through getQueue, merges new records without duplicates,
 * caps the size and writes it back.
 */
package app.comm;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;

import kotlin.Result.Failure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;

/**
 * Device state kept as JSON strings in shared preferences under the keys "override:", "queue:",
 * "cursor:", "status:", "server_config" and "local_devices".
 */
public final class ZkPrefsStore {

    public final SharedPreferences prefs;

    /**
     * Uses the application context, so the store keeps no reference to the component that created
     * it.
     */
    public ZkPrefsStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("dorvitro_zk", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        this.prefs = prefs;
    }

    // SHA-256 of the prefixed value, joined with the hex byte format
    public static String digestKey(String sn) {
        // Hashes a fixed prefix plus the serial number, encoded as UTF-8. SHA-256 yields 32 bytes;
        // each is turned to text by DisplayFormatter.hexByte and joined with no separator, and the
        // limit of -1 means nothing is truncated. Any failure is rethrown unchanged through
        // sneakyThrow.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = "dorvitro-zk:".concat(sn).getBytes(StandardCharsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digested = digest.digest(bytes);
            Intrinsics.checkNotNullExpressionValue(digested, "digest(...)");
            return ArraysKt.joinToString(digested, "", "", "", -1, "...", DisplayFormatter.hexByte);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null when nothing is stored for this serial number. It also returns null when the
     * JSON is malformed or lacks count, key or ts, because getInt and getString throw on a missing
     * field.
     */
    public Cursor getCursor(String sn) {
        String key = "cursor:".concat(sn);
        String raw = prefs.getString(key, null);
        if (raw == null) {
            return null;
        } else {
            Object resultObject;
            try {
                JSONObject o = new JSONObject(raw);
                int count = o.getInt("count");
                String lastKey = o.getString("key");
                Intrinsics.checkNotNullExpressionValue(lastKey, "getString(...)");
                String lastTs = o.getString("ts");
                Intrinsics.checkNotNullExpressionValue(lastTs, "getString(...)");
                resultObject = new Cursor(count, lastKey, lastTs);
            } catch (Throwable t) {
                resultObject = ResultKt.createFailure(t);
            }

            return (Cursor) (resultObject instanceof Failure ? null : resultObject);
        }
    }

    public JSONObject getServerConfig() {
        String raw = prefs.getString("server_config", null);
        if (raw == null) {
            return null;
        } else {
            Object resultObject;
            try {
                resultObject = new JSONObject(raw);
            } catch (Throwable t) {
                resultObject = ResultKt.createFailure(t);
            }

            return (JSONObject) (resultObject instanceof Failure ? null : resultObject);
        }
    }

    /**
     * A missing entry defaults to an empty array text. Stored text that does not parse yields a
     * new empty array, so callers always receive an array they can add to.
     */
    public JSONArray getQueue(String sn) {
        Intrinsics.checkNotNullParameter(sn, "sn");
        Object raw;
        try {
            raw = new JSONArray(prefs.getString("queue:".concat(sn), "[]"));
        } catch (Throwable t) {
            raw = ResultKt.createFailure(t);
        }

        return (JSONArray) (raw instanceof Failure ? new JSONArray() : raw);
    }

    /**
     * Never returns null: a missing or unparsable status gives a new empty object.
     */
    public JSONObject getStatus(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        String raw = prefs.getString("status:".concat(key), null);
        if (raw != null) {
            Object parsed;
            try {
                parsed = new JSONObject(raw);
            } catch (Throwable t) {
                parsed = ResultKt.createFailure(t);
            }

            JSONObject res = (JSONObject) (parsed instanceof Failure ? null : parsed);
            if (res != null) {
                return res;
            }
        }

        return new JSONObject();
    }

    public JSONArray getLocalDevices() {
        Object raw;
        try {
            raw = new JSONArray(prefs.getString("local_devices", "[]"));
        } catch (Throwable t) {
            raw = ResultKt.createFailure(t);
        }

        return (JSONArray) (raw instanceof Failure ? new JSONArray() : raw);
    }

    /**
     * Returns null when no override is stored or when the stored text is not a JSON object.
     */
    public JSONObject getOverride(String sn) {
        String key = "override:".concat(sn);
        String raw = prefs.getString(key, null);
        if (raw == null) {
            return null;
        } else {
            Object resultObject;
            try {
                resultObject = new JSONObject(raw);
            } catch (Throwable t) {
                resultObject = ResultKt.createFailure(t);
            }

            return (JSONObject) (resultObject instanceof Failure ? null : resultObject);
        }
    }

    /**
     * Returns how many records were appended, counted before trimming, so with a full queue some
     * of them may already be dropped again. An empty list returns 0 without touching storage.
     */
    public int appendQueue(String sn, List<ZkRecord> records) throws JSONException {
        Intrinsics.checkNotNullParameter(records, "records");
        if (records.isEmpty()) {
            return 0;
        }
        JSONArray queue = getQueue(sn);

        // Rebuilds the duplicate set from stored entries as user_id|timestamp strings. Entries
        // that are not objects are skipped.
        HashSet<String> seen = new HashSet<>(queue.length());
        int length = queue.length();
        for (int index = 0; index < length; index++) {
            JSONObject it = queue.optJSONObject(index);
            if (it != null) {
                seen.add(it.optString("user_id") + "|" + it.optString("timestamp"));
            }
        }

        int added = 0;
        for (ZkRecord record : records) {
            // seen.add returns false for a key already present, so records that are already queued
            // and repeats within this batch are both skipped.
            if (seen.add(record.toKey())) {
                queue.put(new JSONObject()
                        .put("user_id", record.userId)
                        .put("timestamp", record.timestamp.toString())
                        .put("state", record.state)
                        .put("verify", record.verify));
                added++;
            }
        }

        // keep only the newest 20000 entries
        if (queue.length() > 20000) {
            JSONArray newQueue = new JSONArray();
            int total = queue.length();
            // Copies only the last 20000 entries. With 20003 entries, copying starts at index 3,
            // which drops the three oldest.
            for (int index = total - 20000; index < total; index++) {
                newQueue.put(queue.get(index));
            }
            queue = newQueue;
        }

        // commit writes synchronously, so the queue is stored before the count is returned.
        this.prefs.edit().putString("queue:".concat(sn), queue.toString()).commit();
        return added;
    }

    public void saveLocalDevices(JSONArray arr) {
        this.prefs.edit().putString("local_devices", arr.toString()).commit();
    }

    /**
     * A null object removes the override, after which getOverride returns null.
     */
    public void saveOverride(String sn, JSONObject obj) {
        SharedPreferences.Editor editor = this.prefs.edit();
        String key = "override:".concat(sn);
        if (obj == null) {
            editor.remove(key);
        } else {
            editor.putString(key, obj.toString());
        }

        editor.commit();
    }

    public void saveStatus(String key, JSONObject s) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(s, "s");
        // apply writes in the background. A status saved here is visible to getStatus at once, but
        // may not yet be on disk.
        this.prefs.edit().putString("status:".concat(key), s.toString()).apply();
    }

    /**
     * Throws the given throwable as-is, checked or not, by casting it to an inferred type
     * parameter. The declared return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
