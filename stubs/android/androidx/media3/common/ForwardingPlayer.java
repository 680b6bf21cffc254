/*
 * Stand-in for media3 (androidx.media3.common.ForwardingPlayer; not served by any reachable
 * registry): a Player that passes every call to the player it wraps. Subclasses override the calls
 * they change. Listeners added here are wrapped, so onEvents names this player rather than the
 * wrapped one.
 */
package androidx.media3.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForwardingPlayer implements Player {
    /**
     * androidx exposes the wrapped player through getWrappedPlayer(), but this stub keeps it
     * private with no getter.
     */
    private final Player player;
    private final Map<Listener, Listener> forwarding = new HashMap<>();

    public ForwardingPlayer(Player player) { this.player = player; }

    /**
     * androidx gives its forwarding listener equals and hashCode over the player and listener, and
     * removes the listener by passing a fresh wrapper. This stub's wrapper has neither method, so
     * each wrapper is kept in this map, keyed by its listener, for removeListener to look up.
     */
    @Override public void addListener(Listener listener) {
        Listener wrapper = new ForwardingListener(this, listener);
        forwarding.put(listener, wrapper);
        player.addListener(wrapper);
    }

    @Override public void removeListener(Listener listener) {
        Listener wrapper = forwarding.remove(listener);
        if (wrapper != null) player.removeListener(wrapper);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems) { player.setMediaItems(mediaItems); }
    @Override public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) { player.setMediaItems(mediaItems, resetPosition); }
    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) { player.setMediaItems(mediaItems, startIndex, startPositionMs); }
    @Override public void setMediaItem(MediaItem mediaItem) { player.setMediaItem(mediaItem); }
    @Override public void setMediaItem(MediaItem mediaItem, long startPositionMs) { player.setMediaItem(mediaItem, startPositionMs); }
    @Override public void setMediaItem(MediaItem mediaItem, boolean resetPosition) { player.setMediaItem(mediaItem, resetPosition); }
    @Override public void addMediaItem(MediaItem mediaItem) { player.addMediaItem(mediaItem); }
    @Override public void addMediaItem(int index, MediaItem mediaItem) { player.addMediaItem(index, mediaItem); }
    @Override public void addMediaItems(List<MediaItem> mediaItems) { player.addMediaItems(mediaItems); }
    @Override public void addMediaItems(int index, List<MediaItem> mediaItems) { player.addMediaItems(index, mediaItems); }
    @Override public void moveMediaItem(int currentIndex, int newIndex) { player.moveMediaItem(currentIndex, newIndex); }
    @Override public void moveMediaItems(int fromIndex, int toIndex, int newIndex) { player.moveMediaItems(fromIndex, toIndex, newIndex); }
    @Override public void replaceMediaItem(int index, MediaItem mediaItem) { player.replaceMediaItem(index, mediaItem); }
    @Override public void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems) { player.replaceMediaItems(fromIndex, toIndex, mediaItems); }
    @Override public void removeMediaItem(int index) { player.removeMediaItem(index); }
    @Override public void removeMediaItems(int fromIndex, int toIndex) { player.removeMediaItems(fromIndex, toIndex); }
    @Override public void clearMediaItems() { player.clearMediaItems(); }

    @Override public void prepare() { player.prepare(); }
    @Override public int getPlaybackState() { return player.getPlaybackState(); }
    @Override public PlaybackException getPlayerError() { return player.getPlayerError(); }
    @Override public void play() { player.play(); }
    @Override public void pause() { player.pause(); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); }
    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public void setRepeatMode(int repeatMode) { player.setRepeatMode(repeatMode); }
    @Override public int getRepeatMode() { return player.getRepeatMode(); }
    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) { player.setShuffleModeEnabled(shuffleModeEnabled); }
    @Override public boolean getShuffleModeEnabled() { return player.getShuffleModeEnabled(); }

    @Override public void seekToDefaultPosition() { player.seekToDefaultPosition(); }
    @Override public void seekToDefaultPosition(int mediaItemIndex) { player.seekToDefaultPosition(mediaItemIndex); }
    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
    @Override public void seekTo(int mediaItemIndex, long positionMs) { player.seekTo(mediaItemIndex, positionMs); }
    @Override public void seekBack() { player.seekBack(); }
    @Override public void seekForward() { player.seekForward(); }
    @Override public boolean hasNextMediaItem() { return player.hasNextMediaItem(); }
    @Override public void seekToPreviousMediaItem() { player.seekToPreviousMediaItem(); }
    @Override public void seekToNextMediaItem() { player.seekToNextMediaItem(); }
    @Override public void seekToPrevious() { player.seekToPrevious(); }
    @Override public void seekToNext() { player.seekToNext(); }
    @Override public void stop() { player.stop(); }
    @Override public void release() { player.release(); }

    @Override public Timeline getCurrentTimeline() { return player.getCurrentTimeline(); }
    @Override public int getCurrentMediaItemIndex() { return player.getCurrentMediaItemIndex(); }
    @Override public int getNextMediaItemIndex() { return player.getNextMediaItemIndex(); }
    @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
    @Override public MediaItem getMediaItemAt(int index) { return player.getMediaItemAt(index); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public MediaMetadata getPlaylistMetadata() { return player.getPlaylistMetadata(); }
    @Override public void setPlaylistMetadata(MediaMetadata mediaMetadata) { player.setPlaylistMetadata(mediaMetadata); }

    /** Passes each callback on, naming the forwarding player in onEvents. */
    private static final class ForwardingListener implements Listener {
        private final Player forwardingPlayer;
        private final Listener listener;

        ForwardingListener(Player forwardingPlayer, Listener listener) {
            this.forwardingPlayer = forwardingPlayer;
            this.listener = listener;
        }

        @Override public void onEvents(Player player, Events events) { listener.onEvents(forwardingPlayer, events); }
        @Override public void onTimelineChanged(Timeline timeline, int reason) { listener.onTimelineChanged(timeline, reason); }
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { listener.onMediaItemTransition(mediaItem, reason); }
        @Override public void onPlaybackStateChanged(int playbackState) { listener.onPlaybackStateChanged(playbackState); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { listener.onPlayWhenReadyChanged(playWhenReady, reason); }
        @Override public void onIsPlayingChanged(boolean isPlaying) { listener.onIsPlayingChanged(isPlaying); }
        @Override public void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) { listener.onPositionDiscontinuity(oldPosition, newPosition, reason); }
        @Override public void onPlayerError(PlaybackException error) { listener.onPlayerError(error); }
    }
}
