/*
 * Stand-in for media3 (androidx.media3.datasource.DataSourceException; not served by any reachable
 * registry): an IOException with a PlaybackException error code as its reason. The stand-in player
 * reports a failed load with this reason as the error code.
 */
package androidx.media3.datasource;

import java.io.IOException;

public class DataSourceException extends IOException {
    public final int reason;

    public DataSourceException(int reason) { this.reason = reason; }

    public DataSourceException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }
}
