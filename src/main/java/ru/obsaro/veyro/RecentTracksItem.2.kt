/*
 * Shows the recently played rail as one lazy-list item, wiring its tap, more-menu and cover slots
 * to the view model.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecentTracksItem(
    private val ui: MusicUi,
    private val model: MusicViewModel,
    private val onMore: (MusicTrack) -> Unit,
    private val account: Account,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A tap replays the whole ui.recent list from the tapped index, and every cover builds a
        // fresh RecentCover on each composition.
        RecentTracks(
            ui.recent,
            // Playback started from this rail is reported with the "search" source
            { i -> model.play(ui.recent, i, source = "search") },
            onMore,
            { t, m -> RecentCover(account, model)(t, m) }
        )
    }
}
