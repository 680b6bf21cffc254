/*
 * The head of a detail page: the card's cover, the page title, the card's detail line and, for a
 * shared playlist, its owner. Below it play (pauses or resumes when this collection is already
 * loaded), shuffle, smart shuffle (where the hub offers it) and download-all work on the page's
 * tracks. Playlists add pin or unpin, and either rename and access (editable ones) or leave (shared
 * with this user); charts add a wave seeded from the chart. Rename and access open their dialogs from here.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * detail is the opened card and ui.page the loaded page, so titles, owner, edit rights and tracks
 * come from the page, while id, kind, cover and detail line come from the card.
 */
@Composable
fun CollectionHeader(detail: MusicCard, ui: MusicUi, model: MusicViewModel) {
    val page = ui.page
    val tracks = page.tracks
    val playlist = detail.kind == "playlist"
    // renaming holds the draft name, with null meaning the rename dialog is closed; both dialog
    // states are keyed on detail.id, so opening another card closes any dialog left open.
    val renaming = remember(detail.id) { mutableStateOf<String?>(null) }
    val access = remember(detail.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cover(ui.account, detail.cover, model, Modifier.size(120.dp))
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                // The page title wins; the card's title stands in while the page title is blank.
                Text(
                    page.title.ifBlank { detail.title },
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                if (detail.detail.isNotBlank()) {
                    Text(detail.detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The owner line uses the page's shared flag and owner name, not the card's.
                if (page.shared && page.ownerName.isNotBlank()) {
                    Text(stringResource(R.string.shared_owner, page.ownerName), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Play, shuffle and download all go disabled together when the page has no tracks.
            Button(onClick = { model.playCollection(tracks, page.collection) }, enabled = tracks.isNotEmpty()) {
                Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                Text(stringResource(R.string.play), modifier = Modifier.padding(start = 4.dp))
            }
            IconButton(onClick = { model.playShuffled(tracks) }, enabled = tracks.isNotEmpty()) {
                Icon(Icons.Rounded.Shuffle, contentDescription = stringResource(R.string.shuffle))
            }
            // This slot may draw nothing at all, which shifts the buttons after it.
            SmartShuffleButton(ui, model)
            // download() takes no tracks or collection, unlike play and shuffle, yet it is gated
            // by the same empty-track check.
            IconButton(onClick = { model.download() }, enabled = tracks.isNotEmpty()) {
                Icon(Icons.Rounded.Download, contentDescription = stringResource(R.string.download_all))
            }
            // The chart wave is seeded with the card id and, unlike the write buttons, is not
            // disabled while offline.
            if (detail.kind == "chart") {
                IconButton(onClick = { model.chartWave(detail.id) }) {
                    Icon(Icons.Rounded.Waves, contentDescription = stringResource(R.string.my_wave))
                }
            }
            if (playlist) {
                // The same pin call serves pinning and unpinning; only the icon and its
                // description follow the current pinned state.
                val pinned = detail.id in ui.pinned
                IconButton(onClick = { model.pin(detail) }) {
                    Icon(
                        if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                        contentDescription = stringResource(if (pinned) R.string.unpin_playlist else R.string.pin_playlist),
                    )
                }
                // Writes need a connection and no other playlist write in flight.
                val writable = !ui.offline && !ui.playlistBusy
                // Editable playlists get rename and access; otherwise a shared playlist gets
                // leave, and a playlist that is neither gets no extra buttons.
                if (page.canEdit) {
                    // The rename draft starts from the title currently shown, with the same blank
                    // fallback as the headline.
                    IconButton(onClick = { renaming.value = page.title.ifBlank { detail.title } }, enabled = writable) {
                        Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.rename_playlist))
                    }
                    // Access needs only a connection, not a free playlistBusy, because the access
                    // dialog tracks its own write in flight.
                    IconButton(onClick = { access.value = true }, enabled = !ui.offline) {
                        Icon(Icons.Filled.Group, contentDescription = stringResource(R.string.playlist_access))
                    }
                } else if (page.shared) {
                    // The route's card does not carry the shared flag, so the page's flag is
                    // handed over with it.
                    IconButton(onClick = { model.leavePlaylist(detail.copy(shared = true)) }, enabled = writable) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = stringResource(R.string.leave_playlist))
                    }
                }
            }
        }
    }
    // Each keystroke writes back into renaming, so the dialog recomposes with the new draft; Save,
    // disabled on a blank name, passes the draft as typed and closes the dialog, and dismissing
    // closes it without a call.
    renaming.value?.let { name ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text(stringResource(R.string.rename_playlist)) },
            text = {
                OutlinedTextField(name, { renaming.value = it }, label = { Text(stringResource(R.string.playlist_name)) }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = { model.renamePlaylist(name); renaming.value = null }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // The access dialog stays open until its dismiss callback clears the flag.
    if (access.value) {
        PlaylistAccessDialog(detail, model) { access.value = false }
    }
}

/** Smart shuffle shows only where the view model finds a smart context for the page. */
@Composable
internal fun SmartShuffleButton(ui: MusicUi, model: MusicViewModel) {
    // smartContext() is asked on every composition; a null result leaves no button and no space.
    if (model.smartContext() == null) return
    // Smart shuffle needs a connection as well as tracks, unlike plain shuffle.
    IconButton(onClick = { model.smart() }, enabled = !ui.offline && ui.page.tracks.isNotEmpty()) {
        Icon(Icons.Rounded.AutoAwesome, contentDescription = stringResource(R.string.smart_shuffle))
    }
}
