/*
 * Stand-in for media3 (androidx.media3.session.SessionResult; not served by any reachable
 * registry): the answer to a custom command, a result code and extras.
 */
package androidx.media3.session;

import android.os.Bundle;

public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_BAD_VALUE = -3;
    /** The session did not list the command among the controller's available commands. */
    public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;
    /** The controller is no longer connected. */
    public static final int RESULT_ERROR_SESSION_DISCONNECTED = -100;

    public final int resultCode;
    public final Bundle extras;

    public SessionResult(int resultCode) { this(resultCode, Bundle.EMPTY); }

    public SessionResult(int resultCode, Bundle extras) {
        this.resultCode = resultCode;
        this.extras = extras;
    }
}
