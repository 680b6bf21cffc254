/*
 * Stand-in for media3 (androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy; not served by
 * any reachable registry): decides whether a failed load is retried. The stand-in player asks it
 * after every failed read of an item: C.TIME_UNSET makes the failure a player error, any other
 * value is the delay before the next try.
 */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    final class LoadErrorInfo {
        public final IOException exception;
        /** The errors of this load so far, this one included; progress between two errors starts it again at 1. */
        public final int errorCount;

        public LoadErrorInfo(IOException exception, int errorCount) {
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
