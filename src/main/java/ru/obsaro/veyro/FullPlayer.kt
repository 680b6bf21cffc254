/*
 * The full-screen player: a collapse button and the track menu on top, the cover, title and
 * artist, a position slider that seeks when released, the transport row (shuffle, previous,
 * play/pause, next, repeat) and a last row with the lyrics toggle, the sleep timer's remaining time
 * and the queue button. While playing, the player state is read again each second so the slider
 * follows playback.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun FullPlayer(
    ui: PlayerUi,
    account: Account?,
    model: MusicViewModel,
    onQueue: () -> Unit,
    onMenu: () -> Unit,
    onClose: () -> Unit,
) {
    val lyricsOpen = model.lyricsOpen.collectAsStateWithLifecycle()
    // The slider shows the dragged value until it is released, then the player's position again.
    var dragged by remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(ui.playing) { pollPlayerState(this, model, ui.playing) }
    // The root screen opens the player only with a track; without one there is nothing to show.
    val track = ui.track ?: return
    Column(
        Modifier.fillMaxSize().padding(VeyroDesign.ScreenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { CollapsePlayerIcon() }
            Text(
                ui.sourceTitle,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            IconButton(onClick = onMenu) { TrackActionsIcon() }
        }
        // While the lyrics are open they take the cover's place.
        if (lyricsOpen.value) FullPlayerLyrics(model, account, track, Modifier.padding(vertical = 16.dp).fillMaxWidth().aspectRatio(1f))
        else Cover(account, track.cover, model, Modifier.padding(vertical = 16.dp).fillMaxWidth().aspectRatio(1f))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                track.title,
                Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
            )
            ExplicitBadge(track.explicit)
        }
        Text(
            track.artistLabel,
            Modifier.fillMaxWidth(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // An unknown duration (0) leaves the slider at its start and disabled.
        val length = ui.duration.toFloat()
        Slider(
            value = (dragged ?: ui.position.toFloat()).coerceIn(0f, length.coerceAtLeast(1f)),
            onValueChange = { dragged = it },
            onValueChangeFinished = {
                dragged?.let { model.seek(it.toLong()) }
                dragged = null
            },
            valueRange = 0f..length.coerceAtLeast(1f),
            enabled = ui.duration > 0,
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(Modifier.fillMaxWidth()) {
            Text(playerTime(dragged?.toLong() ?: ui.position), style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(playerTime(ui.duration), style = MaterialTheme.typography.labelSmall)
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { model.shuffle() }) { FullPlayerShuffleIcon(ui) }
            IconButton(onClick = FullPlayerPreviousAction(model)) {
                Icon(Icons.Default.SkipPrevious, stringResource(R.string.previous_track))
            }
            FilledIconButton(onClick = FullPlayerToggleAction(model), modifier = Modifier.size(64.dp)) {
                FullPlayerPlayPauseIcon(ui)
            }
            IconButton(onClick = FullPlayerNextAction(model)) {
                Icon(Icons.Default.SkipNext, stringResource(R.string.next_track))
            }
            IconButton(onClick = FullPlayerRepeatAction(model)) { FullPlayerRepeatIcon(ui) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { model.showLyrics(!lyricsOpen.value) }) { FullPlayerLyricsIcon(lyricsOpen) }
            Spacer(Modifier.weight(1f))
            // The deadline is wall-clock time from the playback session; it is shown while set.
            if (ui.sleepUntil > 0) {
                Text(
                    stringResource(
                        R.string.sleep_remaining,
                        playerTime((ui.sleepUntil - System.currentTimeMillis()).coerceAtLeast(0)),
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.weight(1f))
            }
            IconButton(onClick = onQueue) { QueueIcon() }
        }
    }
}

/** Milliseconds as m:ss, or h:mm:ss from one hour; 61,000 gives 1:01. */
internal fun playerTime(ms: Long): String {
    val seconds = ms / 1000
    return if (seconds >= 3600) {
        "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    } else {
        "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
