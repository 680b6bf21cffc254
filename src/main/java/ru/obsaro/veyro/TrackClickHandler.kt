/*
 * Handles a tap on a track row: in selection mode it toggles this track's key in the shared set,
 * otherwise it starts playback of the whole list.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState

private class TrackClickHandler(
    private val selectionKey: String,
    private val model: MusicViewModel,
    private val tracks: List<MusicTrack>,
    private val index: Int,
    private val ui: MusicUi,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        if (selecting.value) {
            selected.value = if (selected.value.contains(selectionKey)) {
                selected.value - selectionKey
            } else {
                selected.value + selectionKey
            }
        } else {
            // index picks the starting track, e.g. index 2 starts at the third track, with the
            // rest of the list following.
            model.play(tracks, index, context = ui.page.title)
        }
    }
}

// The handler for a tap on one track row.
internal fun playTrack(
    selectionKey: String,
    model: MusicViewModel,
    tracks: List<MusicTrack>,
    index: Int,
    ui: MusicUi,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
): () -> Unit = TrackClickHandler(selectionKey, model, tracks, index, ui, selecting, selected)
