/*
 * A view model for music browsing: it loads pages for the current account and keeps a cache of
 * them by tab key, and it merges its own UI state with the live playback snapshot into one exposed
 * state. Each load cancels the previous job and takes a new request number. A result is applied
 * only if the account and the request number still match, so stale responses are dropped.
 * restorePage shows a cached page again without going to the network.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(MusicUi())
    /**
     * Playback fields always come from PlaybackManager.snapshot, so they override whatever _ui
     * holds. syncingFavorite is set only when nothing is resuming and some favorite keys are still
     * syncing. The flow starts lazily, with the current _ui value as its first value.
     */
    val ui: StateFlow<MusicUi> = combine(_ui, PlaybackManager.snapshot) { state, playback ->
        state.copy(
            resumingTarget = playback.resumingTarget,
            syncingFavorite = playback.username.takeIf {
                playback.resumingTarget == null && playback.syncingFavoriteKeys.isNotEmpty()
            }?.let { track -> PlaybackTarget(playback.sessionId, track) },
            nowPlaying = playback,
            queue = playback.queue,
        )
    }.stateIn(viewModelScope, SharingStarted.Lazily, _ui.value)
    /**
     * Cached pages, keyed by pageKey(). A 403 or 404 removes the entry for that key.
     */
    private val pages = LinkedHashMap<String, MusicPage>()
    /**
     * Goes up by one on every load or restore. Finished work compares its captured value with this
     * one to tell whether it is still the latest.
     */
    private var pageRequest = 0L
    /**
     * Loads capture this value, and pins are pruned only if it has not changed since the load
     * began.
     */
    private var pinRevision = 0L
    private var requestJob: Job? = null
    /**
     * Pending like or unlike choices, keyed by track. They are replayed onto every freshly loaded
     * liked page.
     */
    private val favoriteIntents = LinkedHashMap<String, Pair<MusicTrack, Boolean>>()

    /**
     * The GET runs on the IO dispatcher, and any exception comes back as a failed Result rather
     * than being thrown.
     */
    private suspend fun initializeResume(a: Account): Result<Unit> = withContext(Dispatchers.IO) {
        // The server's resume state is stored only when nothing is saved yet.
        runCatching {
            val snapshot = HubSessionManager.get(getApplication()).require(a.base, a.owner)
            val text = Api.request(a.base, "/api/resume", "GET", null, snapshot.headers())
            val response = JSONObject(text)
            // The data is written only if the session is still current, so a session replaced
            // during the request cannot write into the store.
            if (snapshot.manager.current(snapshot)) {
                Store(getApplication()).use { store ->
                    if (store.load(a.owner, "resume_versions").isBlank()) {
                        store.save(a.owner, "resume_versions", response.toString())
                    }
                }
            }
        }
    }

    private fun load(fresh: Boolean = false, block: suspend (Account) -> MusicPage) {
        val a = _ui.value.account ?: return
        requestJob?.cancel()
        val request = ++pageRequest
        val tabKey = pageKey()
        val pinRevisionAtLoad = pinRevision
        requestJob = viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = "", failed = false) }
            try {
                var v = block(a)
                if (v.collection == "liked") {
                    // Pending favorite changes are applied on top of the liked page.
                    favoriteIntents.values.forEach { (track, liked) ->
                        v = v.copy(tracks = LikedSongs.change(v.tracks, track, liked))
                    }
                }
                // The page is dropped if the account changed or a newer load or restore began
                // while this one ran.
                if (_ui.value.account != a || request != pageRequest) return@launch
                // Pins are pruned only on a fresh, problem-free playlists list in tab 2 with no
                // detail open. For example, pinned {a, b} with cards {a, c} gives {a}, which is
                // then saved.
                if (
                    fresh && ui.value.tab == 2 && ui.value.detail == null &&
                    ui.value.category == "Плейлисты" && v.problems.isEmpty() &&
                    pinRevision == pinRevisionAtLoad
                ) {
                    val existing = ui.value.pinned.intersect(v.cards.map { it.id }.toSet())
                    if (existing != ui.value.pinned) savePins(a, existing)
                }
                pages[tabKey] = v
                _ui.update { state -> state.copy(
                    data = v,
                    loading = false,
                    liked = if (v.collection == "liked")
                        favoriteIntentState(
                            v.tracks.flatMap { FavoriteIdentity.keys(it) }.toSet()
                        )
                    else
                        state.liked,
                    offline = HubConnection.online.value.not(),
                    failed = false,
                ) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled load leaves the state to the newer
                // request instead of marking a failure.
                throw e
            } catch (_: Api.LoginRequired) {
                if (_ui.value.account == a && request == pageRequest) {
                    _ui.update {
                        it.copy(
                            loading = false,
                            relogin = true,
                        )
                    }
                }
            } catch (e: Api.HttpFailure) {
                if (_ui.value.account == a && request == pageRequest) {
                    // A 403 or 404 clears both the cached and the shown page, so stale content is
                    // not shown for a resource that is denied or missing.
                    if (e.status in setOf(403, 404)) {
                        pages.remove(tabKey)
                        _ui.update { it.copy(data = MusicPage("")) }
                    }
                    _ui.update {
                        it.copy(
                            loading = false,
                            error = getApplication<Application>().getString(
                                when {
                                    // A 404 while a track-link card is selected gets its own
                                    // message. Any other 404 falls through to server_unavailable.
                                    e.status == 404 &&
                                        selectedCard()?.kind == "track-link" ->
                                        R.string.link_track_unavailable
                                    e.status == 403 -> R.string.access_denied
                                    else -> R.string.server_unavailable
                                }
                            ),
                            failed = true,
                        )
                    }
                }
            } catch (_: Exception) {
                // Other failures keep the current page visible.
                if (_ui.value.account == a && request == pageRequest) {
                    _ui.update {
                        it.copy(
                            loading = false,
                            offline = HubConnection.online.value.not(),
                            failed = true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Bumping pageRequest makes any in-flight load discard its result. The cached page for the
     * current key, or an empty page, is shown instead.
     */
    private fun restorePage() {
        requestJob?.cancel()
        ++pageRequest
        _ui.update {
            it.copy(
                data = pages[pageKey()] ?: MusicPage(""),
                loading = false,
                error = "",
                selected = selectedCard(),
                failed = false,
            )
        }
    }


}
