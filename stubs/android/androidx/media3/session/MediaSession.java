/*
 * Stand-in for media3 (androidx.media3.session.MediaSession; not served by any reachable
 * registry): exposes a player to controllers in this process. The callback decides each
 * connection (onConnect) and answers custom commands (onCustomCommand); release() disconnects
 * every controller.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSession {
    final Player player;
    final Callback callback;
    final List<MediaController> controllers = new CopyOnWriteArrayList<>();
    boolean released;

    private MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public Player getPlayer() { return player; }

    /** The player is left as it is; its owner releases it. */
    public void release() {
        released = true;
        for (MediaController controller : controllers) controller.disconnect();
    }

    public interface Callback {
        /** By default every controller is accepted with the default commands. */
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            return new ConnectionResult.AcceptedResultBuilder(session).build();
        }

        default ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session, ControllerInfo controller, SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }

    /** A connecting controller; one in this process has this app's uid. */
    public static final class ControllerInfo {
        private final int uid;
        private final boolean trusted;

        ControllerInfo(int uid, boolean trusted) {
            this.uid = uid;
            this.trusted = trusted;
        }

        public int getUid() { return uid; }

        public boolean isTrusted() { return trusted; }
    }

    public static final class ConnectionResult {
        public static final SessionCommands DEFAULT_SESSION_COMMANDS = new SessionCommands.Builder().build();

        public final boolean isAccepted;
        public final SessionCommands availableSessionCommands;

        private ConnectionResult(boolean isAccepted, SessionCommands availableSessionCommands) {
            this.isAccepted = isAccepted;
            this.availableSessionCommands = availableSessionCommands;
        }

        public static ConnectionResult reject() { return new ConnectionResult(false, DEFAULT_SESSION_COMMANDS); }

        public static final class AcceptedResultBuilder {
            private SessionCommands availableSessionCommands = DEFAULT_SESSION_COMMANDS;

            public AcceptedResultBuilder(MediaSession session) {}

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands availableSessionCommands) {
                this.availableSessionCommands = availableSessionCommands;
                return this;
            }

            public ConnectionResult build() { return new ConnectionResult(true, availableSessionCommands); }
        }
    }

    public static final class Builder {
        private final Player player;
        private Callback callback = new Callback() {};

        public Builder(Context context, Player player) { this.player = player; }

        /** Kept by media3 for the notification; nothing here opens it. */
        public Builder setSessionActivity(PendingIntent pendingIntent) { return this; }

        public Builder setCallback(Callback callback) { this.callback = callback; return this; }

        public MediaSession build() { return new MediaSession(player, callback); }
    }
}
