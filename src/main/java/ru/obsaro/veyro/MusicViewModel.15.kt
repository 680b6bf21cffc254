/*
 * Provides the playlist editing actions, download start, collection deletion and the per-track
 * readers of download progress, state and error. Every playlist edit goes through playlistWrite,
 * which needs a signed-in account, refuses while a write is busy or offline, marks the UI busy and
 * hands the request to a coroutine; edits on an open playlist pass its id as reloadId. Per-track
 * lookups into downloadErrors, downloadProgress and downloadStates try the owner-scoped file key
 * first, then each favorite identity key, and take the first hit. Downloads and deletion run in
 * viewModelScope, rethrow cancellation and report other failures through message.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

// This part of the MusicViewModel class holds the playlist editing, download and deletion actions,
// and the helpers that read download state for a track.
// Members used here and declared in other parts, together with the setup of `player`:
//   fun message(text: String)
//   fun library(category: String)
//   fun play(list: List<MusicTrack>, ..., context: String, ...)
//   fun toggle()
//   suspend fun refreshDownloads()
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MusicRepository(application)
    /**
     * The single mutable state behind ui; changes use update with copy, so readers always see a
     * whole snapshot.
     */
    private val _ui = MutableStateFlow(MusicUi())
    /**
     * Read here only for its context, to tell whether a requested collection is the one already
     * loaded.
     */
    private val player: StateFlow<PlayerUi>
    val ui: StateFlow<MusicUi> = _ui

    // Refs of the visible tracks that match the selected ones by library id or favorite identity.
    private fun bulkAddExpand(
        visible: List<MusicTrack>,
        byKey: Map<String, MusicTrack>,
        keys: Set<String>,
    ): Set<String> {
        // Selected keys missing from byKey are dropped silently.
        val selected = keys.mapNotNull { byKey[it] }
        // Non-positive library ids are left out, so tracks without a real id match only by
        // identity; selecting a track with libraryId 7 pulls in every visible track with id 7,
        // whatever its ref.
        val ids = selected.mapNotNull { track -> track.libraryId.takeIf { it > 0L } }.toSet()
        val identities = selected.flatMap(FavoriteIdentity::keys).toSet()
        return visible
            .filter { track -> track.libraryId in ids || FavoriteIdentity.contains(identities, track) }
            .map { it.ref }
            .toSet()
    }

    private fun playlistWrite(
        path: String,
        method: String,
        body: JSONObject,
        reloadId: String? = null,
    ) {
        val account = ui.value.account ?: return
        // Without an account the call is a no-op, and a busy or offline state rejects it without
        // any message.
        if (ui.value.playlistBusy || ui.value.offline) return
        // The busy flag is set before launching, so a second tap before the coroutine runs is
        // already rejected.
        _ui.update { it.copy(playlistBusy = true) }
        viewModelScope.launch {
            playlistWriteRequest(account, path, method, body, reloadId)
        }
    }

    fun createPlaylist(name: String) {
        // Blank names are ignored, and the name is trimmed before sending, so "  Mix " goes out as
        // "Mix".
        if (name.isBlank()) {
            return
        }
        playlistWrite(
            "/api/playlists",
            "POST",
            JSONObject().put("name", name.trim()),
        )
    }

    fun renamePlaylist(name: String) {
        val playlist = ui.value.detail
        // Needs an open playlist that the current page allows editing.
        if (playlist == null || !ui.value.page.canEdit || name.isBlank()) {
            return
        }
        playlistWrite(
            "/api/playlists/${Api.encode(playlist.id)}",
            "PUT",
            JSONObject().put("name", name.trim()),
            reloadId = playlist.id,
        )
    }

    fun removePlaylistTrack(index: Int) {
        val page = ui.value.page
        val playlist = ui.value.detail
        // The page revision is sent as expected_revision, so a blank one stops the call, and the
        // index must fall within the loaded tracks.
        if (
            playlist == null ||
            !page.canEdit ||
            page.revision.isBlank() ||
            index !in page.tracks.indices
        ) {
            return
        }
        playlistWrite(
            "/api/playlists/${Api.encode(playlist.id)}/remove",
            "POST",
            JSONObject()
                .put("expected_revision", page.revision)
                .put("indexes", JSONArray(listOf(index))),
            reloadId = playlist.id,
        )
    }

    fun movePlaylistTrack(from: Int, to: Int) {
        val page = ui.value.page
        val playlist = ui.value.detail
        if (
            playlist == null ||
            !page.canEdit ||
            page.revision.isBlank() ||
            from !in page.tracks.indices ||
            to !in page.tracks.indices
        ) {
            return
        }
        val ids = page.tracks.map { it.playlistItemId }.toMutableList()
        // The new order is sent only as item ids, so it is refused if any id is non-positive or
        // repeated.
        if (ids.any { it <= 0L } || ids.distinct().size != ids.size) {
            return
        }
        // Example: ids [10, 20, 30] with from 0 and to 2 becomes [20, 30] and then [20, 30, 10].
        val moved = ids.removeAt(from)
        ids.add(to, moved)
        playlistWrite(
            "/api/playlists/${Api.encode(playlist.id)}/reorder",
            "POST",
            JSONObject()
                .put("expected_revision", page.revision)
                .put("item_ids", JSONArray(ids)),
            reloadId = playlist.id,
        )
    }

    fun download(page: MusicPage = ui.value.page) {
        // The account is read once, before launching, and used for the whole download.
        val account = ui.value.account ?: return
        viewModelScope.launch {
            try {
                repository.download(account, page)
                message(getApplication<Application>().getString(R.string.download_added, page.title))
                refreshDownloads()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                message(getApplication<Application>().getString(R.string.download_failed))
            }
        }
    }

    fun downloadError(track: MusicTrack): String? {
        val account = ui.value.account ?: return null
        // Returns null when no error is stored under either kind of key.
        val error = ui.value.downloadErrors[MusicPolicy.fileKey(account.owner, track)]
            ?: FavoriteIdentity.keys(track).firstNotNullOfOrNull { ui.value.downloadErrors[it] }
            ?: return null
        return getApplication<Application>().getString(
            when {
                // No space is recognised by the exact code or by substrings in raw error text; any
                // unrecognised error maps to download_failed_detail.
                error == "no_space" || error.contains("места") || error.contains("ENOSPC") ->
                    R.string.download_no_space
                error == "unavailable" -> R.string.download_unavailable
                error == "retries_exhausted" -> R.string.download_retries_exhausted
                else -> R.string.download_failed_detail
            },
        )
    }

    fun localProgress(track: MusicTrack): Int? {
        val owner = ui.value.account?.owner ?: return null
        val progress = ui.value.downloadProgress[MusicPolicy.fileKey(owner, track)]
            ?: FavoriteIdentity.keys(track).firstNotNullOfOrNull { ui.value.downloadProgress[it] }
        // Zero or negative progress gives null, and values above 100 are clamped, so 130 becomes
        // 100.
        return progress?.takeIf { it > 0 }?.coerceAtMost(100)
    }

    fun localState(track: MusicTrack): String {
        // readyRefs is checked first and needs no account.
        if (LocalFiles.contains(ui.value.readyRefs, track)) {
            return "ready"
        }
        val owner = ui.value.account?.owner ?: return ""
        val stored = ui.value.downloadStates[MusicPolicy.fileKey(owner, track)]
            ?: FavoriteIdentity.keys(track).firstNotNullOfOrNull { ui.value.downloadStates[it] }
        return when {
            stored == null -> ""
            // Both "error" and "failed" become "failed"; a stored "ready" without a match in
            // readyRefs yields an empty string, and any other state passes through as stored.
            stored in setOf("error", "failed") -> "failed"
            stored == "ready" -> ""
            else -> stored
        }
    }

    fun playCollection(tracks: List<MusicTrack>, context: String) {
        // When this context is already loaded, toggle is called instead of restarting play.
        if (player.value.context == context) {
            toggle()
            return
        }
        play(tracks, context = context)
    }

    fun downloadTrack(track: MusicTrack) {
        // Ready, queued or downloading tracks are skipped; failed or empty states allow a retry.
        if (localState(track) in setOf("ready", "queued", "downloading")) {
            return
        }
        download(
            MusicPage(
                title = getApplication<Application>().getString(R.string.single_tracks),
                tracks = listOf(track),
                section = "singles",
            ),
        )
    }

    fun deleteCollection(card: MusicCard) {
        val account = ui.value.account ?: return
        viewModelScope.launch {
            try {
                // File removal runs on the IO dispatcher, away from the main thread.
                withContext(Dispatchers.IO) {
                    removeCollectionFiles(getApplication(), account, card)
                }
                // If the account changed during removal, the refresh is skipped so the other
                // account's view is left alone.
                if (this@MusicViewModel.ui.value.account != account) {
                    return@launch
                }
                refreshDownloads()
                // Reloads the library category named by this literal once removal and the download
                // refresh are done.
                library("Скачано")
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                message(getApplication<Application>().getString(R.string.remove_collection_failed))
            }
        }
    }
}
