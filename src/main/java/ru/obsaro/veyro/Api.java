/*
 * Sends HTTP requests to the Hub server under the active session's cookie, following up to four
 * redirects by hand, and turns failures into typed IOExceptions: login required, HTTP failure
 * (with Retry-After and Content-Range), session changed and invalid payload. request copies the
 * caller's headers, adds the session cookie, calls open, then passes the connection to
 * readResponse. readResponse caps the body at 8 MiB, requires a JSON media type and requires the
 * body to be a single JSON object or array. The session snapshot taken at the start is checked
 * again before sending and after reading, so a response belonging to a replaced session is dropped
 * as SessionChanged.
 */
package ru.obsaro.veyro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Api {
    /**
     * Thrown when the active Hub session no longer matches the snapshot a request started with,
     * either before sending or after the body is read.
     */
    static final class SessionChanged extends IOException { SessionChanged() { super("Hub session generation changed"); } }

    static final class LoginRequired extends IOException {
        LoginRequired() { super("Hub authentication is required"); }
    }

    /**
     * Carries a status that is neither 2xx nor 3xx, the Retry-After delay in milliseconds (0 when
     * absent or unparsable) and the raw Content-Range header, which may be null.
     */
    static final class HttpFailure extends IOException {
        final int status;
        final long retryAfterMillis;
        final String contentRange;

        HttpFailure(int status) { this(status, 0L); }
        HttpFailure(int status, long retryAfterMillis) { this(status, retryAfterMillis, null); }
        HttpFailure(int status, long retryAfterMillis, String contentRange) {
            super("Hub request failed (HTTP " + status + ")"); this.status = status;
            this.retryAfterMillis = retryAfterMillis; this.contentRange = contentRange;
        }
    }

    static final class InvalidPayload extends IOException {
        InvalidPayload() { super("Hub returned an invalid JSON response"); }
    }

    /**
     * Returns a connection with a 2xx status that the caller must disconnect; readResponse does
     * this. A Cookie header supplied by the caller must equal the snapshot's cookie, otherwise the
     * session changed after the headers were built.
     */
    static HttpURLConnection open(String base, String path, String method, String body,
                                  Map<String, String> headers) throws IOException {
        HubSessionSnapshot scope = HubSessionManager.active().require(base, null, false);
        if (headers.containsKey("Cookie") && !Objects.equals(headers.get("Cookie"), scope.getCookie()))
            throw new SessionChanged();
        String target = base + path;
        // Redirects are followed manually so that each hop stays on the Hub origin.
        for (int redirect = 0; redirect < 4; redirect++) {
            // The check runs on every hop, including the first target built from base and path.
            if (!Identity.sameOrigin(base, target)) throw new IOException("Cross-origin Hub redirect rejected");
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            try {
                conn.setRequestMethod(method);
                for (Map.Entry<String, String> header : headers.entrySet())
                    conn.setRequestProperty(header.getKey(), header.getValue());
                conn.setConnectTimeout(15000);
                // Chart endpoints get a 90 s read timeout and all other paths get 30 s.
                conn.setReadTimeout(path.startsWith("/api/charts/") ? 90000 : 30000);
                conn.setInstanceFollowRedirects(false);
                // The cookie is set after the caller's headers, so the snapshot's cookie always
                // wins, and the session is re-checked before each hop is sent.
                if (!HubSessionManager.active().current(scope)) throw new SessionChanged();
                conn.setRequestProperty("Cookie", scope.getCookie());
                conn.setRequestProperty("User-Agent", "VeyroAndroid/" + BuildConfig.VERSION_NAME);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = conn.getOutputStream()) {
                        output.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                // A 401 marks the snapshot as rejected with the session manager before
                // LoginRequired is thrown.
                if (status == 401) {
                    conn.disconnect();
                    HubSessionManager.active().reject(scope);
                    throw new LoginRequired();
                }
                // Any status outside 300–399 ends the loop: 2xx returns the open connection and
                // anything else, including 1xx, becomes HttpFailure. Example: a 429 with
                // "Retry-After: 5" yields retryAfterMillis 5000.
                if (status < 300 || status >= 400) {
                    if (status < 200 || status >= 300) {
                        long retryAfter = retryAfterMillis(conn.getHeaderField("Retry-After"));
                        String contentRange = conn.getHeaderField("Content-Range");
                        conn.disconnect();
                        throw new HttpFailure(status, retryAfter, contentRange);
                    }
                    return conn;
                }
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) throw new IOException("Missing Hub redirect location");
                target = new URL(new URL(target), location).toString();
            } catch (IOException | RuntimeException exception) {
                conn.disconnect();
                throw exception;
            }
        }
        // Reached after four redirect responses; a fifth hop is never tried.
        throw new IOException("Too many Hub redirects");
    }

    /**
     * Accepts delta-seconds or an RFC 1123 date and clamps the result to 0..120000 ms. Examples:
     * "30" gives 30000, "500" gives 120000, "-1" gives 0, and text that is neither falls through
     * both parses to 0.
     */
    static long retryAfterMillis(String header) {
        if (header == null) return 0L;
        try {
            long seconds = Long.parseLong(header.trim());
            if (seconds <= 0L) return 0L;
            return seconds >= 120L ? 120_000L : seconds * 1000L;
        } catch (Exception ignored) {}
        try {
            long target = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            return Math.min(120_000L, Math.max(0L, target - System.currentTimeMillis()));
        } catch (Exception ignored) { return 0L; }
    }

    /**
     * The copied map leaves the caller's headers untouched, and putIfAbsent keeps a
     * caller-supplied Cookie; open then rejects that cookie if it differs from the snapshot.
     */
    static String request(String base, String path, String method, String body,
                          Map<String, String> headers) throws IOException {
        HubSessionSnapshot scope = HubSessionManager.active().require(base, null, false);
        Map<String, String> authorized = new HashMap<>(headers);
        authorized.putIfAbsent("Cookie", scope.getCookie());
        HttpURLConnection conn = open(base, path, method, body, authorized);
        return readResponse(conn, scope);
    }

    static void requireJsonContentType(String contentType) throws InvalidPayload {
        String media = contentType == null ? "" : contentType.split(";", 2)[0].trim()
                .toLowerCase(Locale.ROOT);
        if (!media.equals("application/json") && (!media.startsWith("application/") || !media.endsWith("+json")))
            throw new InvalidPayload();
    }

    /**
     * Requires exactly one top-level object or array followed by nothing but whitespace; nextClean
     * returns 0 at end of input. A bare number, a string or "{}{}" throws InvalidPayload, and so
     * do parse errors.
     */
    static Object json(String body) throws InvalidPayload {
        try {
            JSONTokener tokenizer = new JSONTokener(body);
            Object value = tokenizer.nextValue();
            if (!(value instanceof JSONObject || value instanceof JSONArray) || tokenizer.nextClean() != 0)
                throw new InvalidPayload();
            return value;
        } catch (JSONException exception) {
            throw new InvalidPayload();
        }
    }

    /**
     * The connection is always disconnected. A 204 or 205 returns "" without checking the content
     * type or reading the body.
     */
    static String readResponse(HttpURLConnection conn, HubSessionSnapshot scope) throws IOException {
        try {
            if (conn.getResponseCode() == 204 || conn.getResponseCode() == 205) {
                if (!HubSessionManager.active().current(scope)) throw new SessionChanged();
                return "";
            }
            requireJsonContentType(conn.getContentType());
            try (InputStream stream = conn.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int count;
                while ((count = stream.read(chunk)) != -1) {
                    bytes.write(chunk, 0, count);
                    // The limit is checked after each chunk, so up to 8 MiB plus one 8192-byte
                    // chunk can be buffered before the read fails.
                    if (bytes.size() > 8 * 1024 * 1024)
                        throw new IOException("Hub response exceeds the size limit");
                }
                // The session is checked only after the full read, so a body fetched under a
                // replaced session is never returned.
                if (!HubSessionManager.active().current(scope)) throw new SessionChanged();
                String body = bytes.toString(StandardCharsets.UTF_8.name());
                // The body is parsed only to validate it; callers get the raw string.
                json(body);
                return body;
            }
        } finally { conn.disconnect(); }
    }

    /**
     * The owner-scoped snapshot supplies the headers, so request adds its own cookie only if those
     * headers carry none.
     */
    static String lyrics(String base, String owner, Store.Song song) throws Exception {
        HubSessionSnapshot scope = HubSessionManager.active().require(base, owner, false);
        return request(base, lyricsPath(song), "GET", null, scope.headers());
    }

    /**
     * Uses song.ref unless it is blank, otherwise "nd:" plus sid. Title and artist are added only
     * when they are non-blank, and the duration only when it is 1..86400 seconds. Example: sid
     * "42", title "A B" and 200 s give /api/lyrics?ref=nd%3A42&title=A+B&duration_s=200.
     */
    static String lyricsPath(Store.Song song) throws IOException {
        String ref = song.ref != null && !song.ref.trim().isEmpty()
            ? song.ref : (song.sid != null && !song.sid.isEmpty() ? "nd:" + song.sid : null);
        if (ref == null || ref.trim().isEmpty()) throw new IOException("Missing track identifier");
        String path = "/api/lyrics?ref=" + encode(ref);
        if (song.title != null && !song.title.isBlank()) path += "&title=" + encode(song.title);
        if (song.artist != null && !song.artist.isBlank()) path += "&artist=" + encode(song.artist);
        if (song.seconds > 0 && song.seconds <= 86400) path += "&duration_s=" + song.seconds;
        return path;
    }

    static String encode(String value) {
        // UTF-8 is a charset every Java runtime must support, so the checked exception is wrapped
        // instead of declared.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
