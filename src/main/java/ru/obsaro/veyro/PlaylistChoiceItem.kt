/*
 * Draws one tappable row of a lazy list for the playlist at index i of items, showing its title,
 * an icon and a status line chosen from the choice's presence. Whether the row responds to taps
 * depends on that presence and on the offline and playlistBusy flags in ui. A tap hands the
 * choice, the track and onDismiss to a PlaylistToggleAction.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// One row of the add-to-playlist list: the playlist title, an icon and a status line
// telling whether the track is in the playlist or being added/removed.
class PlaylistChoiceItem(
    private val items: List<PlaylistChoice>,
    private val ui: MusicUi,
    private val model: MusicViewModel,
    private val track: MusicTrack,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items, since the list is indexed directly and an out-of-range index
        // throws.
        val choice = items[i]
        // Only the settled states ABSENT and PRESENT can be tapped, so rows that are PENDING,
        // ADDING, REMOVING or UNKNOWN stay disabled; either ui flag being set disables every row.
        val enabled = choice.presence in setOf(PlaylistPresence.ABSENT, PlaylistPresence.PRESENT) &&
            !ui.offline && !ui.playlistBusy
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .clickable(enabled = enabled) {
                    // onDismiss is passed on rather than called here, so closing the list is left
                    // to the model.
                    PlaylistToggleAction(choice, model, track, onDismiss)()
                }.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = when (choice.presence) {
                    PlaylistPresence.PRESENT -> Icons.Default.CheckCircle
                    // PENDING shares the clock icon with the in-progress states; ABSENT and
                    // UNKNOWN both fall to the else branch and get the add icon.
                    PlaylistPresence.PENDING, PlaylistPresence.ADDING, PlaylistPresence.REMOVING -> Icons.Default.Schedule
                    else -> Icons.AutoMirrored.Filled.PlaylistAdd
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            Column(
                modifier = Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(choice.card.title)
                // PENDING reuses the adding text, and ABSENT hits else, so an absent playlist
                // shows its title alone with no second line.
                when (choice.presence) {
                    PlaylistPresence.PRESENT ->
                        Text(stringResource(R.string.playlist_tap_remove), style = MaterialTheme.typography.labelSmall)
                    PlaylistPresence.PENDING, PlaylistPresence.ADDING ->
                        Text(stringResource(R.string.playlist_adding), style = MaterialTheme.typography.labelSmall)
                    PlaylistPresence.REMOVING ->
                        Text(stringResource(R.string.playlist_removing), style = MaterialTheme.typography.labelSmall)
                    PlaylistPresence.UNKNOWN ->
                        Text(stringResource(R.string.playlist_check_failed), style = MaterialTheme.typography.labelSmall)
                    else -> Unit
                }
            }
        }
    }
}
