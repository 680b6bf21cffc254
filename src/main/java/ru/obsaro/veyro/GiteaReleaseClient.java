/*
 * Fetches the newest published release from a releases API, checks it, and turns it into a
 * ReleaseUpdate for a single APK. latest() downloads the release JSON through bytes() and open().
 * resolve() then requires a stable release with a well-formed tag, downloads the small manifest
 * asset, and cross-checks its version, APK name and size against the release's asset list. Every
 * request goes through open(), which follows redirects itself so that each hop is checked again.
 * openApk() reuses open() to return the APK stream, and the caller must close it.
 */
package ru.obsaro.veyro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class GiteaReleaseClient {
    static final String LATEST = "https://code.veyro.example/api/v1/repos/veyro/veyro-android/releases/latest";
    /**
     * Byte caps enforced by bytes(): 1024 * 1024 = 1,048,576 bytes for the release JSON, and 16 *
     * 1024 = 16,384 bytes for the manifest.
     */
    static final int JSON_LIMIT = 1024 * 1024;
    static final int MANIFEST_LIMIT = 16 * 1024;
    private final OkHttpClient http;

    /**
     * Raised only when the releases API answers 404, so callers can tell "nothing published yet"
     * apart from other failures.
     */
    static final class NoRelease extends IOException {
        NoRelease() {
            super("Опубликованных обновлений пока нет");
        }
    }

    GiteaReleaseClient() {
        this(null);
    }

    /**
     * The interceptor is optional and is added as an application interceptor; null leaves the
     * client without one.
     */
    GiteaReleaseClient(Interceptor interceptor) {
        // Cookies, authentication challenges, automatic redirects and retries are all turned off,
        // so each network request is exactly one issued by open(), and every redirect target
        // passes through its checks.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        if (interceptor != null) builder.addInterceptor(interceptor);
        http = builder.build();
    }

    /**
     * Accepts exactly one JSON object; nextClean() returns 0 only when nothing but whitespace
     * remains, so a top-level array or trailing text such as "{}x" throws.
     */
    private static JSONObject object(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new JSONException("Invalid JSON object");
        }
        return (JSONObject) value;
    }

    /**
     * Accepts only values the parser produced as Integer or Long, so a fractional 5.0 or a quoted
     * "5" throws instead of being converted.
     */
    private static long integer(JSONObject value, String name) throws JSONException {
        Object number = value.get(name);
        if (!(number instanceof Integer) && !(number instanceof Long)) {
            throw new JSONException("Expected integer");
        }
        return ((Number) number).longValue();
    }

    /**
     * JSON and argument errors are wrapped in a single IOException type, while NoRelease and other
     * IOExceptions pass through unchanged.
     */
    ReleaseUpdate latest() throws IOException {
        try {
            return resolve(object(text(LATEST, JSON_LIMIT)));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Некорректные данные релиза", e);
        }
    }

    private ReleaseUpdate resolve(JSONObject release) throws IOException, JSONException {
        // getBoolean throws when a field is missing, so a release without draft or prerelease is
        // rejected as well.
        if (release.getBoolean("draft") || release.getBoolean("prerelease")) {
            throw new IOException("Релиз не является стабильным");
        }
        String tag = release.getString("tag_name");
        // The tag is "v" followed by three numbers without leading zeros: v2.2.11 passes, while
        // v2.02.1 and 2.2.11 fail.
        if (!tag.matches("v(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")) {
            throw new IOException("Некорректная версия релиза");
        }

        Map<String, JSONObject> assets = new HashMap<>();
        JSONArray array = release.getJSONArray("assets");
        // Lists longer than 200 entries are refused before any entry is parsed.
        if (array.length() > 200) {
            throw new IOException("Слишком много файлов релиза");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject asset = array.getJSONObject(i);
            // A repeated asset name is rejected, because a lookup by name would then be ambiguous.
            if (assets.put(asset.getString("name"), asset) != null) {
                throw new IOException("Неоднозначные файлы релиза");
            }
        }

        JSONObject metadataAsset = assets.get("veyro-update.json");
        if (metadataAsset == null) {
            throw new IOException("Отсутствует обязательный manifest обновления");
        }
        // The manifest goes through the same URL and path check as the APK, plus an exact size
        // match, before it is parsed.
        JSONObject metadata = object(metadata(metadataAsset, tag, MANIFEST_LIMIT));
        if (integer(metadata, "schemaVersion") != 1L ||
                !"ru.obsaro.veyro".equals(metadata.getString("applicationId"))) {
            throw new IOException("Неизвестный формат обновления");
        }
        String versionName = metadata.getString("versionName");
        long versionCodeLong = integer(metadata, "versionCode");
        // The version code must fit a positive int, so 2147483648 is rejected before the cast
        // below.
        if (versionCodeLong < 1 || versionCodeLong > Integer.MAX_VALUE) {
            throw new IOException("Некорректная версия");
        }
        int versionCode = (int) versionCodeLong;
        String apkName = metadata.getString("apkAsset");
        long size = integer(metadata, "size");
        String sha256 = metadata.getString("sha256");
        // The manifest version must equal the tag without its "v": tag v2.2.11 requires
        // versionName "2.2.11".
        if (!tag.equals("v" + versionName)) {
            throw new IOException("Версия APK отличается от тега");
        }
        JSONObject apkAsset = assets.get(apkName);
        // The APK must appear in the release's asset list, and its listed size must equal the
        // manifest size; sha256 is passed on unchanged.
        if (apkAsset == null || integer(apkAsset, "size") != size) {
            throw new IOException("Размер или имя APK не совпадает");
        }
        return new ReleaseUpdate("ru.obsaro.veyro", versionName, versionCode, apkName,
                asset(apkAsset, tag), size, sha256);
    }

    /**
     * Returns the download URL only if it passes UpdatePolicy and its raw path is either under
     * /attachments/ or exactly the release download path for this tag and asset name. For example,
     * tag v1.0.0 and asset a.apk must end in releases/download/v1.0.0/a.apk.
     */
    private String asset(JSONObject asset, String tag) throws JSONException, IOException {
        String url = asset.getString("browser_download_url");
        if (!UpdatePolicy.assetUrl(url)) {
            throw new IOException("Недопустимый адрес файла релиза");
        }
        String path = UpdatePolicy.url(url).getRawPath();
        if (!path.startsWith("/attachments/") &&
                !path.equals("/veyro/veyro-android/releases/download/" +
                tag + "/" + asset.getString("name"))) {
            throw new IOException("Файл относится к другому релизу");
        }
        return url;
    }

    /**
     * The listed size must lie between 1 and the limit, and the downloaded byte count must equal
     * it exactly, so a truncated or padded download fails.
     */
    private String metadata(JSONObject asset, String tag, int limit) throws IOException, JSONException {
        long size = integer(asset, "size");
        if (size < 1 || size > limit) throw new IOException("Недопустимый размер метаданных");
        byte[] bytes = bytes(asset(asset, tag), limit);
        if (bytes.length != size) throw new IOException("Метаданные загружены не полностью");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String text(String url, int limit) throws IOException {
        return new String(bytes(url, limit), StandardCharsets.UTF_8);
    }

    /**
     * Rejects early when the declared Content-Length exceeds the limit, and checks again while
     * reading because the length may be absent (-1) or wrong. Each check runs before the write:
     * with a limit of 16384 and 16000 bytes held, a 4096-byte chunk gives 20096 and throws.
     */
    private byte[] bytes(String url, int limit) throws IOException {
        try (Response response = open(url);
             InputStream input = response.body().byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (response.body().contentLength() > limit) throw new IOException("Слишком большой ответ обновления");
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new IOException("Слишком большой ответ обновления");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The stored URL is checked again before opening; the returned Response must be closed by the
     * caller.
     */
    Response openApk(ReleaseUpdate release) throws IOException {
        if (!UpdatePolicy.assetUrl(release.apkUrl)) throw new IOException("Недопустимый адрес APK");
        return open(release.apkUrl);
    }

    // Redirects are followed by hand so that every hop is checked against the update policy.
    private Response open(String url) throws IOException {
        // Requests that start at LATEST must stay exactly LATEST on every hop, so any redirect
        // away from it fails at the next check. Every other URL must pass UpdatePolicy.assetUrl on
        // each hop.
        boolean api = LATEST.equals(url);
        // Makes at most four requests: the original one plus three redirects. A fourth redirect
        // response throws at the check further down.
        for (int redirect = 0; redirect <= 3; redirect++) {
            try {
                UpdatePolicy.url(url);
            } catch (IllegalArgumentException e) {
                throw new IOException("Недопустимый адрес обновления", e);
            }
            if (api ? !LATEST.equals(url) : !UpdatePolicy.assetUrl(url)) throw new IOException("Недопустимое перенаправление");
            Request request = new Request.Builder().url(url)
                    .header("User-Agent", "VeyroAndroidUpdater/" + BuildConfig.VERSION_NAME).get().build();
            Response response = http.newCall(request).execute();
            switch (response.code()) {
                case 200:
                    if (response.body() == null) {
                        response.close();
                        throw new IOException("Пустой ответ обновления");
                    }
                    return response;
                case 301:
                case 302:
                case 303:
                case 307:
                case 308:
                    // Location is read before close and then resolved against the current URL, so
                    // a relative location such as "/x" works. The new URL is checked at the top of
                    // the loop.
                    String location = response.header("Location");
                    response.close();
                    if (location == null || redirect == 3) {
                        throw new IOException("Некорректное перенаправление обновления");
                    }
                    try {
                        url = URI.create(url).resolve(location).toString();
                    } catch (IllegalArgumentException e) {
                        throw new IOException("Некорректный адрес", e);
                    }
                    break;
                default:
                    response.close();
                    // Only a 404 from the releases API becomes NoRelease; a 404 for an asset is an
                    // ordinary failure that carries its status code.
                    if (api && response.code() == 404) throw new NoRelease();
                    throw new IOException("Сервис обновлений недоступен (" + response.code() + ")");
            }
        }
        throw new IOException("Слишком много перенаправлений");
    }
}
