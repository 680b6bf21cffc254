/*
 * Toggles track in the chosen playlist: removes it when the row marks it present, otherwise adds
 * it, handing onDismiss to the model either way.
 */
package ru.obsaro.veyro

internal class PlaylistToggleAction(
    private val row: PlaylistChoice,
    private val model: MusicViewModel,
    private val track: MusicTrack,
    private val onDismiss: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        if (row.presence == PlaylistPresence.PRESENT) {
            model.removeFromPlaylist(track, row.card, onDismiss)
        } else {
            model.addToPlaylist(track, row.card, onDismiss)
        }
    }
}
