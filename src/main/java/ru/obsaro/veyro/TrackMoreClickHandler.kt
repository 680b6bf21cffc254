/*
 * Handles a track's more button: on an editable detail page, a track with a positive playlist item
 * id is marked for editing; any other case goes to onMore.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState

private class TrackMoreClickHandler(
    private val ui: MusicUi,
    private val detail: MusicCard?,
    private val track: MusicTrack,
    private val onMore: (MusicTrack) -> Unit,
    private val editingItem: MutableState<MusicTrack?>,
) : () -> Unit {

    override fun invoke() {
        if (ui.page.canEdit && detail != null && track.playlistItemId > 0) {
            editingItem.value = track
        } else {
            onMore(track)
        }
    }
}

// The handler for one track row's more button.
internal fun showTrackMore(
    ui: MusicUi,
    detail: MusicCard?,
    track: MusicTrack,
    onMore: (MusicTrack) -> Unit,
    editingItem: MutableState<MusicTrack?>,
): () -> Unit = TrackMoreClickHandler(ui, detail, track, onMore, editingItem)
