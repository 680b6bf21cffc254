/*
 * Stand-in for media3 (androidx.media3.common.Player; not served by any reachable registry): the
 * player interface the app drives and listens to (playlist, play state, repeat and shuffle,
 * seeking, position, playlist metadata), with its constants, Listener, Events and PositionInfo.
 * ExoPlayer, ForwardingPlayer and MediaController implement it.
 */
package androidx.media3.common;

import java.util.List;

/**
 * Declares only part of media3's Player. Members for commands, tracks, volume, playback parameters
 * and media metadata, among others, are absent from this stub.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_REMOVE = 4;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;

    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_REPEAT_MODE_CHANGED = 8;
    int EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_PLAYLIST_METADATA_CHANGED = 15;

    /** The EVENT_* flags of one batch, as passed to Listener.onEvents. */
    final class Events {
        private final int[] events;

        /**
         * Takes the flags as ints and copies them. media3's Events is built from a FlagSet and
         * also offers size and get.
         */
        public Events(int... events) { this.events = events.clone(); }

        public boolean contains(int event) {
            for (int value : events) if (value == event) return true;
            return false;
        }

        public boolean containsAny(int... events) {
            for (int event : events) if (contains(event)) return true;
            return false;
        }
    }

    /** Where playback was or is: the item, its index and the position in it. */
    final class PositionInfo {
        /**
         * Holds three of media3's PositionInfo fields. The public class also carries the window
         * and period uids, the period index, the content position and ad indices.
         */
        public final MediaItem mediaItem;
        public final int mediaItemIndex;
        public final long positionMs;

        public PositionInfo(MediaItem mediaItem, int mediaItemIndex, long positionMs) {
            this.mediaItem = mediaItem;
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }

    /**
     * The single callbacks run in order right after the change; onEvents follows once per batch
     * on a later turn of the application looper.
     */
    interface Listener {
        /**
         * Only these callbacks exist here. media3's Listener also declares onRepeatModeChanged,
         * onShuffleModeEnabledChanged, onPlaylistMetadataChanged and many more.
         */
        default void onEvents(Player player, Events events) {}
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems);
    void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition);
    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void setMediaItem(MediaItem mediaItem);
    void setMediaItem(MediaItem mediaItem, long startPositionMs);
    void setMediaItem(MediaItem mediaItem, boolean resetPosition);
    void addMediaItem(MediaItem mediaItem);
    void addMediaItem(int index, MediaItem mediaItem);
    void addMediaItems(List<MediaItem> mediaItems);
    void addMediaItems(int index, List<MediaItem> mediaItems);
    void moveMediaItem(int currentIndex, int newIndex);
    void moveMediaItems(int fromIndex, int toIndex, int newIndex);
    void replaceMediaItem(int index, MediaItem mediaItem);
    void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems);
    void removeMediaItem(int index);
    void removeMediaItems(int fromIndex, int toIndex);
    void clearMediaItems();

    void prepare();
    int getPlaybackState();
    PlaybackException getPlayerError();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();
    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();

    void seekToDefaultPosition();
    void seekToDefaultPosition(int mediaItemIndex);
    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    void seekBack();
    void seekForward();
    boolean hasNextMediaItem();
    void seekToPreviousMediaItem();
    void seekToNextMediaItem();
    void seekToPrevious();
    void seekToNext();
    void stop();
    void release();

    Timeline getCurrentTimeline();
    int getCurrentMediaItemIndex();
    int getNextMediaItemIndex();
    MediaItem getCurrentMediaItem();
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    long getDuration();
    long getCurrentPosition();
    MediaMetadata getPlaylistMetadata();
    void setPlaylistMetadata(MediaMetadata mediaMetadata);
}
