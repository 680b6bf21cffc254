/*
 * Renders one entry of a lazy list of tracks as a 136 dp wide column with the artwork, a title row
 * and an artist row that ends in a more-actions button. The class holds the track list and
 * callbacks, and its invoke runs inside a LazyItemScope with an index. It looks up the track at
 * that index, sends taps to onPlay with the index, and sends long presses and the button to onMore
 * with the track. An unavailable track is only dimmed, so its taps still fire.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * onPlay receives the track's position in items, while unavailable and onMore receive the
 * MusicTrack itself.
 */
internal class RecentTrackItem(
    private val items: List<MusicTrack>,
    private val unavailable: (MusicTrack) -> Boolean,
    private val onMore: (MusicTrack) -> Unit,
    private val onPlay: (Int) -> Unit,
    private val artwork: @Composable (MusicTrack, Modifier) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must lie within items' bounds, or the lookup throws IndexOutOfBoundsException.
        val track = items[i]
        // The test tag embeds the index, so index 3 yields "recent-3". The alpha only halves
        // opacity for unavailable tracks and does not disable clicks.
        Column(
            modifier = Modifier
                .width(136.dp)
                .testTag("recent-$i")
                .alpha(if (unavailable(track)) 0.5f else 1f)
                .combinedClickable(
                    onClick = { onPlay(i) },
                    onLongClick = { onMore(track) },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The artwork box repeats the same tap and long-press handlers as the column, so the
            // image behaves like the rest of the cell.
            Box(
                modifier = Modifier.combinedClickable(
                    onClick = { onPlay(i) },
                    onLongClick = { onMore(track) },
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The artwork is drawn as a 136 dp square, matching the column width.
                artwork(track, Modifier.size(136.dp))
            }
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the title the width left after the badge, and a long title is
                // cut to one line with an ellipsis.
                Text(
                    track.title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 8.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                ExplicitBadge(track.explicit)
            }
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    track.artistLabel,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button triggers the same onMore action as a long press, but with a single
                // tap.
                IconButton(
                    onClick = { onMore(track) },
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        VeyroIcons.MoreVert,
                        contentDescription = stringResource(R.string.track_actions),
                    )
                }
            }
        }
    }
}
