/*
 * Stand-in for media3 (androidx.media3.datasource.DefaultDataSource; not served by any reachable
 * registry): opens file URIs (and URIs without a scheme) itself and hands every other URI to the
 * base source made by the given factory.
 */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override public DataSource createDataSource() {
            return new DefaultDataSource(baseDataSourceFactory.createDataSource());
        }
    }

    private final DataSource base;
    /** The source open now: base, or null while a file is open. */
    private DataSource current;
    private RandomAccessFile file;
    private Uri fileUri;
    private long fileRemaining;

    private DefaultDataSource(DataSource base) { this.base = base; }

    @Override public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only file URIs and scheme-less ones are opened here. media3's DefaultDataSource also
        // opens asset, content, data, raw-resource and android.resource URIs itself, and hands
        // just the rest, such as http, to the base source.
        if (scheme != null && !scheme.isEmpty() && !scheme.equals("file")) {
            current = base;
            return base.open(dataSpec);
        }
        // A missing file throws FileNotFoundException, which is not retried.
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        fileUri = dataSpec.uri;
        long available = file.length() - dataSpec.position;
        if (available < 0) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
        file.seek(dataSpec.position);
        fileRemaining = dataSpec.length == C.LENGTH_UNSET ? available : Math.min(dataSpec.length, available);
        return fileRemaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (current != null) return current.read(buffer, offset, length);
        if (length == 0) return 0;
        if (fileRemaining == 0) return C.RESULT_END_OF_INPUT;
        int read = file.read(buffer, offset, (int) Math.min(length, fileRemaining));
        if (read < 0) return C.RESULT_END_OF_INPUT;
        fileRemaining -= read;
        return read;
    }

    @Override public Uri getUri() { return current != null ? current.getUri() : fileUri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return current != null ? current.getResponseHeaders() : Collections.emptyMap();
    }

    @Override public void close() throws IOException {
        try {
            if (current != null) current.close();
            if (file != null) file.close();
        } finally {
            current = null;
            file = null;
            fileUri = null;
        }
    }
}
