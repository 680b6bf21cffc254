/*
 * Stand-in for media3 (androidx.media3.common.PlaybackException; not served by any reachable
 * registry): the error a player reports through onPlayerError, with its error code and the cause
 * (for a load failure, the IOException the data source threw).
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    /** A failed load whose exception carries no more specific code. */
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;
    public static final int ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE = 2008;
    /** The loaded bytes hold no playable content. */
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
