/*
 * Stand-in for media3 (androidx.media3.common.MediaMetadata; not served by any reachable
 * registry): the title, artist, album, artwork and extras of an item or a playlist. As in media3,
 * equality compares the fields but only whether extras are present, not their contents.
 */
package androidx.media3.common;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Objects;

public final class MediaMetadata {
    public static final int PICTURE_TYPE_FRONT_COVER = 3;
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final byte[] artworkData;
    public final Integer artworkDataType;
    public final Bundle extras;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        albumTitle = builder.albumTitle;
        artworkData = builder.artworkData;
        artworkDataType = builder.artworkDataType;
        extras = builder.extras;
    }

    public Builder buildUpon() { return new Builder(this); }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaMetadata)) return false;
        MediaMetadata that = (MediaMetadata) other;
        return Objects.equals(text(title), text(that.title)) && Objects.equals(text(artist), text(that.artist))
                && Objects.equals(text(albumTitle), text(that.albumTitle)) && Arrays.equals(artworkData, that.artworkData)
                && Objects.equals(artworkDataType, that.artworkDataType) && (extras == null) == (that.extras == null);
    }

    /**
     * Unlike media3, this stub leaves the artwork data type out of the hash, though equals still
     * compares it.
     */
    @Override public int hashCode() {
        return Objects.hash(text(title), text(artist), text(albumTitle), Arrays.hashCode(artworkData), extras == null);
    }

    /**
     * Title, artist and album title are compared by their text in this stub, so a styled sequence
     * and a plain one with the same characters are equal. media3 compares the CharSequence objects
     * themselves.
     */
    private static String text(CharSequence value) { return value == null ? null : value.toString(); }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private byte[] artworkData;
        private Integer artworkDataType;
        private Bundle extras;

        public Builder() {}

        private Builder(MediaMetadata metadata) {
            title = metadata.title;
            artist = metadata.artist;
            albumTitle = metadata.albumTitle;
            artworkData = metadata.artworkData;
            artworkDataType = metadata.artworkDataType;
            extras = metadata.extras;
        }

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }

        public Builder setAlbumTitle(CharSequence albumTitle) { this.albumTitle = albumTitle; return this; }

        public Builder setArtworkData(byte[] artworkData, Integer artworkDataType) {
            this.artworkData = artworkData == null ? null : artworkData.clone();
            this.artworkDataType = artworkDataType;
            return this;
        }

        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
