/*
 * Stand-in for media3 (androidx.media3.datasource.BaseDataSource; not served by any reachable
 * registry): the base of a DataSource that reports its transfers. Nothing listens to transfers in
 * this stand-in, so the reports are accepted and dropped.
 */
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {}

    protected final void transferInitializing(DataSpec dataSpec) {}

    protected final void transferStarted(DataSpec dataSpec) {}

    protected final void bytesTransferred(int bytesTransferred) {}

    protected final void transferEnded() {}
}
