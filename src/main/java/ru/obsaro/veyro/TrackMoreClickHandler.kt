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
    private val editingItem: MutableState<Long>,
) : () -> Unit {

    override fun invoke() {
        if (ui.page.canEdit && detail != null && track.playlistItemId > 0) {
            editingItem.value = track.playlistItemId
        } else {
            onMore(track)
        }
    }
}
