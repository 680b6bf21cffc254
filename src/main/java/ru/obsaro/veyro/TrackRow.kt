/*
 * Draws one track of a list: cover, title with the explicit badge, artists, a download mark and a
 * more-actions button. A tap anywhere on the row calls onPlay, the button calls onClickMore. The
 * active row (the player's current track) shows its title in the primary colour. onPlay may return
 * a value (the view model's play returns its job); it is ignored.
 * A failed download tells why under the artists, and the mark shows a download's progress where
 * it is known.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun TrackRow(
    track: MusicTrack,
    account: Account?,
    model: MusicViewModel,
    isActive: Boolean,
    onPlay: () -> Any?,
    onClickMore: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable { onPlay() }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(account, track.cover, model, Modifier.size(48.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    track.title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ExplicitBadge(track.explicit)
            }
            Text(
                track.artistLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A failed download tells why.
            model.downloadError(track)?.takeIf { model.localState(track) == "failed" }?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The mark follows the view model's download state for this track: ready, in progress or
        // failed; other states show nothing.
        when (model.localState(track)) {
            "ready" -> Icon(Icons.Default.DownloadDone, contentDescription = stringResource(R.string.downloaded), modifier = Modifier.size(18.dp))
            "queued", "downloading" -> model.localProgress(track)?.let { percent ->
                CircularProgressIndicator({ percent / 100f }, Modifier.size(16.dp), strokeWidth = 2.dp)
            } ?: CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            "failed" -> Icon(Icons.Default.ErrorOutline, contentDescription = stringResource(R.string.download_failed), modifier = Modifier.size(18.dp))
        }
        IconButton(onClick = onClickMore) {
            Icon(VeyroIcons.MoreVert, contentDescription = stringResource(R.string.track_actions))
        }
    }
}
