/*
 * Serves as the cleanup result of a DisposableEffect, so leaving the composition calls the model's
 * closePlaylistChoices.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.DisposableEffectResult

// Closes the playlist choices when the effect leaves the composition.
class PlaylistChoicesDisposable(
    private val model: MusicViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.closePlaylistChoices()
    }
}
