/*
 * The recently played rail: a horizontal row of RecentTrackItem cells. A tap plays from that
 * position, a long press or the more button opens the track's actions, and tracks for which
 * downloading says true are dimmed.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RecentTracks(
    tracks: List<MusicTrack>,
    onPlay: (Int) -> Unit,
    onMore: (MusicTrack) -> Unit,
    cover: @Composable (MusicTrack, Modifier) -> Unit,
    downloading: (MusicTrack) -> Boolean = { false },
) {
    val cell = RecentTrackItem(tracks, downloading, onMore, onPlay, cover)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(tracks.size) { i -> with(cell) { invoke(i) } }
    }
}
