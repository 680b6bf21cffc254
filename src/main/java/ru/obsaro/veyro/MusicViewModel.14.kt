/*
 * Adds many tracks to one editable playlist for the signed-in account and sorts them into added,
 * pending and failed refs. First it asks the repository where each distinct track stands in the
 * target playlist. Tracks with a library id then go, 100 at a time, to a membership endpoint, and
 * the rest are queued as downloads, also 100 at a time. Before each request and at the end it
 * checks that the account owner in ui state has not changed, and throws CancellationException if
 * it has.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class MusicViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = MusicRepository(application)

    private val ui: StateFlow<MusicUi>

    suspend fun bulkAdd(tracks: List<MusicTrack>, card: MusicCard): BulkAddResult {
        // The account is taken once here, and every later owner check compares against it.
        val account = ui.value.account ?: throw Api.LoginRequired()
        if (ui.value.offline || !card.canEdit) throw IOException("Playlist is not writable")
        val added = LinkedHashSet<String>()
        val pending = LinkedHashSet<String>()
        val failed = LinkedHashSet<String>()
        val toAdd = ArrayList<Pair<MusicTrack, Long>>()

        // Sort each track by its current state in the target playlist.
        for (track in MusicPolicy.unique(tracks)) {
            // This check runs per track, so an account switch during the scan stops the work
            // instead of mixing accounts.
            if (ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
            try {
                val choice = repository.playlistChoices(account, track)
                    .firstOrNull { it.card.id == card.id }
                    ?: throw Api.HttpFailure(404)
                when (choice.presence) {
                    PlaylistPresence.PRESENT -> added += track.ref
                    PlaylistPresence.PENDING -> pending += track.ref
                    // The choice's library id wins when it is positive, otherwise the track's own
                    // is used; for example, choice 0 and track 42 gives 42. A result of zero or
                    // less sends the track to the download batch.
                    PlaylistPresence.ABSENT -> toAdd += track to (choice.libraryId.takeIf { it > 0L } ?: track.libraryId)
                    else -> failed += track.ref
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch so it is never recorded as a
                // per-track failure.
                throw e
            } catch (e: Exception) {
                failed += track.ref
            }
        }

        // Tracks already in the library are added to the playlist directly, in batches.
        for (chunk in toAdd.filter { it.second > 0L }.chunked(100)) {
            try {
                if (ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
                val body = JSONObject()
                    .put("track_ids", JSONArray(chunk.map { it.second }))
                    .put("add", JSONArray(listOf(card.id)))
                    .put("remove", JSONArray())
                val result = repository.changePlaylist(
                    account,
                    "/api/playlists/membership-many",
                    "POST",
                    body,
                    refresh = false,
                )
                val array = JSONArray(result.body)
                // Count uses distinct ids, so a chunk of three entries sharing two ids expects a
                // count of 2.
                val count = chunk.map { it.second }.toSet().size
                // The server must confirm the whole batch for this playlist.
                require(
                    (0 until array.length()).any { index ->
                        val item = array.getJSONObject(index)
                        // A failed require throws IllegalArgumentException, which the catch below
                        // turns into failure of the whole chunk.
                        item.optString("id") == card.id && item.optInt("count") == count
                    },
                )
                added += chunk.map { it.first.ref }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += chunk.map { it.first.ref }
            }
        }

        // Tracks not yet in the library are queued as downloads targeting the playlist.
        for (chunk in toAdd.filter { it.second <= 0L }.chunked(100)) {
            try {
                if (ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
                val body = JSONObject()
                    .put("track_refs", JSONArray(chunk.map { it.first.ref }))
                    .put("playlist_ids", JSONArray(listOf(card.id)))
                val result = repository.changePlaylist(
                    account,
                    "/api/downloads",
                    "POST",
                    body,
                    refresh = false,
                )
                // Only a positive batch_id counts as accepted; a missing or zero value fails every
                // track in the chunk.
                require(JSONObject(result.body).optLong("batch_id") > 0L)
                pending += chunk.map { it.first.ref }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += chunk.map { it.first.ref }
            }
        }

        if (ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
        val byRef = tracks.associateBy { it.ref }
        val addedRefs = bulkAddExpand(tracks, byRef, added)
        // Subtracting earlier sets gives added precedence over pending and pending over failed, so
        // each ref lands in one result set.
        val pendingRefs = bulkAddExpand(tracks, byRef, pending) - addedRefs
        val failedRefs = bulkAddExpand(tracks, byRef, failed) - addedRefs - pendingRefs
        return BulkAddResult(addedRefs, pendingRefs, failedRefs)
    }
}
