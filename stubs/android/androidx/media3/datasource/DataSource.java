/*
 * Stand-in for media3 (androidx.media3.datasource.DataSource; not served by any reachable
 * registry): a source of bytes that is opened for a DataSpec, read until C.RESULT_END_OF_INPUT and
 * closed. The stand-in player reads every item through one made by its DataSource.Factory.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the number of bytes that can be read, or C.LENGTH_UNSET when that is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    default Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }

    void close() throws IOException;
}
