/*
 * Stand-in for media3 (androidx.media3.datasource.ResolvingDataSource; not served by any reachable
 * registry): lets a Resolver rewrite each DataSpec, on the loading thread, before the upstream
 * source opens it.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class ResolvingDataSource implements DataSource {
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstreamFactory, Resolver resolver) {
            this.upstreamFactory = upstreamFactory;
            this.resolver = resolver;
        }

        @Override public DataSource createDataSource() {
            return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver);
        }
    }

    private final DataSource upstream;
    private final Resolver resolver;

    private ResolvingDataSource(DataSource upstream, Resolver resolver) {
        this.upstream = upstream;
        this.resolver = resolver;
    }

    @Override public long open(DataSpec dataSpec) throws IOException { return upstream.open(resolver.resolveDataSpec(dataSpec)); }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException { return upstream.read(buffer, offset, length); }

    /**
     * Returns the upstream URI as it is. media3 passes it through the resolver's
     * resolveReportedUri, which this stub's Resolver does not have.
     */
    @Override public Uri getUri() { return upstream.getUri(); }

    @Override public Map<String, List<String>> getResponseHeaders() { return upstream.getResponseHeaders(); }

    @Override public void close() throws IOException { upstream.close(); }
}
