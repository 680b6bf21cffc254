/*
 * Builds the body of a bottom action sheet for one track, with two modes switched by the
 * caller-owned picker flag: a list of track actions, or a playlist picker with an inline form for
 * creating a playlist. All mutable state (picker, creating, createName, createError, remove,
 * timer) is hoisted into the caller, while choices and active are read-only snapshots that drive
 * what is shown. Most actions call one MusicViewModel method and then onDismiss. A few only set a
 * flag so the caller can open another dialog, and playlist creation runs in actionScope and closes
 * the sheet only on success.
 */
package ru.obsaro.veyro

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistRemove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * sourceIndex is treated as the track's position in ui.page.tracks; a null value turns off all
 * reordering and removal actions.
 */
@Composable
internal fun ColumnScope.TrackActionsContent(
    track: MusicTrack,
    ui: MusicUi,
    choices: State<PlaylistPicker>,
    model: MusicViewModel,
    onDismiss: () -> Unit,
    createName: MutableState<String>,
    actionScope: CoroutineScope,
    sourceIndex: Int?,
    onOpen: (MusicCard) -> Unit,
    picker: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    createError: MutableIntState,
    remove: MutableState<Boolean>,
    activity: Activity?,
    active: State<PlayerUi>,
    timer: MutableState<Boolean>
) {
    // The scroll keeps long action lists reachable on short screens, and the navigation bar
    // padding keeps the last items clear of the system bar.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 0.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cover(
                ui.account,
                track.cover,
                model,
                Modifier.size(56.dp)
            )
            // The weight lets the title column take whatever width remains beside the fixed 56 dp
            // cover.
            Column(Modifier.weight(1.0f).padding(12.dp)) {
                Text(
                    track.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    track.artistLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        if (picker.value) {
            // Playlist picker: the account's editable playlists and a form to create a new one
            Text(
                stringResource(R.string.add_playlist),
                Modifier.padding(vertical = 16.dp),
                style = MaterialTheme.typography.titleLarge
            )
            // The bar also shows when choices describes another track or account, so results left
            // from an earlier sheet count as pending and are never listed.
            if (choices.value.loading || choices.value.track != track || choices.value.owner != ui.account?.owner
            ) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Errors are string resource ids, with 0 meaning no error, and they are shown only
            // when they belong to this track and account.
            if (choices.value.error != 0 && choices.value.track == track && choices.value.owner == ui.account?.owner
            ) {
                Text(stringResource(choices.value.error))
            }
            if (!choices.value.loading && choices.value.owner == ui.account?.owner
                && choices.value.track == track
            ) {
                // The empty message is skipped when an error is present, so a failed load never
                // also claims there are no editable playlists.
                if (choices.value.error == 0 && choices.value.choices.isEmpty()) {
                    Text(stringResource(R.string.no_editable_playlists))
                }
                // The bounded height is required because a LazyColumn inside a vertically
                // scrolling parent cannot measure against infinite height.
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Keying by card id keeps rows stable when a refresh reorders or replaces the
                    // list.
                    // A row adds the track, or removes it when it is already there; the sheet
                    // closes once the change is accepted.
                    val rows = choices.value.choices
                    items(rows.size, key = { rows[it].card.id }) { PlaylistChoiceItem(rows, ui, model, track, onDismiss)(this, it) }
                }
            }
            // Refresh is hidden while a load runs, so this button cannot start a second
            // overlapping request.
            if (!choices.value.loading) {
                TextButton(onClick = { model.playlistChoices(track) }) {
                    Text(stringResource(R.string.refresh))
                }
            }
            OutlinedTextField(
                createName.value,
                { createName.value = it.take(200) },
                enabled = !creating.value,
                label = { Text(stringResource(R.string.playlist_name)) }
            )
            if (createError.intValue != 0) {
                Text(stringResource(createError.intValue))
            }
            // Creation needs a non-blank name, no creation already running and a connection; a
            // name of only spaces leaves the button disabled.
            val canCreate = createName.value.isNotBlank() && !creating.value
                    && !ui.offline
            TextButton(
                onClick = {
                    if (!creating.value) {
                        creating.value = true
                        // Any earlier failure is cleared so an old message is not shown during a
                        // new attempt.
                        createError.intValue = 0
                        actionScope.launch {
                            // createSinglePlaylist creates the playlist with the track in it,
                            // reads the name as it stands when the coroutine runs, closes the
                            // sheet on success or sets a string resource id describing the
                            // failure, and resets the flag so the form is editable again.
                            createSinglePlaylist(model, track, onDismiss, createName, createError, creating)
                        }
                    }
                },
                enabled = canCreate
            ) {
                Text(stringResource(R.string.create_and_add))
            }
            // Cancel returns to the action list without closing the sheet, and the typed name is
            // kept in caller state.
            TextButton(onClick = { picker.value = false }) {
                Text(stringResource(android.R.string.cancel))
            }
        } else {
            // Reordering and removal need an index, an editable page, a connection and no playlist
            // operation in progress.
            if (sourceIndex != null && ui.page.canEdit && !ui.offline && !ui.playlistBusy) {
                // Move up is hidden for the first track; with three tracks, index 0 shows only
                // move down and index 2 (lastIndex) shows only move up.
                if (sourceIndex > 0) {
                    ActionItem(
                        stringResource(R.string.move_up),
                        Icons.Filled.KeyboardArrowUp,
                        {
                            model.movePlaylistTrack(sourceIndex, sourceIndex - 1)
                            onDismiss()
                        }
                    )
                }
                if (sourceIndex < ui.page.tracks.lastIndex) {
                    ActionItem(
                        stringResource(R.string.move_down),
                        Icons.Filled.KeyboardArrowDown,
                        {
                            model.movePlaylistTrack(sourceIndex, sourceIndex + 1)
                            onDismiss()
                        }
                    )
                }
                // This only raises the remove flag; the removal itself is driven by the caller
                // watching that flag.
                ActionItem(
                    stringResource(R.string.remove_from_playlist),
                    Icons.Filled.PlaylistRemove,
                    { remove.value = true }
                )
            }
            // Tracks with a blank ref cannot be added to playlists, so the item is hidden for
            // them.
            if (track.ref.isNotBlank() && !ui.offline && !ui.playlistBusy) {
                ActionItem(
                    stringResource(R.string.add_playlist),
                    Icons.AutoMirrored.Filled.PlaylistAdd,
                    { picker.value = true }
                )
            }
            // When no link can be built for the track, the share item is left out.
            MusicLinks.url(track)?.let { url ->
                ActionItem(
                    stringResource(R.string.share_track),
                    Icons.Filled.Share,
                    {
                        // A plain-text send intent goes through the system chooser; with a null
                        // activity nothing starts, but the sheet still closes.
                        activity?.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
                        onDismiss()
                    }
                )
            }
            ActionItem(
                stringResource(R.string.play),
                Icons.Filled.PlayArrow,
                {
                    // Playback is replaced with a one-track list holding only this track.
                    model.play(listOf(track))
                    onDismiss()
                }
            )
            ActionItem(
                stringResource(R.string.play_next),
                Icons.Filled.SkipNext,
                {
                    // The boolean picks play-next (true) versus add to the end of the queue
                    // (false), matching the two labels.
                    model.append(track, true)
                    onDismiss()
                }
            )
            ActionItem(
                stringResource(R.string.add_queue),
                Icons.AutoMirrored.Filled.QueueMusic,
                {
                    model.append(track, false)
                    onDismiss()
                }
            )
            // The label flips between unlike and like based on the liked set, while the same like
            // call handles both directions.
            ActionItem(
                stringResource(
                    if (FavoriteIdentity.contains(ui.liked, track)) R.string.unlike else R.string.liked_songs
                ),
                Icons.Filled.Favorite,
                {
                    model.like(track)
                    onDismiss()
                }
            )
            // A track already on the phone offers removal; otherwise download is offered unless it
            // is already queued or downloading, in which case neither item appears.
            if (LocalFiles.contains(ui.readyRefs, track)) {
                ActionItem(
                    stringResource(R.string.remove_phone),
                    Icons.Filled.DeleteOutline,
                    {
                        model.deleteTrack(track)
                        onDismiss()
                    }
                )
            } else if (!setOf("queued", "downloading").contains(model.localState(track))) {
                ActionItem(
                    stringResource(R.string.download_track),
                    Icons.Filled.Download,
                    {
                        model.downloadTrack(track)
                        onDismiss()
                    }
                )
            }
            // The album card is built from the track's own fields with an empty third field and
            // the type string "album".
            if (track.albumRef.isNotBlank()) {
                ActionItem(
                    stringResource(R.string.open_album),
                    Icons.Filled.Album,
                    {
                        onOpen(
                            MusicCard(
                                track.albumRef,
                                track.album,
                                "",
                                track.cover,
                                "album"
                            )
                        )
                        onDismiss()
                    }
                )
            }
            // Each credited artist once, even when credited several times
            val artists = remember(track) {
                // Credits that yield no card are dropped and duplicates are merged by id, so
                // credits A, B, A give two items.
                track.artistCredits().mapNotNull { it.card() }
                    .distinctBy { it.id }
            }
            for (artist in artists) {
                // A single artist gets the plain label; several artists get labels with their
                // names so the items can be told apart.
                ActionItem(
                    if (artists.size == 1) stringResource(
                        R.string.open_artist
                    ) else stringResource(
                        R.string.open_artist_named,
                        artist.title
                    ),
                    Icons.Filled.Person,
                    {
                        onOpen(artist)
                        onDismiss()
                    }
                )
            }
            // The sleep timer is offered only when this track is the one playing, compared by ref,
            // and it only raises the timer flag for the caller.
            if (active.value.track?.ref == track.ref) {
                ActionItem(
                    stringResource(R.string.sleep_timer),
                    Icons.Filled.Timer,
                    { timer.value = true }
                )
            }
            if (active.value.track?.ref == track.ref) {
                ActionItem(
                    stringResource(R.string.lyrics),
                    Icons.Filled.Lyrics,
                    {
                        // The sheet is dismissed before the lyrics view is requested, so the two
                        // never show together.
                        onDismiss()
                        model.showLyrics(true)
                    }
                )
            }
        }
        // Bottom spacing keeps the last item off the sheet's edge.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The track menu as a bottom sheet around TrackActionsContent, which gets its holders from here.
 * The playlist choices load when the picker opens and are closed with the sheet; the remove flag
 * takes the track out of the open playlist, and the timer flag offers the sleep timer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TrackActions(track: MusicTrack, ui: MusicUi, model: MusicViewModel, onClose: () -> Unit, onCardClick: (MusicCard) -> Unit) {
    val choices = model.playlistPicker.collectAsStateWithLifecycle()
    val active = model.player.collectAsStateWithLifecycle()
    val picker = remember(track) { mutableStateOf(false) }
    val creating = remember(track) { mutableStateOf(false) }
    val createName = remember(track) { mutableStateOf("") }
    val createError = remember(track) { mutableIntStateOf(0) }
    val remove = remember(track) { mutableStateOf(false) }
    val timer = remember(track) { mutableStateOf(false) }
    // Only a row of the open page has an index there, so a track from the queue offers no
    // reordering or removal.
    val sourceIndex = ui.page.tracks.indexOfFirst { it === track }.takeIf { it >= 0 }
    LaunchedEffect(picker.value) { if (picker.value) model.playlistChoices(track) }
    DisposableEffect(track) { PlaylistChoicesDisposable(model) }
    LaunchedEffect(remove.value) {
        if (remove.value) {
            sourceIndex?.let { model.removePlaylistTrack(it) }
            onClose()
        }
    }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        TrackActionsContent(
            track, ui, choices, model, onClose, createName, rememberCoroutineScope(), sourceIndex, onCardClick,
            picker, creating, createError, remove, LocalContext.current as? Activity, active, timer,
        )
    }
    if (timer.value) {
        AlertDialog(
            onDismissRequest = { timer.value = false },
            title = { Text(stringResource(R.string.sleep_timer)) },
            text = {
                Column {
                    for (minutes in listOf(15, 30, 60)) {
                        TextButton(onClick = { model.sleepTimer(minutes); onClose() }) { SleepMinutesLabel(minutes).run { content() } }
                    }
                    if (active.value.sleepUntil > 0) {
                        TextButton(onClick = { model.sleepTimer(0); onClose() }) { Text(stringResource(R.string.cancel_timer)) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { timer.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** One row of the track menu. */
@Composable
internal fun ActionItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
