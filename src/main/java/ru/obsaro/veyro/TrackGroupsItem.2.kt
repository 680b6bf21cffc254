/*
 * Renders the grouped track list as one lazy-list item, passing through the stored tracks,
 * account, view model and more-menu callback.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TrackGroupsItem(
    private val sourceTracks: List<MusicTrack>,
    private val account: Account,
    private val model: MusicViewModel,
    private val player: PlayerUi,
    private val onMore: (MusicTrack) -> Unit,
    private val ui: MusicUi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When nothing is playing, player.track is null, so TrackGroups receives a null ref.
        TrackGroups(sourceTracks, account, model, player.track?.ref, onMore, ui.page.collection)
    }
}
