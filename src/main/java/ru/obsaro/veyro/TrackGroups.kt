/*
 * Lays a track list out as a horizontal pager-like row of columns holding three tracks each
 * (TrackGroupsItem), each column most of the screen wide so the next one peeks in. Playing a row
 * plays the whole list from that track with the given context.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TrackGroups(
    tracks: List<MusicTrack>,
    account: Account,
    model: MusicViewModel,
    activeRef: String?,
    onMore: (MusicTrack) -> Unit,
    context: String,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val width = maxWidth * 0.85f
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // 7 tracks give 3 groups: 3, 3 and 1.
            items((tracks.size + 2) / 3) { group ->
                TrackGroupsItem(group, width, tracks, account, model, activeRef, context, onMore)
            }
        }
    }
}
