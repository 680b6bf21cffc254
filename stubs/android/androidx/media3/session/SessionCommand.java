/*
 * Stand-in for media3 (androidx.media3.session.SessionCommand; not served by any reachable
 * registry): a custom command a controller sends to a session. Two commands are equal when their
 * actions are.
 */
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;

    public SessionCommand(String action, Bundle extras) {
        customAction = action;
        customExtras = extras;
    }

    @Override public boolean equals(Object other) {
        return other instanceof SessionCommand && customAction.equals(((SessionCommand) other).customAction);
    }

    @Override public int hashCode() { return customAction.hashCode(); }
}
