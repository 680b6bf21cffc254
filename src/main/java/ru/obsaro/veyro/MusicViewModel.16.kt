/*
 * Holds the music screen state for the signed-in account and applies like and unlike
 * optimistically. like() changes the liked key set and any open liked page at once, records the
 * pending intent, then sends the change on the IO dispatcher under a mutex so sendLike calls run
 * one at a time. loadFavorites fetches liked keys in the background and reapplies the pending
 * intents before publishing. retryDownloads reruns download work on IO for the current account.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(MusicUi())
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    private val pages = LinkedHashMap<String, MusicPage>()
    private var requestJob: Job? = null
    private var pageRequest = 0L
    /**
     * Incremented by every like() call, so a loadFavorites fetch that began before a tap sees a
     * different value and drops its result.
     */
    private var favoriteRevision = 0L
    /**
     * Keyed by event id. The Boolean is true when the track was liked before the tap, meaning the
     * request unstars it. The entry is removed after sendLike returns.
     */
    private val favoriteIntents = LinkedHashMap<String, Pair<MusicTrack, Boolean>>()
    private val favoriteWrites = Mutex()

    fun retryDownloads() {
        val account = ui.value.account ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { retryDownloadsWork(account) }
        }
    }

    // Applies the still pending like/unlike intents on top of the given favorite keys.
    private fun favoriteIntentState(values: Set<String>) = favoriteIntents.values.fold(values) { result, (track, value) ->
        if (value) result - FavoriteIdentity.keys(track)
        else result + FavoriteIdentity.keys(track)
    }

    private fun loadFavorites(account: Account) {
        val revision = favoriteRevision
        viewModelScope.launch {
            val favorites = withContext(Dispatchers.IO) { loadLiked(account) }
            // The result is discarded if the account switched or any like() ran while the fetch
            // was in flight.
            if (ui.value.account == account && favoriteRevision == revision) _ui.update {
                // On the liked page, the displayed tracks already hold the optimistic change, so
                // they are used instead of the fetched keys.
                val current = if (it.page.collection == "liked") {
                    it.page.tracks.flatMap(FavoriteIdentity::keys).toSet()
                } else favorites
                it.copy(liked = favoriteIntentState(current))
            }
        }
    }

    fun like(track: MusicTrack) {
        val account = ui.value.account ?: return
        val keys = FavoriteIdentity.keys(track)
        if (keys.isEmpty()) return
        // The track counts as liked if any of its keys is in the liked set or it is listed on an
        // open liked page.
        val favorite = if (FavoriteIdentity.contains(ui.value.liked, track)) true
        else ui.value.page.collection == "liked" && ui.value.page.tracks.any { LikedSongs.same(it, track) }
        val liked = FavoriteIdentity.clean(ui.value.liked)
        val target = if (favorite) liked - keys else liked + keys
        val eventId = UUID.randomUUID().toString()
        favoriteIntents[eventId] = track to favorite
        // Cached liked pages would be stale after this change, so they are dropped.
        pages.entries.removeAll { it.value.collection == "liked" }
        if (ui.value.page.collection == "liked") { requestJob?.cancel(); pageRequest++ }
        _ui.update {
            it.copy(liked = target, page = if (it.page.collection == "liked") {
                it.page.copy(tracks = LikedSongs.change(it.page.tracks, track, favorite))
            } else it.page, loading = if (it.page.collection == "liked") false else it.loading)
        }
        favoriteRevision++
        val body = JSONObject()
            .put("targets", JSONArray().put(JSONObject().put("target_type", "track").apply {
                if (track.libraryId > 0) put("track_id", track.libraryId)
                if (FavoriteIdentity.ref(track.ref)) put("ref", track.ref)
                if (FavoriteIdentity.song(track.song)) put("nd_song_id", track.song)
                put("target_data", track.json())
            }))
            .put("unstar", favorite)
            .put("event_id", eventId)
            .put("ts", java.time.Instant.now().toString())
            .put("client", "app/2.2.11")
        viewModelScope.launch {
            favoriteWrites.withLock {
                withContext(Dispatchers.IO) { sendLike(account, body, target) }
            }
            favoriteIntents.remove(eventId)
            if (ui.value.account == account) {
                pages.entries.removeAll { it.value.collection == "liked" }
                // Once the server has the change, the shown liked page is cancelled and loaded
                // again.
                if (ui.value.page.collection == "liked") { requestJob?.cancel(); pageRequest++; loadCurrent() }
            }
            NativeSync.schedule(getApplication<Application>())
            if (ui.value.account == account) message(getApplication<Application>().getString(if (favorite) R.string.unliked else R.string.liked))
        }
    }

}
