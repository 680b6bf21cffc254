/*
 * Stand-in for media3 (androidx.media3.exoplayer.ExoPlayer; not served by any reachable registry):
 * the player the playback service builds. Builder.build() gives the stand-in player (ExoPlayerImpl)
 * that keeps the playlist, reads each item's bytes through the media source factory's data sources
 * and plays them against the application looper's clock.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ShuffleOrder;

public interface ExoPlayer extends Player {
    /** Must cover every playlist index once. */
    void setShuffleOrder(ShuffleOrder shuffleOrder);
    void setWakeMode(int wakeMode);
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);
    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);
    void setPreloadConfiguration(PreloadConfiguration preloadConfiguration);

    final class PreloadConfiguration {
        public final long targetPreloadDurationUs;

        public PreloadConfiguration(long targetPreloadDurationUs) { this.targetPreloadDurationUs = targetPreloadDurationUs; }
    }

    final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {}

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /** Without a media source factory every load fails with an IOException. */
        public ExoPlayer build() { return new ExoPlayerImpl(mediaSourceFactory); }
    }
}
