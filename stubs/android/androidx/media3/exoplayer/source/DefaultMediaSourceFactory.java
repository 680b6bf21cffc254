/*
 * Stand-in for media3 (androidx.media3.exoplayer.source.DefaultMediaSourceFactory; not served by
 * any reachable registry): carries the DataSource.Factory the player reads items through and the
 * LoadErrorHandlingPolicy it asks after a failed read. The two getters are the stand-in player's
 * way in; media3 hides them.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        return this;
    }

    public DataSource.Factory getDataSourceFactory() { return dataSourceFactory; }

    public LoadErrorHandlingPolicy getLoadErrorHandlingPolicy() { return loadErrorHandlingPolicy; }
}
