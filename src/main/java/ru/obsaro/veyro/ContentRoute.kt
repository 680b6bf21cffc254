/*
 * Routes the content area of every tab into one lazy list built from the list item classes. An
 * open card (ui.detail) shows its collection header, tracks and further cards; otherwise tab 0 is
 * the home feed (wave card, the day's mix, recently played albums, the recently played rail and
 * the month's frequent tracks), tab 1 the search results narrowed by searchKind (0 all, 1 tracks,
 * 2 albums, 3 artists, 4 playlists) and tab 2 the library category. Library and detail lists can
 * be filtered by text and sorted; track lists have a selection mode for bulk actions. Section
 * problems, loading, empty and failed states get their own items. The filter, sort and selection
 * live here, inside the caller's saveable slot for the page, so every page keeps its own.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ContentRoute(
    model: MusicViewModel,
    uiState: State<MusicUi>,
    playerState: State<PlayerUi?>,
    searchKind: MutableIntState,
    menuTrack: MutableState<MusicTrack?>,
    deleteRequest: MutableState<MusicCard?>,
    clearRequest: MutableState<Boolean>,
) {
    val ui = uiState.value
    val page = ui.page
    val detail = ui.detail
    val account = ui.account
    val player = playerState.value ?: PlayerUi()
    val home = detail == null && ui.tab == 0
    val search = detail == null && ui.tab == 1
    // Only library categories and detail pages offer the text filter and the sort options.
    val filterable = !home && !search
    val collectionQuery = rememberSaveable { mutableStateOf("") }
    val sort = rememberSaveable { mutableIntStateOf(0) }
    val selecting = rememberSaveable { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val bulkPicker = remember { mutableStateOf(false) }
    val create = remember { mutableStateOf(false) }
    val onMore = remember(menuTrack) { { track: MusicTrack -> menuTrack.value = track } }
    val sortOptions = listOf(stringResource(R.string.original_order), stringResource(R.string.sort_title), stringResource(R.string.sort_artist))
    val kind = if (search) searchKind.intValue else 0
    val needle = if (filterable) collectionQuery.value.trim() else ""
    val order = sort.intValue

    // Tracks: sourceTracks is the page's list (what selection keys and playlist edits index),
    // tracks is what the list shows after the filter and sort, and displayedIndices maps each shown
    // row back to its place in sourceTracks.
    val sourceTracks = if (home || kind >= 2) emptyList() else page.tracks
    val sourceKeys = remember(sourceTracks) { TrackSelection.keys(sourceTracks) }
    val displayedIndices = remember(sourceTracks, needle, order) {
        sourceTracks.indices
            .filter { i ->
                val t = sourceTracks[i]
                needle.isEmpty() || t.title.contains(needle, true) || t.artistLabel.contains(needle, true) || t.album.contains(needle, true)
            }
            .let { shown ->
                when (order) {
                    1 -> shown.sortedBy { sourceTracks[it].title.lowercase() }
                    2 -> shown.sortedBy { sourceTracks[it].artistLabel.lowercase() }
                    else -> shown
                }
            }
    }
    val tracks = displayedIndices.map(sourceTracks::get)
    val selectedTracks = sourceTracks.filterIndexed { i, _ -> sourceKeys[i] in selected.value }

    // Cards, narrowed by the search kind and the filter; pinned playlists come first in the
    // original order. Cards that would share a list key are shown once.
    val cardKind = when (kind) { 2 -> "album"; 3 -> "artist"; 4 -> "playlist"; else -> null }
    val cards = if (home || kind == 1) emptyList() else page.cards
        .filter { cardKind == null || it.kind == cardKind }
        .filter { needle.isEmpty() || it.title.contains(needle, true) || it.detail.contains(needle, true) }
        .let { shown ->
            when (order) {
                1 -> shown.sortedBy { it.title.lowercase() }
                2 -> shown.sortedBy { it.detail.lowercase() }
                else -> shown.sortedByDescending { it.kind == "playlist" && it.id in ui.pinned }
            }
        }
        .distinctBy { it.kind + ":" + it.id }
    val problems = page.problems.toList()
    val nothing = if (home) page.tracks.isEmpty() && page.cards.isEmpty() && ui.recent.isEmpty()
        else tracks.isEmpty() && cards.isEmpty()

    val listState = rememberLazyListState()
    // The compact header appears once the page's own header ("head") has scrolled away.
    val compact = remember(listState) { derivedStateOf { listState.layoutInfo.visibleItemsInfo.none { it.key == "head" } && listState.firstVisibleItemIndex > 0 } }
    val likedRoot = detail == null && ui.tab == 2 && page.collection == "liked"

    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = VeyroDesign.ScreenPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (account == null) {
            item(key = "empty") { EmptyContentItem(ui, model.searchQuery, collectionQuery, model)(this) }
            return@LazyColumn
        }
        if (detail != null || filterable && tracks.isNotEmpty()) {
            stickyHeader(key = "compact") { index -> ContentScreenStickyHeader(compact, likedRoot, ui, model, tracks)(this, index) }
        }
        if (detail != null) {
            item(key = "head") { with(CollectionHeaderContent(detail, ui, model)) { invoke() } }
        } else if (!home && tracks.isNotEmpty()) {
            item(key = "head") { MusicHeaderRowItem(ui, model, tracks)(this) }
        }
        if (home) {
            item(key = "wave") { with(WaveCardContent(player, ui, model)) { invoke() } }
        }
        items(problems.size, key = itemsKeyAt({ "problem:$it" }, problems)) { ProblemSectionItem(problems[it], model) }

        if (home) {
            if (page.tracks.isNotEmpty()) {
                // The day's mix also opens as its own page.
                val mix = page.collection.removePrefix("mix:").takeIf { page.collection.startsWith("mix:") }
                item(key = "mix-title") {
                    SectionTitle(page.title.ifBlank { stringResource(R.string.daily_mix) }, mix?.let { id -> { model.open(MusicCard(id, page.title, "", "", "mix")) } })
                }
                item(key = "mix") { TrackGroupsItem(page.tracks, account, model, player, onMore, ui)(this) }
            }
            if (page.cards.isNotEmpty()) {
                item(key = "albums-title") { SectionTitle(stringResource(R.string.albums)) }
                item(key = "albums") { with(CardRowItem(page.cards.distinctBy { it.kind + it.id }, model, account)) { Content() } }
            }
            item(key = "recent-title") { SectionTitle(stringResource(R.string.recent)) }
            if (ui.recent.isNotEmpty()) {
                item(key = "recent") { RecentTracksItem(ui, model, onMore, account)(this) }
            }
            item(key = "history") { with(HistoryRefreshItem(model)) { Content() } }
            if (ui.frequent.isNotEmpty()) {
                item(key = "frequent-title") { SectionTitle(stringResource(R.string.frequent), remember(model) { ShowFrequentReference(model) }) }
                item(key = "frequent") { TrackGroups(ui.frequent, account, model, player.track?.ref, onMore, "frequent") }
            }
        }

        if (filterable && (page.tracks.isNotEmpty() || page.cards.isNotEmpty())) {
            item(key = "filter") { SearchFieldItem(collectionQuery)(this) }
            item(key = "sort") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(sortOptions.size) { SortOptionButton(sort, sortOptions)(this, it) }
                }
            }
        }
        if (detail == null && ui.tab == 2 && ui.category == "Плейлисты") {
            item(key = "create") { CreateButtonItem(ui, create)(this) }
        }
        if (detail == null && ui.tab == 2 && ui.category == "Скачано" && page.cards.isNotEmpty()) {
            item(key = "downloads") {
                Row {
                    TextButton(onClick = { model.retryDownloads() }, enabled = !ui.offline) { Text(stringResource(R.string.retry_downloads)) }
                    TextButton(onClick = { clearRequest.value = true }) { Text(stringResource(R.string.clear_downloads)) }
                }
            }
        }

        if (tracks.isNotEmpty() || selecting.value && sourceTracks.isNotEmpty()) {
            item(key = "selection") {
                with(SelectionBarContent(selecting, selected, sourceKeys, model, ui, selectedTracks, bulkPicker)) { invoke() }
            }
        }
        // The more button on an editable playlist marks its track through the same holder as the
        // track menu, so the menu opens with the playlist's reorder and remove actions.
        val row = ContentScreenItemContent(tracks, displayedIndices, sourceKeys, selected, selecting, account, model, player, tracks, ui, detail, onMore, menuTrack)
        items(
            tracks.size,
            key = ItemsIndexedKeyLambda({ i, _ -> "track:" + sourceKeys[displayedIndices[i]] }, tracks),
            contentType = ItemsIndexedTypeLambda(tracks),
        ) { row(this, it) }

        if (cards.isNotEmpty()) {
            if (detail != null) {
                item(key = "more-title") { SectionTitle(stringResource(R.string.albums)) }
                item(key = "more") { with(CardRowItem(cards, model, account)) { Content() } }
            } else {
                // Stored collections can be removed; the caller confirms through deleteRequest.
                val removable = CardItemContent(cards, account, model) { deleteRequest.value = it }
                val plain = CardItemContentNoDelete(cards, account, model)
                items(
                    cards.size,
                    key = ItemKeyLookup({ "card:" + it.kind + ":" + it.id }, cards),
                    contentType = ContentTypeLookup({ it.kind }, cards),
                ) { if (cards[it].kind == "offline") removable(this, it) else plain(this, it) }
            }
        }

        when {
            nothing && ui.loading -> item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            // Home still has its wave card and history, so it shows the empty state only when
            // loading failed.
            nothing && (!home || ui.failed || ui.offline) -> item(key = "empty") {
                EmptyContentItem(ui, model.searchQuery, collectionQuery, model)(this)
            }
            ui.failed -> item(key = "refresh") { with(RefreshItem(model)) { Content() } }
        }
    }

    if (bulkPicker.value) {
        BulkPlaylistDialog(selectedTracks, model, onDismiss = { bulkPicker.value = false }) { refs ->
            // Tracks that reached the playlist leave the selection.
            selected.value = selected.value.filterTo(HashSet()) { key ->
                sourceTracks.getOrNull(sourceKeys.indexOf(key))?.ref !in refs
            }
        }
    }
    if (create.value) {
        val name = rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { create.value = false },
            title = { Text(stringResource(R.string.new_playlist)) },
            text = {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.playlist_name)) }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = { model.createPlaylist(name.value); name.value = ""; create.value = false }, enabled = name.value.isNotBlank()) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { create.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

// A section heading of the home feed, with an optional show-all button at its end.
@Composable
private fun SectionTitle(title: String, showAll: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        if (showAll != null) TextButton(onClick = showAll) { Text(stringResource(R.string.show_all)) }
    }
}
