/*
 * Stand-in for media3 (androidx.media3.common.MediaItem; not served by any reachable registry): one
 * playlist entry with its id, its metadata and, when a URI is set, the local configuration (URI and
 * tag) the stand-in player loads the bytes from.
 */
package androidx.media3.common;

import android.net.Uri;

import java.util.Objects;

public final class MediaItem {
    public final String mediaId;
    /** Null when no URI was set. */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public Builder buildUpon() { return new Builder(this); }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaItem)) return false;
        MediaItem that = (MediaItem) other;
        return mediaId.equals(that.mediaId) && Objects.equals(localConfiguration, that.localConfiguration)
                && mediaMetadata.equals(that.mediaMetadata);
    }

    @Override public int hashCode() { return Objects.hash(mediaId, localConfiguration, mediaMetadata); }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final Object tag;

        private LocalConfiguration(Uri uri, Object tag) {
            this.uri = uri;
            this.tag = tag;
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LocalConfiguration)) return false;
            LocalConfiguration that = (LocalConfiguration) other;
            return uri.equals(that.uri) && Objects.equals(tag, that.tag);
        }

        @Override public int hashCode() { return Objects.hash(uri, tag); }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private Object tag;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder() {}

        private Builder(MediaItem item) {
            mediaId = item.mediaId;
            mediaMetadata = item.mediaMetadata;
            if (item.localConfiguration != null) {
                uri = item.localConfiguration.uri;
                tag = item.localConfiguration.tag;
            }
        }

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId == null ? "" : mediaId; return this; }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        /** Kept in the local configuration, so it takes effect only together with a URI. */
        public Builder setTag(Object tag) { this.tag = tag; return this; }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri, tag), mediaMetadata);
        }
    }
}
