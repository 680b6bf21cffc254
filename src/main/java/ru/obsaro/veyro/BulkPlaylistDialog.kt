/*
 * Shows a bottom sheet that adds a fixed batch of tracks to one playlist: either an existing
 * writable playlist fetched from the model, or a new one created from a typed name. Loading,
 * creating and adding each run in a coroutine and share the busy and error state. Busy gates every
 * button and the sheet's dismissal, so only one write runs at a time. A newly created playlist
 * goes through the same add path as a tapped row.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BulkPlaylistDialog(
    tracks: List<MusicTrack>,
    model: MusicViewModel,
    onDismiss: () -> Unit,
    onCompleted: (Set<String>) -> Unit
) {
    val ui by model.ui.collectAsStateWithLifecycle()
    val owner = ui.account?.owner
    // All dialog state starts over when the account owner changes.
    key(owner) {
        val scope = rememberCoroutineScope()
        // The id is the Identity.key of the sorted track refs joined by "|", so the same tracks in
        // any order give the same id; refs b and a both become "a|b". It is recomputed only when
        // owner changes.
        val operation = remember(owner) {
            "bulk:${Identity.key(tracks.map(MusicTrack::ref).sorted().joinToString("|"))}"
        }
        var playlists by remember(owner) { mutableStateOf<List<MusicCard>?>(null) }
        var name by remember(owner) { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        // Holds a string resource id, with 0 meaning no error; every display check below relies on
        // that zero.
        var error by remember { mutableIntStateOf(0) }
        var summary by remember { mutableStateOf("") }
        var reload by remember { mutableIntStateOf(0) }
        // Runs on first composition and again on each reload increment. Clearing playlists first
        // brings the progress bar back. Cancellation is rethrown so that leaving composition stops
        // the fetch instead of showing a failure.
        LaunchedEffect(owner, reload) {
            playlists = null
            error = 0
            try {
                playlists = model.writablePlaylists()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                error = R.string.playlist_check_failed
            }
        }
        // The busy check allows only one bulkAdd at a time. Pending refs are reported to
        // onCompleted together with confirmed ones.
        fun add(card: MusicCard) {
            if (busy) return
            busy = true
            error = 0
            scope.launch {
                try {
                    val result = model.bulkAdd(tracks, card)
                    onCompleted(result.confirmed + result.pending)
                    // Counts are confirmed / pending / failed, for example "3 / 1 / 0". The sheet
                    // closes only when nothing failed; otherwise it stays open with the partial
                    // message.
                    summary = "${result.confirmed.size} / ${result.pending.size} / ${result.failed.size}"
                    if (result.failed.isEmpty()) onDismiss() else error = R.string.bulk_partial
                } catch (error: CancellationException) {
                    throw error
                } catch (e: Exception) {
                    Diagnostics.record("playlist-add", e)
                    // No refs reach onCompleted on this path, and the message reports the outcome
                    // as unknown rather than failed.
                    error = R.string.playlist_outcome_unknown
                } finally {
                    busy = false
                }
            }
        }
        // Swipe or scrim dismissal is ignored while a write runs, and the sheet stays shown.
        ModalBottomSheet(onDismissRequest = { if (!busy) onDismiss() }, sheetState = rememberModalBottomSheetState(confirmValueChange = { it != SheetValue.Hidden || !busy })) {
            Column(
                Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp)
            ) {
                Text(stringResource(R.string.add_playlist), Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.titleLarge)
                // The bar shows while work runs, or while the list is still loading and no error
                // has been set.
                if (busy || (playlists == null && error == 0)) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error != 0) Text(stringResource(error))
                if (summary.isNotBlank()) Text(stringResource(R.string.bulk_summary, summary))
                // Input is cut to 200 characters.
                OutlinedTextField(name, { name = it.take(200) }, enabled = !busy, label = { Text(stringResource(R.string.playlist_name)) })
                // Create is enabled only for a non-blank name, while idle and online.
                TextButton({
                    if (!busy) {
                        busy = true
                        scope.launch {
                            val card = try {
                                model.ensurePlaylist(name, operation)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                error = R.string.playlist_create_failed
                                null
                            }
                            // Busy must be cleared before calling add, because add returns at once
                            // while busy. A failed creation yields null, so add is skipped.
                            busy = false
                            card?.let(::add)
                        }
                    }
                }, enabled = name.isNotBlank() && !busy && !ui.offline) { Text(stringResource(R.string.create_and_add)) }
                playlists?.let { items ->
                    if (items.isEmpty()) Text(stringResource(R.string.no_editable_playlists))
                    else LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        // Rows are keyed by playlist id, so they keep their identity across
                        // reloads.
                        items(items.size, key = { items[it].id }) { index ->
                            val playlist = items[index]
                            TextButton({ add(playlist) }, enabled = !busy && !ui.offline) { Text(playlist.title) }
                        }
                    }
                }
                // Incrementing the counter restarts the loading effect above.
                TextButton({ reload++ }, enabled = !busy) { Text(stringResource(R.string.refresh)) }
                TextButton(onDismiss, enabled = !busy) { Text(stringResource(R.string.cancel)) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
