/*
 * Stand-in for media3 (androidx.media3.common.C; not served by any reachable registry): the shared
 * constants the app, its data source and the stand-in player use.
 */
package androidx.media3.common;

public final class C {
    /** A time or position that is not known (the real value: Long.MIN_VALUE + 1). */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;
    /** An index that is not set, such as the next item at the end of the playlist. */
    public static final int INDEX_UNSET = -1;
    /** Returned by a read when the input has ended. */
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int WAKE_MODE_LOCAL = 1;
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;

    private C() {}
}
