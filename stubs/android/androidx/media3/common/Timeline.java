/*
 * Stand-in for media3 (androidx.media3.common.Timeline; not served by any reachable registry): the
 * playlist's windows and the order they play in. These defaults walk the windows in index order;
 * the stand-in player's timeline follows its shuffle order when shuffle is on.
 */
package androidx.media3.common;

public abstract class Timeline {
    public abstract int getWindowCount();

    public final boolean isEmpty() { return getWindowCount() == 0; }

    public int getFirstWindowIndex(boolean shuffleModeEnabled) { return isEmpty() ? C.INDEX_UNSET : 0; }

    public int getLastWindowIndex(boolean shuffleModeEnabled) { return isEmpty() ? C.INDEX_UNSET : getWindowCount() - 1; }

    /** REPEAT_MODE_ONE gives the same window, REPEAT_MODE_ALL wraps from the last to the first. */
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        if (windowIndex == getLastWindowIndex(shuffleModeEnabled)) {
            return repeatMode == Player.REPEAT_MODE_ALL ? getFirstWindowIndex(shuffleModeEnabled) : C.INDEX_UNSET;
        }
        return windowIndex + 1;
    }

    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        if (windowIndex == getFirstWindowIndex(shuffleModeEnabled)) {
            return repeatMode == Player.REPEAT_MODE_ALL ? getLastWindowIndex(shuffleModeEnabled) : C.INDEX_UNSET;
        }
        return windowIndex - 1;
    }
}
