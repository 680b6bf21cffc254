/*
 * Stand-in for the app's hub server and release server (not the real one). One HTTPS listener
 * (JDK HttpsServer) answers both https://hub.example and https://code.veyro.example, told apart by
 * the Host header. The hub part does sign-in (a user list with passwords, the browser sign-in page
 * approves at once), the cookie session, audio with Range, covers, the resume event stream, and
 * hands the music API to HubState. The release part serves the latest release, its
 * veyro-update.json manifest and the APK given at start-up. Tests and ./run drive it through the
 * public methods below.
 */
package hub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HubServer {
    static final String HUB = HubState.HUB;
    static final String RELEASE_HOST = "code.veyro.example";
    static final String REDIRECT = HUB + "/auth/callback";
    static final String LATEST = "/api/v1/repos/veyro/veyro-android/releases/latest";
    static final String DOWNLOADS = "/veyro/veyro-android/releases/download/";
    static final long SESSION_SECONDS = 2_592_000L;

    private static final class Session { final long user, expires; Session(long user, long expires) { this.user = user; this.expires = expires; } }
    private static final class Transaction {
        String id, state, challenge, returnUri, code; long expires, user; boolean used;
    }
    private static final class Release { String name; int code; Path apk; String sha; }

    private final HubState state;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, Long> streamCuts = new ConcurrentHashMap<>();
    private final Map<String, Integer> streamStatuses = new ConcurrentHashMap<>();
    private final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    private final List<JSONObject> log = new ArrayList<>();
    private volatile boolean available = true, stopped;
    private volatile int unavailableStatus;
    private volatile List<String> capabilities = List.of("smart_shuffle_v1", "smart_shuffle_hub_playlists_v1");
    private volatile String ssoUser, ssoError;
    private volatile Release release;
    private Path apkPath;
    private String releaseCacheKey = "";
    private long releaseSize;
    private String releaseSha = "";

    private HubServer(int port, Path keystore, char[] password, Path data) throws IOException {
        try {
            state = new HubState(data);
        } catch (JSONException e) {
            throw new IOException("Invalid hub data " + data, e);
        }
        ssoUser = state.users.values().iterator().next().username;
        JSONObject configured = state.release;
        if (configured != null) setLatestRelease(configured.optString("version_name"), configured.optInt("version_code"), null, null);
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load the hub keystore " + keystore, e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "hub-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    // -------------------------------------------------------------------------- control (public)

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port) with a PKCS12 keystore and the data file. */
    public static HubServer start(int port, Path keystore, char[] password, Path data) throws IOException {
        HubServer hub = new HubServer(port, keystore, password, data);
        hub.server.start();
        return hub;
    }

    private static HubServer shared;

    /**
     * For tests: a fresh stand-in started as launch starts it (from the hub.* system properties),
     * replacing the one an earlier test started, so every test begins from the data file.
     */
    public static synchronized HubServer fresh() throws IOException {
        if (shared != null) shared.stop();
        shared = launch();
        return shared;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    /** false: every request is dropped without an answer (as a hub that is down), or answered with setUnavailableStatus. */
    public void setAvailable(boolean value) { available = value; }

    /** Status sent while unavailable; 0 (the default) drops the connection instead. */
    public void setUnavailableStatus(int status) { unavailableStatus = status; }

    /** The audio of ref stops after this many bytes of a response (the connection is closed); a negative value clears it. */
    public void setStreamCutAfter(String ref, long bytes) {
        if (bytes < 0) streamCuts.remove(ref); else streamCuts.put(ref, bytes);
    }

    /** The audio of ref is answered with this status (e.g. 404) instead; 0 clears it. */
    public void setStreamStatus(String ref, int status) {
        if (status == 0) streamStatuses.remove(ref); else streamStatuses.put(ref, status);
    }

    /** Ends every session of the user; their next call gets 401. */
    public void revokeSessions(String username) {
        long id = state.user(username).id;
        sessions.values().removeIf(session -> session.user == id);
    }

    public void setCapabilities(List<String> values) { capabilities = List.copyOf(values); }

    /** The user the browser sign-in page approves (the first user of the data file by default). */
    public void setSsoUser(String username) { ssoUser = state.user(username).username; }

    /** An error the browser sign-in page returns instead of a code (e.g. identity_not_linked); null clears it. */
    public void setSsoError(String error) { ssoError = error; }

    /** The wave start, and the next calls after it, answer "pending" this many times in all before tracks come. */
    public void setWavePending(int replies) { synchronized (state) { state.wavePending = Math.max(0, replies); } }

    /**
     * The release the release server publishes. versionName null publishes none (404). apk null keeps
     * the APK given at start-up; a missing APK file also publishes none. sha256Override (or null)
     * replaces the digest written in the manifest.
     */
    public synchronized void setLatestRelease(String versionName, int versionCode, Path apk, String sha256Override) {
        if (apk != null) apkPath = apk;
        Release next = new Release();
        next.name = versionName; next.code = versionCode; next.apk = apkPath; next.sha = sha256Override;
        release = versionName == null ? null : next;
    }

    /** "METHOD path?query" of every request seen, oldest first. */
    public List<String> requests() {
        List<String> out = new ArrayList<>();
        synchronized (log) { for (JSONObject entry : log) out.add(entry.optString("method") + " " + entry.optString("path")); }
        return out;
    }

    /** Every request seen: method, host, path, user (0 when none), range, prefetch, body (text). */
    public List<JSONObject> requestLog() { synchronized (log) { return new ArrayList<>(log); } }

    public void clearRequests() { synchronized (log) { log.clear(); } }

    /** What the user would get from GET pathAndQuery on the hub API (e.g. "/api/playlists/11", "/api/resume", "/api/starred"). */
    public String read(String username, String pathAndQuery) {
        URI uri = URI.create(pathAndQuery);
        try {
            return state.api(state.user(username), "GET", uri.getRawPath(), HubState.query(uri.getRawQuery()), null).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A change the user makes from another device (e.g. "POST", "/api/playlists/11/reorder", a JSON body); the answer as text. */
    public String write(String username, String method, String pathAndQuery, String body) {
        URI uri = URI.create(pathAndQuery);
        try {
            return state.api(state.user(username), method, uri.getRawPath(), HubState.query(uri.getRawQuery()), new JSONObject(body)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The play events the app sent for the user, oldest first. */
    public List<JSONObject> playEvents(String username) {
        synchronized (state) { return state.events(state.user(username).id); }
    }

    // ---------------------------------------------------------------------------- start (./run)

    /**
     * Starts the stand-in for ./run (its device stand-in calls this) from -Dhub.name=value
     * properties: port (443), keystore (target/hub/hub.p12), data (stubs/hub/hub-data.json), apk
     * (none), version (from the data file), code (from the data file).
     */
    public static HubServer launch() throws IOException {
        HubServer hub = start(Integer.getInteger("hub.port", 443), Paths.get(System.getProperty("hub.keystore", "target/hub/hub.p12")),
            "changeit".toCharArray(), Paths.get(System.getProperty("hub.data", "stubs/hub/hub-data.json")));
        String apk = System.getProperty("hub.apk");
        Release current = hub.release;
        String version = System.getProperty("hub.version", current == null ? null : current.name);
        int code = Integer.getInteger("hub.code", current == null ? 0 : current.code);
        hub.setLatestRelease(version, code, apk == null ? null : Paths.get(apk), null);
        return hub;
    }

    // ---------------------------------------------------------------------------------- plumbing

    private static final class Answer extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        Answer(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private static JSONObject error(String code) { return new JSONObject(Map.of("error", code)); }

    private void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod(), rawPath = uri.getRawPath();
            String target = rawPath + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
            String text = new String(raw, StandardCharsets.UTF_8);
            HubState.User user = user(ex);
            synchronized (log) {
                log.add(new JSONObject().put("method", method).put("host", host).put("path", target).put("user", user == null ? 0 : user.id)
                    .put("range", String.valueOf(ex.getRequestHeaders().getFirst("Range")))
                    .put("prefetch", "1".equals(ex.getRequestHeaders().getFirst("X-Veyro-Prefetch"))).put("body", text));
            }
            if (!available) {
                if (unavailableStatus > 0) send(ex, unavailableStatus, error("unavailable"));
                return; // without headers, close() drops the connection
            }
            if (host.equals(RELEASE_HOST)) { releaseServer(ex, method, rawPath); return; }
            JSONObject body = null;
            if (!text.isBlank()) {
                try { body = new JSONObject(text); } catch (Exception e) { throw new Answer(400, error("invalid_json")); }
            }
            hub(ex, method, rawPath, HubState.query(uri.getRawQuery()), body, user);
        } catch (Answer answer) {
            send(ex, answer.status, answer.body);
        } catch (HubState.Fail fail) {
            send(ex, fail.status, error(fail.getMessage()));
        } catch (Exception e) {
            send(ex, 500, error(e.getClass().getSimpleName()));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, Object body) {
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException | RuntimeException ignored) {
            // the client went away, or headers were already sent
        }
    }

    private static void bytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private HubState.User user(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? List.<String>of() : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length != 2 || !pair[0].equals("hm_session")) continue;
                Session session = sessions.get(pair[1]);
                if (session != null && session.expires > System.currentTimeMillis()) return state.users.get(session.user);
            }
        }
        return null;
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String session(HubState.User user) {
        String token = token();
        sessions.put(token, new Session(user.id, System.currentTimeMillis() + SESSION_SECONDS * 1000));
        return token;
    }

    // -------------------------------------------------------------------------------------- hub

    private void hub(HttpExchange ex, String method, String path, Map<String, String> q, JSONObject body, HubState.User user)
            throws IOException, JSONException {
        if (path.equals("/healthz")) { send(ex, 200, new JSONObject().put("capabilities", new JSONArray(capabilities))); return; }
        if (path.equals("/auth/callback")) {
            bytes(ex, 200, "text/html; charset=utf-8", "<!doctype html><title>Veyro</title><p>Вход выполнен. Вернитесь в приложение.</p>"
                .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/api/auth/")) { send(ex, 200, auth(ex, method, path.substring("/api/auth/".length()), q, body, user)); return; }
        if (path.startsWith("/api/nd/cover/")) { bytes(ex, 200, "image/png", png(path.substring("/api/nd/cover/".length()))); return; }
        if (user == null) throw new Answer(401, error("unauthorized"));
        if (path.equals("/api/listen/stream") && method.equals("GET")) { stream(ex, q.getOrDefault("ref", "")); return; }
        if (path.equals("/api/events") && method.equals("GET")) { events(ex, user); return; }
        send(ex, 200, state.api(user, method, path, q, body));
    }

    private JSONObject auth(HttpExchange ex, String method, String call, Map<String, String> q, JSONObject body, HubState.User user)
            throws JSONException {
        JSONObject b = body == null ? new JSONObject() : body;
        switch (method + " " + call) {
            case "GET options":
                return new JSONObject().put("sso", true).put("local_login", "all").put("native_auth", new JSONObject().put("version", 1)
                    .put("create", "/api/auth/native/transactions").put("exchange", "/api/auth/native/exchange")
                    .put("cancel", "/api/auth/native/cancel").put("android_redirect_uri", REDIRECT));
            case "POST login": {
                HubState.User found = null;
                for (HubState.User u : state.users.values())
                    if (u.username.equals(b.optString("username").trim()) && u.password.equals(b.optString("password"))) found = u;
                if (found == null) throw new Answer(401, error("invalid_credentials"));
                ex.getResponseHeaders().add("Set-Cookie", "hm_session=" + session(found) + "; Max-Age=" + SESSION_SECONDS + "; Path=/; Secure; HttpOnly");
                return new JSONObject().put("id", found.id).put("username", found.username).put("display_name", found.name);
            }
            case "GET me":
                if (user == null) throw new Answer(401, error("unauthorized"));
                return new JSONObject().put("id", user.id).put("display_name", user.name).put("username", user.username);
            case "POST logout": {
                List<String> cookies = ex.getRequestHeaders().get("Cookie");
                for (String header : cookies == null ? List.<String>of() : cookies)
                    for (String part : header.split(";")) if (part.trim().startsWith("hm_session=")) sessions.remove(part.trim().substring(11));
                return new JSONObject().put("ok", true);
            }
            case "POST native/transactions": {
                if (!REDIRECT.equals(b.optString("return_uri")) || !"S256".equals(b.optString("code_challenge_method"))
                    || b.optString("code_challenge").length() < 43 || !b.optString("state").matches("[A-Za-z0-9_-]{16,256}"))
                    throw new Answer(400, error("invalid_request"));
                Transaction t = new Transaction();
                t.id = token(); t.state = b.getString("state"); t.challenge = b.getString("code_challenge");
                t.returnUri = REDIRECT; t.expires = System.currentTimeMillis() + 300_000;
                transactions.put(t.id, t);
                return new JSONObject().put("server_url", HUB).put("transaction", t.id)
                    .put("authorization_url", HUB + "/api/auth/native/authorize?transaction=" + t.id).put("expires_in", 300);
            }
            case "GET native/authorize": {
                Transaction t = transactions.get(q.getOrDefault("transaction", ""));
                if (t == null) throw new Answer(404, error("unknown_transaction"));
                String result;
                if (t.expires < System.currentTimeMillis()) result = "error=native_transaction_expired";
                else if (ssoError != null) result = "error=" + enc(ssoError);
                else {
                    t.code = token(); t.user = state.user(ssoUser).id;
                    result = "code=" + t.code;
                }
                ex.getResponseHeaders().set("Location", t.returnUri + "?" + result + "&state=" + enc(t.state));
                throw new Answer(302, new JSONObject());
            }
            case "POST native/exchange": {
                Transaction t = transactions.get(b.optString("transaction"));
                if (t == null || t.used || t.code == null || !t.code.equals(b.optString("code")) || t.expires < System.currentTimeMillis()
                    || !t.challenge.equals(challenge(b.optString("code_verifier"))) || !HUB.equals(b.optString("server_url")))
                    throw new Answer(400, error("invalid_grant"));
                t.used = true;
                transactions.remove(t.id);
                HubState.User u = state.users.get(t.user);
                return new JSONObject().put("server_url", HUB).put("cookie_name", "hm_session").put("session", session(u))
                    .put("expires_in", SESSION_SECONDS).put("user", new JSONObject().put("id", u.id));
            }
            case "POST native/cancel": {
                Transaction t = transactions.get(b.optString("transaction"));
                if (t != null && t.challenge.equals(challenge(b.optString("code_verifier")))) transactions.remove(t.id);
                return new JSONObject().put("ok", true);
            }
            default: throw new Answer(404, error("not_found"));
        }
    }

    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    private static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Server-sent events: a comment at once, "event: resume" after each accepted resume write, a keepalive every 20 s. */
    private void events(HttpExchange ex, HubState.User user) throws IOException, JSONException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        state.listen(user.id, queue, true);
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(":connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!stopped && available) {
                String event = queue.poll(20, TimeUnit.SECONDS);
                out.write((event == null ? ":\n\n" : "event: resume\ndata: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
            // the app closed the stream
        } finally {
            state.listen(user.id, queue, false);
        }
    }

    // ------------------------------------------------------------------------------ media bytes

    /** A WAV (8 kHz, mono, 8-bit) with one soft tone per track, as long as the track. */
    private byte[] wav(HubState.Track track) {
        return audio.computeIfAbsent(track.ref, key -> {
            int rate = 8000, samples = track.seconds * rate;
            byte[] out = new byte[44 + samples];
            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
            double frequency = 220 * Math.pow(2, (track.index % 12) / 12.0);
            for (int i = 0; i < samples; i++) {
                double fade = Math.min(1, Math.min(i, samples - i) / 400.0);
                out[44 + i] = (byte) (128 + Math.round(40 * fade * Math.sin(2 * Math.PI * frequency * i / rate)));
            }
            return out;
        });
    }

    private void stream(HttpExchange ex, String ref) throws IOException, JSONException {
        HubState.Track track;
        synchronized (state) { track = state.find(ref); }
        if (track == null) throw new Answer(404, error("unknown_track"));
        Integer answer = streamStatuses.get(track.ref);
        if (answer != null) throw new Answer(answer, error("stream_status"));
        byte[] data = wav(track);
        long length = data.length, start = 0, end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        java.util.regex.Matcher m = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) start = Math.max(0, length - Long.parseLong(m.group(2)));
            else { start = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2))); }
            if (start >= length || end < start) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                throw new Answer(416, error("range_not_satisfiable"));
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, count);
        OutputStream out = ex.getResponseBody();
        Long cut = streamCuts.get(track.ref);
        if (cut != null && cut < count) {
            out.write(data, (int) start, (int) (long) cut);
            out.flush();
            throw new IOException("stream cut"); // close() then drops the connection short of Content-Length
        }
        out.write(data, (int) start, (int) count);
    }

    /** A small PNG (96x96, two colours in stripes) whose colours follow the id. */
    static byte[] png(String id) {
        int size = 96, hash = id.hashCode();
        int[] a = {64 + (hash & 0x7f), 64 + ((hash >> 7) & 0x7f), 64 + ((hash >> 14) & 0x7f)};
        java.io.ByteArrayOutputStream rows = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            rows.write(0);
            for (int x = 0; x < size; x++) {
                boolean stripe = ((x + y) / 12) % 2 == 0;
                for (int c = 0; c < 3; c++) rows.write(stripe ? a[c] : 255 - a[c] / 2);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[65536];
        int packed = deflater.deflate(buffer);
        deflater.end();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, packed));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // --------------------------------------------------------------------------- release server

    private void releaseServer(HttpExchange ex, String method, String path) throws IOException, JSONException {
        Release current = release;
        if (!method.equals("GET")) throw new Answer(405, new JSONObject().put("message", "method not allowed"));
        if (current == null || current.apk == null || !Files.isRegularFile(current.apk))
            throw new Answer(404, new JSONObject().put("message", "not found"));
        String tag = "v" + current.name, apkName = "veyro-" + current.name + "-" + current.code + "-release.apk";
        String base = "https://" + RELEASE_HOST + DOWNLOADS + tag + "/";
        long size = apkSize(current);
        byte[] manifest = new JSONObject().put("schemaVersion", 1).put("applicationId", "ru.obsaro.veyro").put("versionName", current.name)
            .put("versionCode", current.code).put("apkAsset", apkName).put("size", size)
            .put("sha256", current.sha != null ? current.sha : releaseSha).toString().getBytes(StandardCharsets.UTF_8);
        if (path.equals(LATEST)) {
            JSONArray assets = new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "veyro-update.json").put("size", manifest.length).put("browser_download_url", base + "veyro-update.json"))
                .put(new JSONObject().put("id", 2).put("name", apkName).put("size", size).put("browser_download_url", base + apkName));
            send(ex, 200, new JSONObject().put("id", current.code).put("tag_name", tag).put("name", current.name).put("draft", false)
                .put("prerelease", false).put("assets", assets));
        } else if (path.equals(DOWNLOADS + tag + "/veyro-update.json")) {
            bytes(ex, 200, "application/json", manifest);
        } else if (path.equals(DOWNLOADS + tag + "/" + apkName)) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, size);
            Files.copy(current.apk, ex.getResponseBody());
        } else throw new Answer(404, new JSONObject().put("message", "not found"));
    }

    /** Size and SHA-256 of the APK, computed again when the file changes. */
    private synchronized long apkSize(Release current) throws IOException {
        String key = current.apk + "|" + Files.size(current.apk) + "|" + Files.getLastModifiedTime(current.apk);
        if (!key.equals(releaseCacheKey)) {
            try (InputStream in = Files.newInputStream(current.apk)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int read; (read = in.read(buffer)) != -1; total += read) digest.update(buffer, 0, read);
                StringBuilder hex = new StringBuilder();
                for (byte value : digest.digest()) hex.append(String.format("%02x", value & 0xff));
                releaseSha = hex.toString();
                releaseSize = total;
                releaseCacheKey = key;
            } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
        }
        return releaseSize;
    }
}
