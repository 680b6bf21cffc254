/*
 * Shows a bottom sheet for managing who may open a playlist: it loads the current recipients from
 * the view model, lets the user search for people, and grants or revokes access by tapping a row.
 * All state lives inside a key block tied to the playlist id and the signed-in owner, so switching
 * either one starts the sheet fresh. Loading, searching and changing access each run in their own
 * coroutine and report through flags and string-resource error ids that the sheet body reads.
 * Changes are serialised: a grant or revoke is refused while a load or another change is running,
 * and every change is followed by a reload of the recipients.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PlaylistAccessDialog(
    card: MusicCard,
    model: MusicViewModel,
    onDismiss: () -> Unit
) {
    // Collecting the view model's UI state makes the sheet recompose when the account changes, and
    // ownerId is null when nobody is signed in.
    val ui by model.ui.collectAsState()
    val ownerId = ui.account?.owner
    // Reset the whole dialog state when the playlist or the signed-in owner changes
    key(card.id, ownerId) {
        val scope = rememberCoroutineScope()
        var query by remember { mutableStateOf("") }
        // Null means the recipients are not known yet. While it is null, change() is blocked and
        // no search candidates are offered. A failed reload leaves the previous list in place.
        var recipients by remember(card.id, ownerId) {
            mutableStateOf<List<AccessPerson>?>(null)
        }
        val resultsState = remember { mutableStateOf<List<AccessPerson>>(emptyList()) }
        var results by resultsState
        var loadingAvailable by remember { mutableStateOf(false) }
        var working by remember { mutableStateOf(false) }
        val searchingState = remember { mutableStateOf(false) }
        var searching by searchingState
        val searchedState = remember { mutableStateOf(false) }
        var searched by searchedState
        var searchJob by remember { mutableStateOf<Job?>(null) }
        // Increases on every query edit and every search launch, so the search can tell whether
        // the query it ran for is still current.
        val revisionState = remember { mutableIntStateOf(0) }
        var revision by revisionState
        // Increasing this re-runs the loading effect below. The retry button uses it to reload
        // without changing the playlist or owner.
        var reloadToken by remember { mutableIntStateOf(0) }
        // These three error fields hold string resource ids, and 0 means no error to show.
        var loadError by remember { mutableIntStateOf(0) }
        val searchErrorState = remember { mutableIntStateOf(0) }
        var searchError by searchErrorState
        var updateError by remember { mutableIntStateOf(0) }
        // Runs on first composition and again whenever the playlist, owner or reload token
        // changes. CancellationException is rethrown so that cancelling the effect is not reported
        // as a failed load.
        LaunchedEffect(card.id, ownerId, reloadToken) {
            loadingAvailable = true
            loadError = 0
            try {
                recipients = model.playlistAccess(card.id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                loadError = R.string.access_list_failed
            } finally {
                loadingAvailable = false
            }
        }

        // Grants or revokes access for a person, then reloads the current recipients
        fun change(person: AccessPerson, grant: Boolean) {
            // Allows only one change at a time and none before the recipients are known, so two
            // quick taps cannot send overlapping grant or revoke calls.
            if (working || loadingAvailable || recipients == null) return
            working = true
            updateError = 0
            scope.launch {
                // Separates a failed change from a successful change whose reload failed. If
                // changeAccess throws, access_failed is shown. If changeAccess succeeds and
                // playlistAccess then throws, playlist_refresh_failed is shown.
                var changed = false
                try {
                    model.changeAccess(card.id, person.id, grant)
                    changed = true
                    recipients = model.playlistAccess(card.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    updateError = if (changed) R.string.playlist_refresh_failed else R.string.access_failed
                } finally { working = false }
            }
        }

        // Dismissing the sheet by swipe or by tapping outside calls the same onDismiss as the Done
        // button.
        ModalBottomSheet(onDismissRequest = onDismiss) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
            ) {
                Text(
                    text = stringResource(R.string.playlist_access),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                Text(
                    text = stringResource(R.string.playlist_access_read_only),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                // Input is capped at 128 characters. Any edit cancels a running search and clears
                // its results and flags, so results never sit under a query they were not fetched
                // for.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it.take(128)
                        revision += 1
                        searchJob?.cancel()
                        searching = false
                        searched = false
                        results = emptyList()
                        searchError = 0
                    }, label = { Text(stringResource(R.string.search)) }, singleLine = true
                )
                // The trimmed query is captured at tap time together with the new revision. The
                // search gets that revision plus the live one's holder, and it writes results,
                // flags and errors back through the four holders.
                TextButton(
                    onClick = {
                        val needle = query.trim()
                        revision += 1
                        val expected = revision
                        searchJob?.cancel()
                        searching = true
                        searched = false
                        searchError = 0
                        searchJob = scope.launch {
                            searchAccessUsers(
                                model,
                                needle,
                                expected,
                                revisionState,
                                resultsState,
                                searchedState,
                                searchErrorState,
                                searchingState
                            )
                        }
                    },
                    enabled = query.trim().length >= 2 && !searching
                ) { Text(stringResource(R.string.search)) }
                // One shared progress bar covers loading, searching and changing access.
                if (loadingAvailable || searching || working) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (loadError != 0) {
                    Text(stringResource(loadError))
                    // Retry is disabled while a change or a load is in progress, so a reload
                    // cannot overlap either one.
                    TextButton(
                        onClick = { reloadToken += 1 },
                        enabled = !working && !loadingAvailable
                    ) { Text(stringResource(R.string.try_again)) }
                }
                if (searchError != 0) {
                    Text(stringResource(searchError))
                }
                if (updateError != 0) {
                    Text(stringResource(updateError))
                }
                // The prompt appears only when the sheet is idle, with no search run, none running
                // and no search error.
                if (!searched && !searching && searchError == 0) {
                    Text(stringResource(R.string.user_search_prompt))
                }
                if (searched && results.isEmpty()) {
                    Text(stringResource(R.string.user_not_found))
                }
                val available = recipients
                if (available != null) {
                    Text(stringResource(R.string.access_recipients, available.size))
                }
                // People who already have access are dropped from the search results by id. Before
                // the recipients are loaded, nobody is offered for granting.
                val candidates = if (available == null) {
                    emptyList()
                } else {
                    results.filter { result -> available.none { it.id == result.id } }
                }
                // The list is composed only when there is at least one recipient or candidate to
                // show.
                if (!(available.isNullOrEmpty() && candidates.isEmpty())) {
                    // The height cap gives this lazy list a bounded height inside the vertically
                    // scrolling column, which Compose requires for nested vertical scrolling.
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        if (available != null) {
                            // The "access:" and "result:" prefixes keep item keys unique across
                            // the two groups. Tapping a recipient revokes access, and the
                            // long-click handler is empty.
                            items(available, key = { "access:${it.id}" }) { person ->
                                PersonLabel(person, Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        enabled = !working && !loadingAvailable,
                                        onClick = { change(person, false) }, onLongClick = {})
                                    .padding(12.dp)
                                )
                            }
                        }
                        // Tapping a search candidate grants access. The reload that follows moves
                        // the person into the recipients group, where the filter above hides them
                        // from the candidates.
                        items(candidates, key = { "result:${it.id}" }) { person ->
                            PersonLabel(person, Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    enabled = !working && !loadingAvailable,
                                    onClick = { change(person, true) }, onLongClick = {})
                                .padding(12.dp)
                            )
                        }
                    }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.done)) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Shows the person's name, and adds the username in small text only when it is not blank and
 * differs from the name.
 */
@Composable
internal fun PersonLabel(person: AccessPerson, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(person.name)
        if (person.username.isNotBlank() && person.username != person.name) {
            Text(person.username, style = MaterialTheme.typography.labelSmall)
        }
    }
}
