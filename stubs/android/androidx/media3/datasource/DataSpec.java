/*
 * Stand-in for media3 (androidx.media3.datasource.DataSpec; not served by any reachable registry):
 * what a DataSource opens: a URI, a start position, a length (C.LENGTH_UNSET for "to the end") and
 * the caller's custom data.
 */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final Object customData;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET, null); }

    /**
     * No invariants are checked here. media3's DataSpec throws IllegalArgumentException for a
     * negative position and for a length that is neither positive nor C.LENGTH_UNSET.
     */
    private DataSpec(Uri uri, long position, long length, Object customData) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.customData = customData;
    }

    public DataSpec withUri(Uri uri) { return new DataSpec(uri, position, length, customData); }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private Uri uri;
        private long position;
        private long length = C.LENGTH_UNSET;
        private Object customData;

        public Builder() {}

        private Builder(DataSpec spec) {
            uri = spec.uri;
            position = spec.position;
            length = spec.length;
            customData = spec.customData;
        }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setPosition(long position) { this.position = position; return this; }

        public Builder setLength(long length) { this.length = length; return this; }

        public Builder setCustomData(Object customData) { this.customData = customData; return this; }

        public DataSpec build() {
            if (uri == null) throw new IllegalStateException("The uri must be set");
            return new DataSpec(uri, position, length, customData);
        }
    }
}
