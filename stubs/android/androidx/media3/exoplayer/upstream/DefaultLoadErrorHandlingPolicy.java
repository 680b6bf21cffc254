/*
 * Stand-in for media3 (androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy; not
 * served by any reachable registry): gives up at once on a missing file or a read position out of
 * range, and after minimumLoadableRetryCount retries otherwise; the delays grow by one second per
 * error up to five seconds.
 */
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSourceException;

import java.io.FileNotFoundException;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy() { this(3); }

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    @Override public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        if (loadErrorInfo.exception instanceof FileNotFoundException) return C.TIME_UNSET;
        for (Throwable cause = loadErrorInfo.exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof DataSourceException && ((DataSourceException) cause).reason
                    == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) return C.TIME_UNSET;
        }
        if (loadErrorInfo.errorCount > minimumLoadableRetryCount) return C.TIME_UNSET;
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }
}
