/*
 * Adapts the shared Cover composable to a track-and-modifier slot by supplying the stored account
 * and view model.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class RecentCover(
    private val account: Account,
    private val model: MusicViewModel,
) {
    @Composable
    operator fun invoke(track: MusicTrack, modifier: Modifier) {
        Cover(account, track.cover, model, modifier)
    }
}
