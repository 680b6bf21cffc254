/*
 * Stand-in for media3 (androidx.media3.session.MediaController; not served by any reachable
 * registry): a Player connected to a MediaSession in this process. Builder.buildAsync() connects on
 * the main looper: it finds or creates the MediaSessionService named in the token, takes its
 * session (onGetSession) and asks the session's onConnect; a refusal fails the future with a
 * SecurityException. Player calls go straight to the session's player (all on the main thread);
 * its events reach this controller's listeners on a later turn of the main looper, as they would
 * across processes. sendCustomCommand asks the session's onCustomCommand.
 */
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public class MediaController extends ForwardingPlayer {
    public interface Listener {
        /** After the session is released or this controller is released. */
        default void onDisconnected(MediaController controller) {}
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;
        private Listener listener = new Listener() {};

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public Builder setListener(Listener listener) { this.listener = listener; return this; }

        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (future.isDone()) return;
                try {
                    MediaController controller = connect(context, token, listener);
                    if (!future.set(controller)) controller.release();
                } catch (Exception e) {
                    future.setException(e);
                }
            });
            return future;
        }
    }

    /** Cancels a pending connection, or releases the controller it made. */
    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(true)) return;
        try {
            controllerFuture.get().release();
        } catch (Exception ignored) {
            // The connection failed: there is nothing to release.
        }
    }

    private static MediaController connect(Context context, SessionToken token, Listener listener) throws Exception {
        MediaSessionService service = MediaSessionService.obtain(context, token.serviceClassName);
        MediaSession.ControllerInfo info = new MediaSession.ControllerInfo(context.getApplicationInfo().uid, false);
        MediaSession session = service.onGetSession(info);
        if (session == null || session.released) throw new SecurityException("Session rejected the connection request.");
        MediaSession.ConnectionResult result = session.callback.onConnect(session, info);
        if (!result.isAccepted) throw new SecurityException("Session rejected the connection request.");
        MediaController controller = new MediaController(session, info, result, listener);
        session.controllers.add(controller);
        return controller;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaSession session;
    private final MediaSession.ControllerInfo info;
    private final MediaSession.ConnectionResult connection;
    private final Listener listener;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected = true;
    /** Added to the session's player; passes each event on to this controller's listeners. */
    private final Player.Listener relay = new Player.Listener() {
        @Override public void onEvents(Player player, Events events) { post(l -> l.onEvents(MediaController.this, events)); }
        @Override public void onTimelineChanged(Timeline timeline, int reason) { post(l -> l.onTimelineChanged(timeline, reason)); }
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { post(l -> l.onMediaItemTransition(mediaItem, reason)); }
        @Override public void onPlaybackStateChanged(int playbackState) { post(l -> l.onPlaybackStateChanged(playbackState)); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { post(l -> l.onPlayWhenReadyChanged(playWhenReady, reason)); }
        @Override public void onIsPlayingChanged(boolean isPlaying) { post(l -> l.onIsPlayingChanged(isPlaying)); }
        @Override public void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
            post(l -> l.onPositionDiscontinuity(oldPosition, newPosition, reason));
        }
        @Override public void onPlayerError(PlaybackException error) { post(l -> l.onPlayerError(error)); }
    };

    private MediaController(MediaSession session, MediaSession.ControllerInfo info,
            MediaSession.ConnectionResult connection, Listener listener) {
        super(session.player);
        this.session = session;
        this.info = info;
        this.connection = connection;
        this.listener = listener;
        session.player.addListener(relay);
    }

    private void post(Consumer<Player.Listener> call) {
        main.post(() -> {
            if (connected) for (Player.Listener target : listeners) call.accept(target);
        });
    }

    @Override public void addListener(Player.Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Player.Listener listener) { listeners.remove(listener); }

    /** Sends the command to the session; the answer arrives on the main looper. */
    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        SettableFuture<SessionResult> result = SettableFuture.create();
        Bundle copy = new Bundle(args);
        main.post(() -> {
            if (!connected) {
                result.set(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED));
                return;
            }
            if (!connection.availableSessionCommands.contains(command)) {
                result.set(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
                return;
            }
            try {
                ListenableFuture<SessionResult> answer = session.callback.onCustomCommand(session, info, command, copy);
                answer.addListener(() -> {
                    try {
                        result.set(answer.get());
                    } catch (Exception e) {
                        result.setException(e);
                    }
                }, main::post);
            } catch (RuntimeException e) {
                result.setException(e);
            }
        });
        return result;
    }

    /** Disconnects from the session; the session's player keeps playing. */
    @Override public void release() { disconnect(); }

    void disconnect() {
        if (!connected) return;
        connected = false;
        session.player.removeListener(relay);
        session.controllers.remove(this);
        main.post(() -> listener.onDisconnected(this));
    }
}
