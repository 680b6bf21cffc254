/*
 * Stand-in for media3's player engine (behind androidx.media3.exoplayer.ExoPlayer; not served by
 * any reachable registry). It stands in for the audio device: it keeps the playlist, the current
 * item, repeat and shuffle (with its ShuffleOrder), play-when-ready and the playback state, and
 * plays against the application looper's clock (SystemClock.uptimeMillis and a Handler, so
 * Robolectric's looper moves it). Each current item's bytes are really read on a loader thread
 * through the media source factory's DataSource.Factory: open a DataSpec for the item's URI, read
 * to the end, close. It plays as far as the bytes read so far reach and waits (buffering) where
 * they run out. A failed read asks the LoadErrorHandlingPolicy and is retried after its delay
 * from the byte reached (so a stream resumes with a Range), or becomes a PlaybackException for
 * onPlayerError. The duration comes from a WAV header, else from the size at 128 kbit/s. Listener
 * callbacks run in media3's order right after each change; onEvents follows on the next turn of
 * the main looper.
 */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer {
    /**
     * These three values are fixed here. media3 takes them from ExoPlayer.Builder's
     * setSeekBackIncrementMs, setSeekForwardIncrementMs and setMaxSeekToPreviousPositionMs, with
     * these numbers as the defaults.
     */
    private static final long SEEK_BACK_MS = 5_000;
    private static final long SEEK_FORWARD_MS = 15_000;
    private static final long MAX_SEEK_TO_PREVIOUS_MS = 3_000;
    /** Used for the duration of bytes that are not WAV: 128 kbit/s is 16 bytes per millisecond. */
    private static final long BYTES_PER_MS = 16;

    /** A playlist slot; uid tells apart two adds of the same item. */
    private static final class Entry {
        final long uid;
        MediaItem item;

        Entry(long uid, MediaItem item) {
            this.uid = uid;
            this.item = item;
        }
    }

    /**
     * Callbacks and timing always run on the main looper here. media3 uses the application looper,
     * which defaults to the looper of the thread that built the player.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DataSource.Factory dataSources;
    private final LoadErrorHandlingPolicy loadPolicy;
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "media3-loader");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final List<Entry> playlist = new ArrayList<>();
    private final Random random = new Random();
    private ShuffleOrder shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(0, random.nextLong());
    private long uids;

    private long currentUid = -1;
    /** The current index while the playlist is empty. */
    private int emptyIndex;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private PlaybackException error;
    private MediaMetadata playlistMetadata = MediaMetadata.EMPTY;
    /** The position at anchorMs (uptime); it moves on from there while playing. */
    private long positionMs;
    private long anchorMs = SystemClock.uptimeMillis();
    /** The item whose bytes were read last, and their duration. */
    private long loadedUid = -1;
    private long durationMs = C.TIME_UNSET;
    private long loadingUid = -1;
    /** The read in flight: the duration its bytes give (C.TIME_UNSET while unknown) and how far they reach. */
    private long loadingDurationMs = C.TIME_UNSET;
    private long bufferedMs;
    /** Bumped to drop a running load; the loader thread compares it. */
    private volatile int generation;
    private boolean released;

    // What a change did, beyond what the state comparison shows; cleared by commit.
    private boolean timelineChanged;
    private int discontinuityReason = -1;
    private int transitionReason = -1;
    private boolean repeated;

    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private final TreeSet<Integer> flags = new TreeSet<>();
    private boolean flushing;
    private boolean iterationPosted;
    private final Runnable iterationFinished = this::iterationFinished;
    private final Runnable endOfItem = () -> change(this::advance);

    ExoPlayerImpl(DefaultMediaSourceFactory mediaSourceFactory) {
        // A null factory leaves this player with no data sources. media3's ExoPlayer.Builder
        // instead makes a DefaultMediaSourceFactory when none is set.
        dataSources = mediaSourceFactory == null ? null : mediaSourceFactory.getDataSourceFactory();
        loadPolicy = mediaSourceFactory == null ? new DefaultLoadErrorHandlingPolicy() : mediaSourceFactory.getLoadErrorHandlingPolicy();
    }

    // ---- change bookkeeping ----

    /** The observable state before a change, compared afterwards to pick the callbacks. */
    private final class Before {
        final long uid = currentUid;
        final MediaItem item = getCurrentMediaItem();
        final int index = getCurrentMediaItemIndex();
        final long position = positionMs;
        final int state = ExoPlayerImpl.this.state;
        final boolean playWhenReady = ExoPlayerImpl.this.playWhenReady;
        final boolean playing = isPlaying();
        final PlaybackException error = ExoPlayerImpl.this.error;
        final int repeatMode = ExoPlayerImpl.this.repeatMode;
        final boolean shuffleModeEnabled = ExoPlayerImpl.this.shuffleModeEnabled;
        final MediaMetadata playlistMetadata = ExoPlayerImpl.this.playlistMetadata;
    }

    /** Runs one change on the application thread and reports it. */
    private void change(Runnable mutation) {
        if (released) return;
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
        Before before = new Before();
        mutation.run();
        settleState();
        commit(before);
        main.removeCallbacks(endOfItem);
        if (isPlaying() && getDuration() != C.TIME_UNSET) main.postDelayed(endOfItem, Math.max(0, playableMs() - positionMs));
        flush();
    }

    /** Derives BUFFERING or READY from whether the current item's bytes are read, and starts reading them. */
    private void settleState() {
        if (state == STATE_IDLE || playlist.isEmpty() || state == STATE_ENDED) {
            cancelLoad();
            if (state != STATE_IDLE && playlist.isEmpty()) state = STATE_ENDED;
            return;
        }
        if (loadedUid == currentUid) {
            cancelLoad();
            state = STATE_READY;
            return;
        }
        if (loadingUid != currentUid) startLoad();
        state = loadingDurationMs != C.TIME_UNSET && bufferedMs > positionMs ? STATE_READY : STATE_BUFFERING;
    }

    private void commit(Before before) {
        if (timelineChanged) {
            Timeline timeline = getCurrentTimeline();
            queue(EVENT_TIMELINE_CHANGED, listener -> listener.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED));
        }
        int discontinuity = discontinuityReason;
        if (discontinuity < 0 && before.uid != currentUid && before.uid != -1 && indexOf(before.uid) < 0) {
            discontinuity = DISCONTINUITY_REASON_REMOVE;
        }
        if (discontinuity >= 0) {
            PositionInfo oldPosition = new PositionInfo(before.item, before.index, before.position);
            PositionInfo newPosition = new PositionInfo(getCurrentMediaItem(), getCurrentMediaItemIndex(), positionMs);
            int reason = discontinuity;
            queue(EVENT_POSITION_DISCONTINUITY, listener -> listener.onPositionDiscontinuity(oldPosition, newPosition, reason));
        }
        if (before.uid != currentUid || repeated) {
            MediaItem item = getCurrentMediaItem();
            int reason = transitionReason >= 0 ? transitionReason : MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED;
            queue(EVENT_MEDIA_ITEM_TRANSITION, listener -> listener.onMediaItemTransition(item, reason));
        }
        if (error != null && error != before.error) {
            PlaybackException failure = error;
            queue(EVENT_PLAYER_ERROR, listener -> listener.onPlayerError(failure));
        }
        if (state != before.state) {
            int playbackState = state;
            queue(EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlaybackStateChanged(playbackState));
        }
        if (playWhenReady != before.playWhenReady) {
            boolean value = playWhenReady;
            // The reason is always USER_REQUEST, since this stub never reacts to audio focus or to
            // audio becoming noisy. media3 pauses with those reasons when it is set to handle
            // them.
            queue(EVENT_PLAY_WHEN_READY_CHANGED, listener -> listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        }
        boolean playing = isPlaying();
        if (playing != before.playing) queue(EVENT_IS_PLAYING_CHANGED, listener -> listener.onIsPlayingChanged(playing));
        // Repeat, shuffle and playlist-metadata changes only set their flag for onEvents here.
        // media3 also calls onRepeatModeChanged, onShuffleModeEnabledChanged and
        // onPlaylistMetadataChanged.
        if (repeatMode != before.repeatMode) flags.add(EVENT_REPEAT_MODE_CHANGED);
        if (shuffleModeEnabled != before.shuffleModeEnabled) flags.add(EVENT_SHUFFLE_MODE_ENABLED_CHANGED);
        if (playlistMetadata != before.playlistMetadata) flags.add(EVENT_PLAYLIST_METADATA_CHANGED);
        timelineChanged = false;
        discontinuityReason = -1;
        transitionReason = -1;
        repeated = false;
    }

    private void queue(int event, Consumer<Listener> call) {
        flags.add(event);
        List<Listener> targets = new ArrayList<>(listeners);
        pending.add(() -> {
            for (Listener listener : targets) if (listeners.contains(listener)) call.accept(listener);
        });
    }

    /** A change made from inside a callback queues its own callbacks behind the ones running. */
    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            Runnable next;
            while ((next = pending.poll()) != null) next.run();
        } finally {
            flushing = false;
        }
        if (!flags.isEmpty() && !iterationPosted) {
            iterationPosted = true;
            main.postAtFrontOfQueue(iterationFinished);
        }
    }

    private void iterationFinished() {
        iterationPosted = false;
        if (released || flags.isEmpty()) return;
        int[] batch = new int[flags.size()];
        int i = 0;
        for (int flag : flags) batch[i++] = flag;
        flags.clear();
        Events events = new Events(batch);
        for (Listener listener : listeners) listener.onEvents(this, events);
    }

    // ---- playlist helpers (used inside changes) ----

    private int indexOf(long uid) {
        for (int i = 0; i < playlist.size(); i++) if (playlist.get(i).uid == uid) return i;
        return C.INDEX_UNSET;
    }

    private void select(int index, long position) {
        currentUid = playlist.get(index).uid;
        positionMs = Math.max(0, position == C.TIME_UNSET ? 0 : position);
    }

    private void insert(int index, List<MediaItem> items) {
        boolean wasEmpty = playlist.isEmpty();
        int at = Math.max(0, Math.min(index, playlist.size()));
        List<Entry> entries = new ArrayList<>();
        for (MediaItem item : items) entries.add(new Entry(++uids, item));
        playlist.addAll(at, entries);
        shuffleOrder = shuffleOrder.cloneAndInsert(at, entries.size());
        timelineChanged = true;
        if (wasEmpty && !playlist.isEmpty()) {
            select(Math.min(emptyIndex, playlist.size() - 1), positionMs);
            if (state == STATE_ENDED) state = STATE_BUFFERING;
        }
    }

    private void remove(int from, int to) {
        int current = getCurrentMediaItemIndex();
        boolean removingCurrent = currentUid != -1 && current >= from && current < to;
        long successor = -1;
        if (removingCurrent) {
            // The next item in play order that stays, as media3 resolves a removed current item.
            Timeline old = getCurrentTimeline();
            int mode = repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode;
            int index = current;
            for (int step = 0; step < playlist.size(); step++) {
                index = old.getNextWindowIndex(index, mode, shuffleModeEnabled);
                if (index == C.INDEX_UNSET) break;
                if (index < from || index >= to) {
                    successor = playlist.get(index).uid;
                    break;
                }
            }
        }
        playlist.subList(from, to).clear();
        shuffleOrder = shuffleOrder.cloneAndRemove(from, to);
        timelineChanged = true;
        if (playlist.isEmpty()) {
            currentUid = -1;
            emptyIndex = 0;
            positionMs = 0;
        } else if (removingCurrent) {
            if (successor != -1) {
                currentUid = successor;
                positionMs = 0;
            } else {
                select(Math.min(from, playlist.size() - 1), 0);
                if (state != STATE_IDLE) state = STATE_ENDED;
            }
        }
    }

    /** At the end of the current item: repeat it, go on in play order, or end. Short of it, the read ran out. */
    private void advance() {
        if (state != STATE_READY || positionMs < getDuration()) return;
        positionMs = getDuration();
        int index = getCurrentMediaItemIndex();
        int next = getCurrentTimeline().getNextWindowIndex(index, repeatMode, shuffleModeEnabled);
        if (next == C.INDEX_UNSET) {
            state = STATE_ENDED;
            return;
        }
        discontinuityReason = DISCONTINUITY_REASON_AUTO_TRANSITION;
        if (next == index) {
            repeated = true;
            transitionReason = MEDIA_ITEM_TRANSITION_REASON_REPEAT;
            positionMs = 0;
        } else {
            transitionReason = MEDIA_ITEM_TRANSITION_REASON_AUTO;
            select(next, 0);
        }
    }

    // ---- loading ----

    private void cancelLoad() {
        if (loadingUid == -1) return;
        loadingUid = -1;
        generation++;
    }

    /**
     * Only the current item is read, and always to its end. media3 also loads ahead into the next
     * items, and it stops loading once its load control's buffer is full.
     */
    private void startLoad() {
        MediaItem item = playlist.get(indexOf(currentUid)).item;
        loadingUid = currentUid;
        loadingDurationMs = C.TIME_UNSET;
        bufferedMs = 0;
        Load load = new Load(++generation, currentUid, item.localConfiguration == null ? null : item.localConfiguration.uri);
        loader.execute(load);
    }

    /** One item's read. A retry runs the same Load again and goes on from the bytes it has. */
    private final class Load implements Runnable {
        final int generation;
        final long uid;
        final Uri uri;
        final byte[] head = new byte[4096];
        int headLength;
        long total;
        /** The size the source reported, C.LENGTH_UNSET while unknown. */
        long expected = C.LENGTH_UNSET;
        int errorCount;

        Load(int generation, long uid, Uri uri) {
            this.generation = generation;
            this.uid = uid;
            this.uri = uri;
        }

        boolean current() { return generation == ExoPlayerImpl.this.generation; }

        @Override public void run() {
            if (!current()) return;
            long start = total;
            Throwable failure = null;
            DataSource source = null;
            try {
                if (uri == null) throw new IOException("The media item has no URI");
                if (dataSources == null) throw new IOException("The player has no media source factory");
                source = dataSources.createDataSource();
                long length = source.open(new DataSpec.Builder().setUri(uri).setPosition(total).build());
                if (length != C.LENGTH_UNSET) expected = total + length;
                byte[] buffer = new byte[16 * 1024];
                while (current()) {
                    int read = source.read(buffer, 0, buffer.length);
                    if (read == C.RESULT_END_OF_INPUT) break;
                    int copy = Math.min(read, head.length - headLength);
                    if (copy > 0) System.arraycopy(buffer, 0, head, headLength, copy);
                    headLength += Math.max(copy, 0);
                    total += read;
                    long[] reach = reachOf(head, headLength, total, expected);
                    main.post(() -> {
                        if (!released && current()) progressed(this, reach[0], reach[1]);
                    });
                }
            } catch (Throwable e) {
                // Anything but an IOException ends the load as a player error, never as a hang.
                failure = e;
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        if (failure == null) failure = e;
                    }
                }
            }
            if (!current()) return;
            Throwable result = failure;
            boolean progressed = total > start;
            main.post(() -> {
                if (released || !current()) return;
                if (result == null) loaded(this);
                else failed(this, result, progressed);
            });
        }
    }

    private void progressed(Load load, long duration, long reach) {
        if (loadingUid != load.uid) return;
        change(() -> {
            loadingDurationMs = duration;
            bufferedMs = duration == C.TIME_UNSET ? reach : Math.min(reach, duration);
        });
    }

    private void loaded(Load load) {
        long duration = durationOf(load.head, load.headLength, load.total);
        if (duration <= 0) {
            fail(new PlaybackException("The source holds no playable content", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED));
            return;
        }
        change(() -> {
            loadingUid = -1;
            loadedUid = load.uid;
            durationMs = duration;
            positionMs = Math.min(positionMs, duration);
        });
    }

    private void failed(Load load, Throwable failure, boolean progressed) {
        if (!(failure instanceof IOException)) {
            fail(new PlaybackException("Unexpected error while loading", failure, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
            return;
        }
        IOException exception = (IOException) failure;
        load.errorCount = progressed ? 1 : load.errorCount + 1;
        long delay = loadPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(exception, load.errorCount));
        if (delay == C.TIME_UNSET) {
            int code = exception instanceof DataSourceException
                    ? ((DataSourceException) exception).reason : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
            fail(new PlaybackException("Source error", exception, code));
        } else {
            main.postDelayed(() -> {
                if (!released && load.current()) loader.execute(load);
            }, Math.max(0, delay));
        }
    }

    /**
     * Reports a plain PlaybackException. media3's ExoPlayer reports an ExoPlaybackException, the
     * subclass its getPlayerError declares.
     */
    private void fail(PlaybackException failure) {
        change(() -> {
            cancelLoad();
            error = failure;
            state = STATE_IDLE;
        });
    }

    /** WAV: data size over byte rate. Anything else: the size at 128 kbit/s. 0 for no bytes. */
    static long durationOf(byte[] head, int length, long total) {
        // media3 takes the duration from the container its extractors parse. Here only a WAV
        // header gives a real value; any other format is timed at 128 kbit/s, so a 1,600,000-byte
        // file of any bitrate lasts 1,600,000 / 16 = 100,000 ms.
        if (total <= 0) return 0;
        long[] wav = wavData(head, length);
        if (wav != null) {
            long data = Math.min(wav[1], total - wav[0]);
            if (data > 0) return Math.max(1, data * 1000 / wav[2]);
        }
        return Math.max(1, total / BYTES_PER_MS);
    }

    /**
     * While reading: the duration (C.TIME_UNSET while the head does not give it yet) and how far
     * the bytes read reach, both in ms.
     */
    static long[] reachOf(byte[] head, int length, long total, long expected) {
        long[] wav = wavData(head, length);
        if (wav != null) {
            long data = expected == C.LENGTH_UNSET ? wav[1] : Math.min(wav[1], expected - wav[0]);
            return new long[] {Math.max(1, data * 1000 / wav[2]), Math.max(0, total - wav[0]) * 1000 / wav[2]};
        }
        boolean riff = length < 12 || (ascii(head, 0).equals("RIFF") && ascii(head, 8).equals("WAVE"));
        if ((riff && length < head.length) || expected == C.LENGTH_UNSET) return new long[] {C.TIME_UNSET, total / BYTES_PER_MS};
        return new long[] {Math.max(1, expected / BYTES_PER_MS), total / BYTES_PER_MS};
    }

    /** A WAV head's data chunk: its offset, size and the byte rate; null when the head shows none. */
    private static long[] wavData(byte[] head, int length) {
        if (length < 12 || !ascii(head, 0).equals("RIFF") || !ascii(head, 8).equals("WAVE")) return null;
        long byteRate = 0;
        int position = 12;
        while (position + 8 <= length) {
            String id = ascii(head, position);
            long size = littleEndian(head, position + 4);
            if (id.equals("fmt ") && position + 16 <= length) byteRate = littleEndian(head, position + 16);
            if (id.equals("data")) return byteRate > 0 ? new long[] {position + 8, size, byteRate} : null;
            long next = position + 8 + size + (size & 1);
            if (next > length) break;
            position = (int) next;
        }
        return null;
    }

    private static String ascii(byte[] bytes, int offset) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) chars[i] = (char) (bytes[offset + i] & 0xff);
        return new String(chars);
    }

    private static long littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | (bytes[offset + 1] & 0xffL) << 8 | (bytes[offset + 2] & 0xffL) << 16 | (bytes[offset + 3] & 0xffL) << 24;
    }

    // ---- Player: listeners and playlist ----

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setMediaItems(List<MediaItem> mediaItems) { setMediaItems(mediaItems, true); }

    @Override public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
        if (resetPosition) setMediaItems(mediaItems, 0, 0);
        else setMediaItems(mediaItems, getCurrentMediaItemIndex(), getCurrentPosition());
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        List<MediaItem> items = new ArrayList<>(mediaItems);
        change(() -> {
            playlist.clear();
            shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(0, random.nextLong());
            currentUid = -1;
            emptyIndex = Math.max(0, startIndex == C.INDEX_UNSET ? 0 : startIndex);
            positionMs = 0;
            insert(0, items);
            timelineChanged = true;
            if (!playlist.isEmpty()) select(Math.min(emptyIndex, playlist.size() - 1), startPositionMs);
        });
    }

    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItems(Collections.singletonList(mediaItem)); }

    @Override public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItems(Collections.singletonList(mediaItem), 0, startPositionMs);
    }

    @Override public void setMediaItem(MediaItem mediaItem, boolean resetPosition) {
        setMediaItems(Collections.singletonList(mediaItem), resetPosition);
    }

    @Override public void addMediaItem(MediaItem mediaItem) { addMediaItems(playlist.size(), Collections.singletonList(mediaItem)); }

    @Override public void addMediaItem(int index, MediaItem mediaItem) { addMediaItems(index, Collections.singletonList(mediaItem)); }

    @Override public void addMediaItems(List<MediaItem> mediaItems) { addMediaItems(playlist.size(), mediaItems); }

    /**
     * A negative index is clamped to 0 by insert. media3 rejects it with an
     * IllegalArgumentException.
     */
    @Override public void addMediaItems(int index, List<MediaItem> mediaItems) {
        if (mediaItems.isEmpty()) return;
        List<MediaItem> items = new ArrayList<>(mediaItems);
        change(() -> insert(index, items));
    }

    @Override public void moveMediaItem(int currentIndex, int newIndex) { moveMediaItems(currentIndex, currentIndex + 1, newIndex); }

    /** The shuffle order stays on the indices, as in media3. */
    @Override public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        int to = Math.min(toIndex, playlist.size());
        // Bad arguments are ignored here. media3 throws IllegalArgumentException for a negative
        // fromIndex or newIndex, or a toIndex below fromIndex.
        if (fromIndex < 0 || fromIndex >= to || newIndex < 0) return;
        int target = Math.min(newIndex, playlist.size() - (to - fromIndex));
        if (target == fromIndex) return;
        change(() -> {
            List<Entry> moved = new ArrayList<>(playlist.subList(fromIndex, to));
            playlist.subList(fromIndex, to).clear();
            playlist.addAll(target, moved);
            timelineChanged = true;
        });
    }

    @Override public void replaceMediaItem(int index, MediaItem mediaItem) {
        replaceMediaItems(index, index + 1, Collections.singletonList(mediaItem));
    }

    /** Items with the same URI are updated in place and keep playing; others replace the slots. */
    @Override public void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems) {
        int to = Math.min(toIndex, playlist.size());
        if (fromIndex < 0 || fromIndex > to) return;
        List<MediaItem> items = new ArrayList<>(mediaItems);
        boolean inPlace = items.size() == to - fromIndex;
        for (int i = 0; inPlace && i < items.size(); i++) inPlace = Objects.equals(uri(playlist.get(fromIndex + i).item), uri(items.get(i)));
        boolean update = inPlace;
        change(() -> {
            if (update) {
                for (int i = 0; i < items.size(); i++) playlist.get(fromIndex + i).item = items.get(i);
                timelineChanged = true;
                return;
            }
            insert(to, items);
            if (to > fromIndex) remove(fromIndex, to);
        });
    }

    private static Uri uri(MediaItem item) { return item.localConfiguration == null ? null : item.localConfiguration.uri; }

    @Override public void removeMediaItem(int index) { removeMediaItems(index, index + 1); }

    @Override public void removeMediaItems(int fromIndex, int toIndex) {
        int to = Math.min(toIndex, playlist.size());
        // A negative fromIndex, or a toIndex below it, is ignored here. media3 throws
        // IllegalArgumentException for both.
        if (fromIndex < 0 || fromIndex >= to) return;
        change(() -> remove(fromIndex, to));
    }

    @Override public void clearMediaItems() { removeMediaItems(0, Integer.MAX_VALUE); }

    // ---- Player: playback ----

    @Override public void prepare() {
        change(() -> {
            if (state != STATE_IDLE) return;
            error = null;
            state = STATE_BUFFERING;
        });
    }

    @Override public int getPlaybackState() { return state; }

    @Override public PlaybackException getPlayerError() { return error; }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void setPlayWhenReady(boolean playWhenReady) { change(() -> this.playWhenReady = playWhenReady); }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public void setRepeatMode(int repeatMode) { change(() -> this.repeatMode = repeatMode); }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) { change(() -> this.shuffleModeEnabled = shuffleModeEnabled); }

    @Override public boolean getShuffleModeEnabled() { return shuffleModeEnabled; }

    @Override public void seekToDefaultPosition() { seekTo(getCurrentMediaItemIndex(), 0); }

    @Override public void seekToDefaultPosition(int mediaItemIndex) { seekTo(mediaItemIndex, 0); }

    @Override public void seekTo(long positionMs) { seekTo(getCurrentMediaItemIndex(), positionMs); }

    /** A seek out of ENDED plays again; a position past the known duration goes to its end. */
    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || (!playlist.isEmpty() && mediaItemIndex >= playlist.size())) return;
        change(() -> {
            if (playlist.isEmpty()) {
                emptyIndex = mediaItemIndex;
                this.positionMs = Math.max(0, positionMs == C.TIME_UNSET ? 0 : positionMs);
                return;
            }
            discontinuityReason = DISCONTINUITY_REASON_SEEK;
            transitionReason = MEDIA_ITEM_TRANSITION_REASON_SEEK;
            select(mediaItemIndex, positionMs);
            if (loadedUid == currentUid) this.positionMs = Math.min(this.positionMs, durationMs);
            if (state == STATE_ENDED) state = STATE_BUFFERING;
        });
    }

    @Override public void seekBack() { seekTo(Math.max(0, getCurrentPosition() - SEEK_BACK_MS)); }

    @Override public void seekForward() { seekTo(getCurrentPosition() + SEEK_FORWARD_MS); }

    @Override public boolean hasNextMediaItem() { return getNextMediaItemIndex() != C.INDEX_UNSET; }

    @Override public void seekToPreviousMediaItem() {
        int previous = playlist.isEmpty() ? C.INDEX_UNSET : getCurrentTimeline().getPreviousWindowIndex(
                getCurrentMediaItemIndex(), repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode, shuffleModeEnabled);
        if (previous != C.INDEX_UNSET) seekTo(previous, 0);
    }

    @Override public void seekToNextMediaItem() {
        int next = getNextMediaItemIndex();
        if (next != C.INDEX_UNSET) seekTo(next, 0);
    }

    /** Early in an item this goes to the previous one; later it goes back to the start. */
    @Override public void seekToPrevious() {
        if (playlist.isEmpty()) return;
        int previous = getCurrentTimeline().getPreviousWindowIndex(
                getCurrentMediaItemIndex(), repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode, shuffleModeEnabled);
        if (previous != C.INDEX_UNSET && getCurrentPosition() <= MAX_SEEK_TO_PREVIOUS_MS) seekToPreviousMediaItem();
        else seekTo(0);
    }

    @Override public void seekToNext() { seekToNextMediaItem(); }

    /** Keeps the playlist and position; the bytes read are dropped. */
    @Override public void stop() {
        change(() -> {
            state = STATE_IDLE;
            error = null;
            loadedUid = -1;
        });
    }

    @Override public void release() {
        if (released) return;
        released = true;
        generation++;
        main.removeCallbacks(endOfItem);
        main.removeCallbacks(iterationFinished);
        listeners.clear();
        pending.clear();
        loader.shutdownNow();
    }

    // ---- Player: reading state ----

    @Override public Timeline getCurrentTimeline() { return new PlaylistTimeline(playlist.size(), shuffleOrder); }

    @Override public int getCurrentMediaItemIndex() {
        if (playlist.isEmpty()) return emptyIndex;
        return Math.max(0, indexOf(currentUid));
    }

    @Override public int getNextMediaItemIndex() {
        if (playlist.isEmpty()) return C.INDEX_UNSET;
        return getCurrentTimeline().getNextWindowIndex(
                getCurrentMediaItemIndex(), repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode, shuffleModeEnabled);
    }

    @Override public MediaItem getCurrentMediaItem() { return playlist.isEmpty() ? null : playlist.get(getCurrentMediaItemIndex()).item; }

    @Override public int getMediaItemCount() { return playlist.size(); }

    @Override public MediaItem getMediaItemAt(int index) { return playlist.get(index).item; }

    @Override public long getDuration() {
        if (currentUid == -1) return C.TIME_UNSET;
        if (loadedUid == currentUid) return durationMs;
        return loadingUid == currentUid ? loadingDurationMs : C.TIME_UNSET;
    }

    /** How far the current item can play now: its end once read, else as far as its bytes reach. */
    private long playableMs() { return loadedUid == currentUid ? durationMs : Math.min(bufferedMs, loadingDurationMs); }

    @Override public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        long position = positionMs + SystemClock.uptimeMillis() - anchorMs;
        return getDuration() == C.TIME_UNSET ? position : Math.min(position, playableMs());
    }

    @Override public MediaMetadata getPlaylistMetadata() { return playlistMetadata; }

    @Override public void setPlaylistMetadata(MediaMetadata mediaMetadata) { change(() -> playlistMetadata = mediaMetadata); }

    // ---- ExoPlayer ----

    @Override public void setShuffleOrder(ShuffleOrder shuffleOrder) {
        if (shuffleOrder.getLength() != playlist.size()) throw new IllegalArgumentException("The shuffle order must cover the playlist");
        change(() -> {
            this.shuffleOrder = shuffleOrder;
            timelineChanged = true;
        });
    }

    /**
     * Ignored. media3 holds a wake lock while playing, plus a Wi-Fi lock with WAKE_MODE_NETWORK.
     */
    @Override public void setWakeMode(int wakeMode) {}

    /**
     * Ignored. With handleAudioFocus set, media3 requests audio focus and pauses or ducks when it
     * is lost; here playback never reacts to focus.
     */
    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}

    /**
     * Ignored. When this is set, media3 pauses as audio becomes noisy, such as when headphones are
     * unplugged.
     */
    @Override public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {}

    /**
     * Ignored. media3 preloads upcoming playlist items up to the target duration, while this stub
     * never reads beyond the current item.
     */
    @Override public void setPreloadConfiguration(PreloadConfiguration preloadConfiguration) {}

    /** A snapshot of the playlist's size and shuffle order. */
    private static final class PlaylistTimeline extends Timeline {
        private final int count;
        private final ShuffleOrder order;

        PlaylistTimeline(int count, ShuffleOrder order) {
            this.count = count;
            this.order = order;
        }

        @Override public int getWindowCount() { return count; }

        @Override public int getFirstWindowIndex(boolean shuffleModeEnabled) {
            return shuffleModeEnabled && count > 0 ? order.getFirstIndex() : super.getFirstWindowIndex(false);
        }

        @Override public int getLastWindowIndex(boolean shuffleModeEnabled) {
            return shuffleModeEnabled && count > 0 ? order.getLastIndex() : super.getLastWindowIndex(false);
        }

        @Override public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
            if (repeatMode == REPEAT_MODE_ONE) return windowIndex;
            if (windowIndex == getLastWindowIndex(shuffleModeEnabled)) {
                return repeatMode == REPEAT_MODE_ALL ? getFirstWindowIndex(shuffleModeEnabled) : C.INDEX_UNSET;
            }
            return shuffleModeEnabled ? order.getNextIndex(windowIndex) : windowIndex + 1;
        }

        @Override public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
            if (repeatMode == REPEAT_MODE_ONE) return windowIndex;
            if (windowIndex == getFirstWindowIndex(shuffleModeEnabled)) {
                return repeatMode == REPEAT_MODE_ALL ? getLastWindowIndex(shuffleModeEnabled) : C.INDEX_UNSET;
            }
            return shuffleModeEnabled ? order.getPreviousIndex(windowIndex) : windowIndex - 1;
        }
    }
}
