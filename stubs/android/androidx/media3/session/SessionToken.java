/*
 * Stand-in for media3 (androidx.media3.session.SessionToken; not served by any reachable
 * registry): names the MediaSessionService a MediaController connects to.
 */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final String serviceClassName;

    public SessionToken(Context context, ComponentName serviceComponent) {
        serviceClassName = serviceComponent.getClassName();
    }
}
