/*
 * Media3 data source that streams audio for one account from an authenticated server. open() looks
 * up the session for the owner passed in DataSpec.customData and takes a ticket holding the base,
 * owner and cookie. It refuses a URI outside the ticket's origin or an owner that no longer
 * matches, then requests the byte range with the cookie. read() serves bytes while counting down
 * remaining, and close() resets per-stream state. Failures in open() and read() are reported
 * through unreachable() using the request, base and owner that open() stored.
 */
package ru.obsaro.veyro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class HubDataSource extends BaseDataSource {
    interface ConnectionFactory {
        HttpURLConnection open(String base, String path, Map<String, String> headers) throws IOException;
    }

    private final Context app;
    private final ConnectionFactory connections;
    /**
     * Set by open(); close() leaves request, sourceBase and sourceOwner in place.
     */
    private HubConnection.Request request; private String sourceBase; private String sourceOwner;
    /**
     * remaining holds the bytes still to return, or C.LENGTH_UNSET (-1) when unknown; 0 means end
     * of input.
     */
    private HttpURLConnection connection; private InputStream input; private Uri uri; private long remaining = C.LENGTH_UNSET;
    private boolean knownLength; private boolean started;

    /**
     * The default factory issues a plain GET through Api.open.
     */
    HubDataSource(Context context) { this(context, (base, path, headers) -> Api.open(base, path, "GET", null, headers)); }
    HubDataSource(Context context, ConnectionFactory connections) {
        super(true); app = context.getApplicationContext(); this.connections = connections;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec); uri = dataSpec.uri;
        // The session lookup uses String.valueOf(customData), so a null customData is looked up as
        // "null", while the owner check below compares against customData itself.
        HubSessionSnapshot snapshot = HubSessionManager.get(app).require(BuildConfig.SERVER_URL, String.valueOf(dataSpec.customData), false);
        request = HubConnection.INSTANCE.ticket(app, snapshot); String base = request.getBase();
        if (!Identity.sameOrigin(base, uri.toString())) throw new IOException("Invalid audio origin");
        sourceBase = base; sourceOwner = request.getOwner(); String cookie = request.getCookie();
        if (!Objects.equals(sourceOwner, dataSpec.customData) || !HubConnection.INSTANCE.current(request)) throw new IOException("Account changed");
        Map<String, String> headers = new HashMap<>(); headers.put("Cookie", cookie == null ? "" : cookie);
        // Position 100 with length 50 sends "bytes=100-149"; position 100 with no length sends
        // "bytes=100-".
        if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
            headers.put("Range", "bytes=" + dataSpec.position + "-" + (dataSpec.length != C.LENGTH_UNSET
                    ? dataSpec.position + dataSpec.length - 1 : ""));
        }
        // The path passed is the URI text after the first base.length() characters.
        try { connection = connections.open(base, uri.toString().substring(base.length()), headers); }
        catch (IOException error) {
            // A range starting exactly at the end of the document yields an empty stream.
            if (error instanceof Api.HttpFailure && ((Api.HttpFailure) error).status == 416) {
                // The document size comes from Content-Range. With a size of 5000 and a position
                // of 5000 the read is empty, but any other position is out of range.
                long end = HttpUtil.getDocumentSize(((Api.HttpFailure) error).contentRange);
                if (dataSpec.position != end) throw new DataSourceException(error, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                input = new ByteArrayInputStream(new byte[0]); remaining = 0; knownLength = true;
                HubConnection.INSTANCE.success(request); started = true; transferStarted(dataSpec);
                return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
            }
            unreachable(error); throw error;
        }
        try {
        input = connection.getInputStream();
        // A 200 answer carries the whole document, so the first position bytes are skipped here.
        // When skip() returns 0, a single read() advances one byte, and end of stream there means
        // the position is past the end.
        if (connection.getResponseCode() == 200 && dataSpec.position > 0) {
            long toSkip = dataSpec.position;
            while (toSkip > 0) {
                long skipped = input.skip(toSkip);
                if (skipped == 0) { if (input.read() == -1) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE); skipped = 1; }
                toSkip -= skipped;
            }
        }
        long reported = connection.getContentLengthLong();
        // For a 200 answer the length covers the whole document: a total of 5000 with position
        // 1000 leaves 4000.
        if (connection.getResponseCode() == 200 && reported >= 0) reported = Math.max(0L, reported - dataSpec.position);
        knownLength = reported >= 0;
        // Takes the smaller of the requested and reported lengths when both are known, otherwise
        // whichever is known, and -1 when neither is.
        remaining = dataSpec.length != C.LENGTH_UNSET ? (knownLength ? Math.min(dataSpec.length, reported) : dataSpec.length) : reported;
        // Records the final URL of the connection in place of the requested URI.
        uri = Uri.parse(connection.getURL().toString());
        HubConnection.INSTANCE.success(request); started = true; transferStarted(dataSpec);
        // Returns the requested length when one was given, otherwise remaining, which is -1 when
        // the length is unknown.
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : remaining;
        } catch (IOException error) { unreachable(error); throw error; }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0; if (remaining == 0) return C.RESULT_END_OF_INPUT;
        try {
            // Caps each read at remaining; the cast is within int range because the minimum
            // includes length.
            int read = input.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
            // An early end of stream is an error only when the length came from the server;
            // otherwise -1 is returned as end of input.
            if (read == -1 && remaining != C.LENGTH_UNSET && knownLength) throw new EOFException("Audio response ended prematurely");
            if (read > 0) { if (remaining != C.LENGTH_UNSET) remaining -= read; bytesTransferred(read); }
            return read;
        } catch (IOException error) { unreachable(error); throw error; }
    }

    // Reports the failure only while the source still belongs to the current owner on the default server.
    private void unreachable(IOException error) {
        // The stored owner defaults to "", so nothing is reported when no owner is saved.
        SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        if (Objects.equals(sourceOwner, prefs.getString("owner", "")) &&
                Objects.equals(sourceBase, BuildConfig.SERVER_URL)) HubConnection.INSTANCE.sourceFailed(request, error);
    }

    @Override public Uri getUri() { return uri; }
    @Override public Map<String, List<String>> getResponseHeaders() { return connection == null ? Collections.emptyMap() : connection.getHeaderFields(); }
    @Override public void close() throws IOException {
        // The finally block resets state and calls transferEnded() once, even if closing the
        // stream throws.
        try { if (input != null) input.close(); } finally {
            input = null; uri = null; remaining = C.LENGTH_UNSET; knownLength = false;
            if (connection != null) connection.disconnect(); connection = null;
            if (started) { started = false; transferEnded(); }
        }
    }
}
