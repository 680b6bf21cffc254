/*
 * Callable that hands its fixed track to the onMore callback each time it is invoked.
 */
package ru.obsaro.veyro

private class MoreTrackAction(
    private val onMore: (MusicTrack) -> Unit,
    private val track: MusicTrack,
) : () -> Unit {
    override fun invoke() {
        onMore(track)
    }
}
