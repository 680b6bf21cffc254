/*
 * Renders one fixed-width column of a lazy list whose items are groups of three tracks. Each row
 * receives a play callback that passes the whole list and the row's absolute index to the model,
 * plus a more-options callback bound to its track.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// One lazy item: a column holding up to three consecutive tracks of the list.
@Composable
internal fun LazyItemScope.TrackGroupsItem(
    group: Int,
    width: Dp,
    tracks: List<MusicTrack>,
    account: Account,
    model: MusicViewModel,
    activeRef: String?,
    context: String,
    onMore: (MusicTrack) -> Unit
) {
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val start = group * 3
        // Clamps the last group: with 7 tracks, group 2 gives start 6 and end 7, so one row.
        val end = minOf(start + 3, tracks.size)
        for (i in start until end) {
            val t = tracks[i]
            // Keying by index and ref keeps each row's composition state tied to its track when
            // the list changes.
            key(i, t.ref) {
                val isActive = activeRef == t.ref
                // Remembered so the row gets the same lambda until the model, list, index or
                // context changes.
                val onPlay = remember(model, tracks, i, context) {
                    {
                        model.play(
                            tracks,
                            i,
                            context = context
                        )
                    }
                }
                val onClickMore = remember(t, onMore) { { onMore(t) } }
                TrackRow(
                    track = t,
                    account = account,
                    model = model,
                    isActive = isActive,
                    onPlay = onPlay,
                    onClickMore = onClickMore
                )
            }
        }
    }
}

/**
 * Renders the grouped track list as one lazy-list item, passing through the stored tracks,
 * account, view model and more-menu callback.
 */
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
