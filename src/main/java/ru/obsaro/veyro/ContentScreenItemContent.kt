/*
 * Renders one row of a lazy track list; the list calls this object with its item scope and
 * position. The position picks a track and a displayed index, and that index picks the row's
 * selection key from sourceKeys. In selection mode a checkbox shows whether that key is in the
 * shared selected set. TrackRow draws the track with play and more callbacks and marks it current
 * when the player's track has the same ref.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ContentScreenItemContent(
    private val items: List<MusicTrack>,
    private val displayedIndices: List<Int>,
    private val sourceKeys: List<String>,
    private val selectedState: MutableState<Set<String>>,
    private val selectingState: MutableState<Boolean>,
    private val account: Account,
    private val model: MusicViewModel,
    private val player: PlayerUi,
    private val tracks: List<MusicTrack>,
    private val ui: MusicUi,
    private val detail: MusicCard?,
    private val onMore: (MusicTrack) -> Unit,
    private val editingItemState: MutableState<MusicTrack?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // The same position indexes items and displayedIndices, but sourceKeys is read through the
        // displayed index, so position 0 with displayedIndices [3] reads sourceKeys[3].
        val displayedIndex = displayedIndices[index]
        // Missing source keys fall back to an empty key
        val sourceKey = sourceKeys.getOrNull(displayedIndex).orEmpty()
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selectingState.value) {
                val isSelected = selectedState.value.contains(sourceKey)
                // remember keeps the returned callback across recompositions and rebuilds it only
                // when the state object or the key changes.
                val onCheckedChange = remember(selectedState, sourceKey) {
                    toggleSelection(sourceKey, selectedState)
                }
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = onCheckedChange
                )
            }
            Box(modifier = Modifier.weight(1f)) {
                // Comparing refs rather than whole tracks marks the row current even when the
                // player holds a different MusicTrack object.
                val isCurrent = player.track?.ref == track.ref
                val onPlay = remember(selectingState, selectedState, sourceKey, model, tracks, index, ui) {
                    playTrack(sourceKey, model, tracks, index, ui, selectingState, selectedState)
                }
                val onTrackMore = remember(ui, detail, track, onMore) {
                    showTrackMore(ui, detail, track, onMore, editingItemState)
                }
                TrackRow(
                    track = track,
                    account = account,
                    model = model,
                    isActive = isCurrent,
                    onPlay = onPlay,
                    onClickMore = onTrackMore
                )
            }
        }
    }
}
