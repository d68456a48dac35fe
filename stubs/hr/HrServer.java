// Stand-in for the shop's HR server (and for Central, which resolves 6-character pairing codes),
// for the tests and the start command. It is NOT the real server: a small HTTP server on loopback
// that serves exactly the endpoints the kiosk app calls, from state a test sets up with the methods
// below. Every reply is computed from that state and the request; every request is logged.
package stubs.hr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class HrServer {

    /** One HTTP request as the server received it (token = the bearer token, or null). */
    public record Request(String method, String path, String query, String token, String body) {
        /** The body as a JSON object, or null when it is not one. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public record Employee(long id, String name, String nickname, String pin, String code) { }

    /** A paired kiosk: what it sent when it paired, and the token it got. */
    public static final class Device {
        public final String uuid, name, apiToken, appVersion;
        public final long employeeId;   // the employee an invite login bound it to, else 0
        int failedPins;
        long pinLockedUntil;

        Device(String uuid, String name, String apiToken, String appVersion, long employeeId) {
            this.uuid = uuid; this.name = name; this.apiToken = apiToken; this.appVersion = appVersion;
            this.employeeId = employeeId;
        }
    }

    /** An accepted punch. */
    public record Punch(String clientUuid, long employeeId, String direction, String method, long atMs,
            boolean anchorLost, boolean offline, String deviceUuid) { }

    public static final int MAX_PIN_TRIES = 5;
    public static final long PIN_LOCK_MS = 5 * 60_000L;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final DateTimeFormatter PUNCHED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter ZK_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int port;

    // Store and policy (what bootstrap reports).
    private long storeId = 1;
    private String storeName = "Demo Shop";
    private String timezone = "Asia/Bangkok";
    private long clockOffsetMs;
    private boolean qrEnabled, mobileEnabled;
    private int minGapSeconds = 60;
    private int qrRotateSeconds = 60;

    private final Map<String, String> pairingCodes = new LinkedHashMap<>();   // code -> app key, or "used"/"expired"
    private final Map<String, Boolean> centralCodes = new LinkedHashMap<>();  // code -> still unused
    private final Map<String, Device> devices = new LinkedHashMap<>();        // api token -> device
    private final Map<Long, Employee> employees = new LinkedHashMap<>();
    private static final int INVITE_ACTIVE = 0, INVITE_USED = 1, INVITE_REVOKED = 2, INVITE_EXPIRED = 3;
    private final Map<String, long[]> invites = new LinkedHashMap<>();        // token -> {employee id, state}
    private final Map<String, Long> badges = new LinkedHashMap<>();           // badge token -> employee id
    private final List<Punch> punches = new ArrayList<>();
    private final Map<String, JSONObject> results = new LinkedHashMap<>();   // client_uuid -> result sent
    private final List<String> qrPayloads = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();

    // Scanner (ZK) state.
    private final Map<String, JSONObject> zkDevices = new LinkedHashMap<>();  // sn -> config entry
    private final Map<String, JSONObject> zkPending = new LinkedHashMap<>();  // sn -> {sn, ip, port}
    private final List<JSONObject> zkHeartbeats = new ArrayList<>();
    private final Map<String, JSONObject> zkRecords = new LinkedHashMap<>();  // sn|user_id|timestamp -> record
    private int zkConfigStatus = 200;
    private String zkConfigError;

    // Release offered to the app.
    private int releaseCode;
    private String releaseVersion, releaseNotes, releaseSha;
    private byte[] releaseApk;
    private boolean releaseMandatory;

    // ---- life cycle ------------------------------------------------------------------------

    /** Starts on the last port used, or on a free one the first time. */
    public HrServer start() throws IOException { return start(port); }

    /** Starts on 127.0.0.1:port (0 picks a free port). State is kept across stop/start. */
    public synchronized HrServer start(int port) throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    /** Stops answering (the shop is unreachable); start() brings it back on the same port. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    /** stop() then start() on the same port. */
    public HrServer restart() throws IOException {
        stop();
        return start();
    }

    public synchronized String baseUrl() { return "http://127.0.0.1:" + port; }
    public synchronized int port() { return port; }

    // ---- seeding: store, clock, policy -----------------------------------------------------

    /** Store id and name as bootstrap, time and the invite preview report them. */
    public synchronized void setStore(long id, String name) { storeId = id; storeName = name; }
    /** The zone punched_at is written in and scanner device times are read in (default Asia/Bangkok). */
    public synchronized void setTimezone(String zone) { timezone = zone; }
    /** Shifts the server clock (epoch_ms, punch times, PIN lock, scanner skew) by this many ms. */
    public synchronized void setClockOffset(long ms) { clockOffsetMs = ms; }
    public synchronized long now() { return System.currentTimeMillis() + clockOffsetMs; }

    /** Bootstrap's policy; QR badge punches are rejected and /kiosk/qr is 403 while disabled. */
    public synchronized void setPolicy(boolean qrPunchEnabled, boolean mobilePunchEnabled, int minPunchGapSeconds) {
        qrEnabled = qrPunchEnabled; mobileEnabled = mobilePunchEnabled; minGapSeconds = minPunchGapSeconds;
    }

    /** rotate_after of /api/hr/kiosk/qr, in seconds. */
    public synchronized void setQrRotateSeconds(int seconds) { qrRotateSeconds = seconds; }

    // ---- seeding: pairing ------------------------------------------------------------------

    /** An 8-character code for POST /api/devices/claim, issued for appKey ("hr_kiosk" fits). Used up on claim. */
    public synchronized String issuePairingCode(String appKey) {
        String code = randomCode(8);
        pairingCodes.put(code, appKey);
        return code;
    }

    /** Makes a pairing code answer 410 as expired. */
    public synchronized void expirePairingCode(String code) { pairingCodes.put(code, "expired"); }

    /** A 6-character code for Central's /api/pairing/resolve; resolving it uses it up. */
    public synchronized String issueCentralCode() {
        String code = randomCode(6);
        centralCodes.put(code, true);
        return code;
    }

    /** The pairing QR / deep link for a pairing code. */
    public synchronized String pairingUri(String code) {
        return "dorvitro://pair?host=" + baseUrl() + "&token=" + code;
    }

    /** Kiosks paired so far (claim or invite login), in order. */
    public synchronized List<Device> devices() { return new ArrayList<>(devices.values()); }
    /** Forgets every api token: the next /api/hr/* call of any kiosk gets 401. */
    public synchronized void revokeDevices() { devices.clear(); }

    // ---- seeding: staff, invites, badges ---------------------------------------------------

    /** An employee whose code (invite preview, scanner user id) is the id. PINs may be shared (409). */
    public synchronized void addEmployee(long id, String name, String nickname, String pin) {
        addEmployee(id, name, nickname, pin, String.valueOf(id));
    }

    public synchronized void addEmployee(long id, String name, String nickname, String pin, String code) {
        employees.put(id, new Employee(id, name, nickname, pin, code));
    }

    /** An invite token (32 characters) for employeeId; it revokes that employee's older invites. */
    public synchronized String issueInvite(long employeeId) {
        for (long[] invite : invites.values()) {
            if (invite[0] == employeeId && invite[1] == INVITE_ACTIVE) invite[1] = INVITE_REVOKED;
        }
        String token = randomToken(32);
        invites.put(token, new long[]{employeeId, INVITE_ACTIVE});
        return token;
    }

    public synchronized void revokeInvite(String token) { invites.get(token)[1] = INVITE_REVOKED; }
    public synchronized void expireInvite(String token) { invites.get(token)[1] = INVITE_EXPIRED; }
    /** The link staff paste or scan: <base>/staff/join/<token>. */
    public synchronized String inviteLink(String token) { return baseUrl() + "/staff/join/" + token; }

    /** A badge token for employeeId; the badge QR reads "dorvitro:emp:" + token. */
    public synchronized String addBadge(long employeeId) {
        String token = randomToken(24);
        badges.put(token, employeeId);
        return token;
    }

    // ---- inspection: punches and requests --------------------------------------------------

    public synchronized List<Punch> punches() { return new ArrayList<>(punches); }
    /** The result given for each client_uuid (status accepted or rejected, reason). */
    public synchronized Map<String, JSONObject> results() { return new LinkedHashMap<>(results); }
    /** Payloads handed out by /api/hr/kiosk/qr, oldest first. */
    public synchronized List<String> qrPayloads() { return new ArrayList<>(qrPayloads); }
    public synchronized List<Request> requests() { return new ArrayList<>(requests); }

    /** The requests to one path (without query), oldest first. */
    public synchronized List<Request> requests(String path) {
        return requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    public synchronized void clearRequests() { requests.clear(); }

    // ---- seeding: fingerprint scanners -----------------------------------------------------

    /**
     * A scanner bound to this store, listed by /api/hr/zk/config (and taken off the pending list).
     * The entry is returned so a test may change "timezone", "poll_seconds", "ip" and so on.
     */
    public synchronized JSONObject addZkDevice(String sn, String name, String ip, int port, long commKey) {
        JSONObject d = obj("sn", sn, "name", name, "ip", ip, "port", port, "comm_key", commKey,
                "timezone", timezone, "poll_seconds", 30);
        zkDevices.put(sn, d);
        zkPending.remove(sn);
        return d;
    }

    /** A scanner that reported in but is not bound to a store yet. */
    public synchronized void addPendingZkDevice(String sn, String ip) { zkPending.put(sn, obj("sn", sn, "ip", ip)); }

    /** Makes /api/hr/zk/config answer status (403 or 404) with {"error": error}; 200 restores it. */
    public synchronized void setZkConfigStatus(int status, String error) {
        zkConfigStatus = status; zkConfigError = error;
    }

    /** Heartbeat bodies received, each with "received_at" and "clock_skew_seconds" added. */
    public synchronized List<JSONObject> zkHeartbeats() { return new ArrayList<>(zkHeartbeats); }
    /** Attendance records kept from /attlog, each with "sn" and "employee_id" (0 = unmatched). */
    public synchronized List<JSONObject> zkRecords() { return new ArrayList<>(zkRecords.values()); }

    // ---- seeding: app release --------------------------------------------------------------

    /** Offers a release of hr_kiosk; the APK bytes are served at download_url, sha256 is theirs. */
    public synchronized void setRelease(int versionCode, String version, byte[] apk, boolean mandatory, String notes) {
        releaseCode = versionCode; releaseVersion = version; releaseApk = apk;
        releaseMandatory = mandatory; releaseNotes = notes; releaseSha = sha256(apk);
    }

    /** Replaces the sha256 the manifest reports (to make it wrong). */
    public synchronized void setReleaseSha256(String sha) { releaseSha = sha; }
    public synchronized void removeRelease() { releaseApk = null; }

    // ---- demo seed for the start command ---------------------------------------------------

    /** Seeds a small shop and returns what it issued: pairing_code, central_code, invite_link, badge_qr, pins. */
    public synchronized Map<String, String> seedDemo() {
        setPolicy(true, true, 60);
        addEmployee(1, "Somchai Jaidee", "Chai", "123456");
        addEmployee(2, "Suda Meesuk", "Da", "654321");
        Map<String, String> out = new LinkedHashMap<>();
        out.put("base_url", baseUrl());
        out.put("pairing_code", issuePairingCode("hr_kiosk"));
        out.put("pairing_uri", pairingUri(issuePairingCode("hr_kiosk")));
        out.put("central_code", issueCentralCode());
        out.put("invite_link", inviteLink(issueInvite(2)));
        out.put("badge_qr", "dorvitro:emp:" + addBadge(1));
        out.put("pins", "123456 (Chai), 654321 (Da)");
        return out;
    }

    public static void main(String[] args) throws Exception {
        HrServer hr = new HrServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        hr.seedDemo().forEach((key, value) -> System.out.println(key + "=" + value));
        System.out.println("central_url=" + hr.baseUrl() + " (the same server answers Central)");
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private record Reply(int status, byte[] body, String type) { }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), token, body);
            synchronized (this) {
                requests.add(req);
                reply = route(req);
            }
        } catch (Exception e) {
            reply = json(500, obj("error", "server_error", "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request r) throws Exception {
        String p = r.path;
        boolean post = "POST".equals(r.method);
        if (post && p.equals("/api/pairing/resolve")) return resolve(body(r));
        if (post && p.equals("/api/devices/claim")) return claim(body(r));
        if (p.equals("/api/app-releases/latest")) return latestRelease(r.query);
        if (p.startsWith("/downloads/")) return download(p);
        if (p.startsWith("/api/hr/staff/join/")) return invitePreview(p.substring("/api/hr/staff/join/".length()));
        if (post && p.equals("/api/hr/staff/login")) return inviteLogin(body(r));
        if (!p.startsWith("/api/hr/")) return json(404, obj("error", "not_found"));
        Device device = r.token == null ? null : devices.get(r.token);
        if (device == null) return json(401, obj("error", "unauthenticated"));
        if (p.equals("/api/hr/bootstrap")) return bootstrap(device, true);
        if (p.equals("/api/hr/time")) return bootstrap(device, false);
        if (post && p.equals("/api/hr/auth/pin")) return authPin(device, body(r));
        if (post && p.equals("/api/hr/punch")) return punchOne(device, body(r));
        if (post && p.equals("/api/hr/punch/batch")) return punchBatch(device, body(r));
        if (p.equals("/api/hr/kiosk/qr")) return kioskQr();
        if (p.equals("/api/hr/zk/config")) return zkConfig();
        if (post && p.equals("/api/hr/zk/heartbeat")) return zkHeartbeat(body(r));
        if (post && p.equals("/api/hr/zk/attlog")) return zkAttlog(body(r));
        return json(404, obj("error", "not_found"));
    }

    private static JSONObject body(Request r) {
        JSONObject o = r.json();
        return o != null ? o : new JSONObject();
    }

    // ---- pairing ---------------------------------------------------------------------------

    private Reply resolve(JSONObject in) {
        String code = in.optString("code").trim().toUpperCase();
        if (!Boolean.TRUE.equals(centralCodes.get(code))) return json(404, obj("error", "code_not_found"));
        centralCodes.put(code, false);
        return json(200, obj("server_url", baseUrl(), "token", issuePairingCode("hr_kiosk")));
    }

    private Reply claim(JSONObject in) {
        String code = in.optString("pairing_token").trim().toUpperCase();
        String state = pairingCodes.get(code);
        if (state == null) return json(404, obj("error", "invalid_code"));
        if (state.equals("used") || state.equals("expired")) return json(410, obj("error", "code_" + state));
        if (!state.equals(in.optString("app_key"))) return json(422, obj("error", "wrong_app", "app_key", state));
        pairingCodes.put(code, "used");
        Device d = newDevice(in.optString("device_uuid"), in.optString("name"), in.optString("app_version"), 0);
        return json(200, obj("api_token", d.apiToken, "server_url", baseUrl(), "device_uuid", d.uuid, "store_id", storeId));
    }

    private Device newDevice(String uuid, String name, String appVersion, long employeeId) {
        String id = uuid == null || uuid.isBlank() || uuid.equals("null") ? UUID.randomUUID().toString() : uuid;
        devices.values().removeIf(d -> d.uuid.equals(id));   // one token per kiosk: the old one stops working
        Device d = new Device(id, name, randomToken(40), appVersion, employeeId);
        devices.put(d.apiToken, d);
        return d;
    }

    private Reply inviteError(String token) {
        long[] invite = invites.get(token);
        if (invite == null) return json(404, obj("error", "invite_invalid"));
        if (invite[1] == INVITE_USED) return json(410, obj("error", "invite_used"));
        if (invite[1] == INVITE_REVOKED) return json(410, obj("error", "invite_revoked"));
        if (invite[1] == INVITE_EXPIRED) return json(410, obj("error", "invite_expired"));
        if (!employees.containsKey(invite[0])) return json(404, obj("error", "invite_invalid"));
        return null;
    }

    private Reply invitePreview(String token) {
        Reply error = inviteError(token);
        if (error != null) return error;
        Employee e = employees.get(invites.get(token)[0]);
        return json(200, obj("employee", employeeJson(e), "store_name", storeName, "store", storeJson()));
    }

    private Reply inviteLogin(JSONObject in) {
        String token = in.optString("token");
        Reply error = inviteError(token);
        if (error != null) return error;
        long[] invite = invites.get(token);
        invite[1] = INVITE_USED;
        Employee e = employees.get(invite[0]);
        Device d = newDevice(in.optString("device_uuid"), in.optString("device_name"), in.optString("app_version"), e.id);
        return json(200, obj("api_token", d.apiToken, "server_url", baseUrl(), "device_uuid", d.uuid,
                "store_id", storeId, "employee", employeeJson(e)));
    }

    // ---- kiosk -----------------------------------------------------------------------------

    private Reply bootstrap(Device d, boolean full) {
        JSONObject out = obj("epoch_ms", now(), "store_name", storeName, "store_id", storeId);
        if (full) {
            put(out, "store", storeJson());
            put(out, "policy", obj("min_punch_gap_seconds", minGapSeconds, "qr_punch_enabled", qrEnabled,
                    "mobile_punch_enabled", mobileEnabled, "max_offline_age_hours", 72));
            put(out, "device", obj("uuid", d.uuid, "name", d.name,
                    "employee_id", d.employeeId > 0 ? (Object) d.employeeId : JSONObject.NULL));
        }
        return json(200, out);
    }

    private Reply authPin(Device d, JSONObject in) {
        long now = now();
        if (d.failedPins >= MAX_PIN_TRIES && now < d.pinLockedUntil) {
            return json(429, obj("error", "too_many_attempts", "retry_after", (d.pinLockedUntil - now + 999) / 1000));
        }
        if (d.failedPins >= MAX_PIN_TRIES) d.failedPins = 0;   // the lock has run out
        List<Employee> found = byPin(in.optString("pin"));
        if (found.isEmpty()) {
            d.failedPins++;
            if (d.failedPins >= MAX_PIN_TRIES) d.pinLockedUntil = now + PIN_LOCK_MS;
            return json(401, obj("error", "invalid_pin"));
        }
        if (found.size() > 1) return json(409, obj("error", "pin_ambiguous"));
        d.failedPins = 0;
        Employee e = found.get(0);
        Punch last = lastPunch(e.id, Long.MAX_VALUE);
        JSONObject out = obj("employee", employeeJson(e), "next_direction", nextDirection(last));
        if (last != null) put(out, "last_punch", obj("direction", last.direction, "punched_at", formatPunchedAt(last.atMs)));
        return json(200, out);
    }

    private List<Employee> byPin(String pin) {
        List<Employee> out = new ArrayList<>();
        for (Employee e : employees.values()) if (!pin.isEmpty() && pin.equals(e.pin)) out.add(e);
        return out;
    }

    private Reply punchOne(Device d, JSONObject in) {
        JSONObject result = punch(d, in);
        if ("rejected".equals(result.optString("status"))) return json(422, result);
        return json(200, result);
    }

    private Reply punchBatch(Device d, JSONObject in) {
        JSONArray list = in.optJSONArray("punches");
        if (list == null) return json(422, obj("error", "invalid_payload"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            out.put(p == null ? obj("status", "rejected", "reason", "invalid_payload") : punch(d, p));
        }
        return json(200, obj("results", out));
    }

    /** Applies one wire punch and returns its result item; the same client_uuid gets the same outcome. */
    private JSONObject punch(Device d, JSONObject p) {
        String uuid = p.optString("client_uuid");
        if (uuid.isBlank()) return obj("status", "rejected", "reason", "invalid_payload");
        JSONObject earlier = results.get(uuid);
        if (earlier != null) {
            JSONObject again = copy(earlier);
            if ("accepted".equals(earlier.optString("status"))) put(again, "status", "duplicate");
            return again;
        }
        long at = parseTime(p.optString("device_punched_at"));
        String reason = null;
        Employee e = null;
        String method = p.optString("method");
        if (p.optLong("employee_id", 0) > 0) {
            e = employees.get(p.optLong("employee_id"));
            if (e == null) reason = "employee_not_found";
        } else if (!p.optString("qr_token").isEmpty()) {
            Long id = badges.get(p.optString("qr_token"));
            e = id == null || !qrEnabled ? null : employees.get(id);
            if (e == null) reason = "invalid_qr";
        } else if (!p.optString("pin").isEmpty()) {
            List<Employee> found = byPin(p.optString("pin"));
            if (found.size() == 1) e = found.get(0);
            else reason = found.isEmpty() ? "invalid_pin" : "pin_ambiguous";
        } else {
            reason = "employee_not_resolved";
        }
        String direction = p.optString("direction");
        if (reason == null) {
            if (direction.isEmpty()) direction = nextDirection(lastPunch(e.id, at));
            if (!direction.matches("in|out|break_start|break_end")) reason = "invalid_payload";
        }
        if (reason == null && minGapSeconds > 0) {
            for (Punch q : punches) {
                if (q.employeeId == e.id && q.direction.equals(direction) && Math.abs(at - q.atMs) <= minGapSeconds * 1000L) {
                    reason = "too_soon";
                    break;
                }
            }
        }
        JSONObject result;
        if (reason != null) {
            result = obj("client_uuid", uuid, "status", "rejected", "reason", reason);
        } else {
            boolean anchorLost = p.optBoolean("anchor_lost");
            punches.add(new Punch(uuid, e.id, direction, method, at, anchorLost, p.optBoolean("offline"), d.uuid));
            result = obj("client_uuid", uuid, "status", "accepted", "employee", employeeJson(e),
                    "direction", direction, "punched_at", formatPunchedAt(at), "needs_confirmation", anchorLost);
        }
        results.put(uuid, result);
        return copy(result);
    }

    /** The employee's latest accepted punch at or before atMs. */
    private Punch lastPunch(long employeeId, long atMs) {
        Punch last = null;
        for (Punch q : punches) {
            if (q.employeeId == employeeId && q.atMs <= atMs && (last == null || q.atMs >= last.atMs)) last = q;
        }
        return last;
    }

    /** in -> out -> in; a break start is followed by its end, and a break end by out. */
    private static String nextDirection(Punch last) {
        if (last == null) return "in";
        if (last.direction.equals("break_start")) return "break_end";
        return last.direction.matches("in|break_end") ? "out" : "in";
    }

    private Reply kioskQr() {
        if (!mobileEnabled) return json(403, obj("error", "feature_not_enabled"));
        String payload = "dorvitro:kiosk:" + storeId + ":" + (qrPayloads.size() + 1) + ":" + randomToken(16);
        qrPayloads.add(payload);
        return json(200, obj("payload", payload, "rotate_after", qrRotateSeconds,
                "expires_at", formatPunchedAt(now() + qrRotateSeconds * 1000L)));
    }

    // ---- fingerprint scanners --------------------------------------------------------------

    private Reply zkConfig() {
        if (zkConfigStatus != 200) return json(zkConfigStatus, obj("error", zkConfigError == null ? "forbidden" : zkConfigError));
        JSONArray list = new JSONArray();
        for (JSONObject d : zkDevices.values()) list.put(copy(d));
        JSONArray pending = new JSONArray();
        for (JSONObject d : zkPending.values()) pending.put(copy(d));
        return json(200, obj("devices", list, "pending", pending, "store_id", storeId, "server_time", now()));
    }

    private Reply zkHeartbeat(JSONObject in) {
        String sn = in.optString("sn");
        if (sn.isBlank()) return json(422, obj("error", "sn_required"));
        JSONObject device = zkDevices.get(sn);
        if (device == null) zkPending.putIfAbsent(sn, obj("sn", sn, "ip", in.optString("ip"), "port", in.optInt("port", 4370)));
        long deviceMs = in.isNull("device_time") ? -1 : zkMillis(in.optString("device_time"), device);
        Object skew = deviceMs < 0 ? JSONObject.NULL : (Object) Math.round((deviceMs - now()) / 1000.0);
        JSONObject seen = copy(in);
        put(seen, "received_at", now());
        put(seen, "clock_skew_seconds", skew);
        zkHeartbeats.add(seen);
        return json(200, obj("status", device != null ? "ok" : "pending", "accept_punches", device != null,
                "clock_skew_seconds", skew));
    }

    private Reply zkAttlog(JSONObject in) {
        String sn = in.optString("sn");
        if (zkPending.containsKey(sn)) return json(409, obj("error", "device_pending"));
        JSONObject device = zkDevices.get(sn);
        if (device == null) return json(409, obj("error", "device_not_registered"));
        JSONArray records = in.optJSONArray("records");
        int created = 0, duplicate = 0, held = 0, rejected = 0, flagged = 0;
        LinkedHashSet<String> unmatched = new LinkedHashSet<>();
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject rec = records.optJSONObject(i);
            String userId = rec == null ? "" : rec.optString("user_id").trim();
            long atMs = rec == null ? -1 : zkMillis(rec.optString("timestamp"), device);
            if (userId.isEmpty() || atMs < 0) {
                rejected++;
                continue;
            }
            String key = sn + "|" + userId + "|" + rec.optString("timestamp");
            if (zkRecords.containsKey(key)) {
                duplicate++;
                continue;
            }
            long employeeId = 0;
            for (Employee e : employees.values()) if (userId.equals(e.code)) employeeId = e.id;
            JSONObject kept = copy(rec);
            put(kept, "sn", sn);
            put(kept, "employee_id", employeeId);
            zkRecords.put(key, kept);
            if (employeeId == 0) {
                held++;
                unmatched.add(userId);
            } else {
                created++;
                if (atMs > now() + 5 * 60_000L) flagged++;   // stamped in the future by a fast clock
            }
        }
        return json(200, obj("created", created, "duplicate", duplicate, "held", held, "rejected_count", rejected,
                "time_flagged", flagged, "unmatched", new JSONArray(unmatched)));
    }

    /** A scanner time ("yyyy-MM-dd HH:mm:ss" in the device's zone) in epoch ms, or -1 when unreadable. */
    private long zkMillis(String text, JSONObject device) {
        try {
            ZoneId zone = ZoneId.of(device != null ? device.optString("timezone", timezone) : timezone);
            return LocalDateTime.parse(text, ZK_TIME).atZone(zone).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- app release -----------------------------------------------------------------------

    /** The release for ?app_key=hr_kiosk (404 for another app or when none is offered). */
    private Reply latestRelease(String query) {
        boolean ours = query != null && ("&" + query + "&").contains("&app_key=hr_kiosk&");
        if (releaseApk == null || !ours) return json(404, obj("ok", false, "error", "no_release"));
        return json(200, obj("ok", true, "app_key", "hr_kiosk", "version", releaseVersion, "version_code", releaseCode,
                "download_url", baseUrl() + apkPath(),
                "sha256", releaseSha, "size", releaseApk.length, "mandatory", releaseMandatory,
                "release_notes", releaseNotes == null ? JSONObject.NULL : releaseNotes));
    }

    private String apkPath() { return "/downloads/hr_kiosk-" + releaseCode + ".apk"; }

    private Reply download(String path) {
        if (releaseApk == null || !path.equals(apkPath())) return json(404, obj("error", "not_found"));
        return new Reply(200, releaseApk, "application/vnd.android.package-archive");
    }

    // ---- helpers ---------------------------------------------------------------------------

    private JSONObject storeJson() { return obj("id", storeId, "name", storeName, "timezone", timezone); }

    private static JSONObject employeeJson(Employee e) {
        return obj("id", e.id, "name", e.name, "nickname", e.nickname == null ? JSONObject.NULL : e.nickname, "code", e.code);
    }

    private String formatPunchedAt(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.of(timezone)).format(PUNCHED_AT);
    }

    /** An ISO time with offset ("2024-05-01T01:02:03.456Z"); the server clock when missing or unreadable. */
    private long parseTime(String iso) {
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (Exception e) {
            return now();
        }
    }

    private String randomCode(int length) {
        String code;
        do {
            code = random(CODE_CHARS, length);
        } while (pairingCodes.containsKey(code) || centralCodes.containsKey(code));
        return code;
    }

    private String randomToken(int length) { return random(TOKEN_CHARS, length); }

    private String random(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
}
