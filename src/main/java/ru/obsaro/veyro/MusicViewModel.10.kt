/*
 * Holds the music screen's UI state and turns queue actions into mutation requests that are sent
 * through the repository; it also reads and changes playlist access and runs the playlist picker.
 * Queue actions first turn list positions into entry ids from the player state. They then go
 * through queueEdit, which needs an account and a controller, ends any wave that is still loading,
 * and stamps the current hub session owner and generation onto the request. Playlist picker loads
 * are tagged with a revision number, so a reply that arrives after the picker was reopened or
 * closed is dropped.
 */
package ru.obsaro.veyro

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private var pickerJob: Job? = null
    /**
     * Bumped each time the picker opens or closes; a picker result is applied only if the revision
     * it captured still matches.
     */
    private var pickerRevision = 0L
    /**
     * Bumped by every queue edit, even one that is later dropped because the session owner
     * differs.
     */
    private var playbackRequest = 0L
    private var waveJob: Job? = null
    /**
     * Bumped when a queue edit cuts short a wave that is still loading.
     */
    private var waveRequest = 0L
    val repository = MusicRepository(application)
    private val _ui = MutableStateFlow(MusicUi(version = BuildConfig.VERSION))
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    private val player: StateFlow<PlayerUi>
    /**
     * While this is null, queue edits and clearing do nothing.
     */
    private var controller: Player? = null
    private val _playlistPicker = MutableStateFlow(PlaylistPicker())

    fun queueAt(index: Int) {
        // An index out of range or a blank id ends the call quietly; for entryIds ["a", ""], index
        // 1 and index 5 both do nothing.
        val id = player.value.entryIds.getOrNull(index)?.takeIf { it.isNotBlank() } ?: return
        queueEdit(Bundle().apply { putString("select_entry", id) }, "")
    }

    fun move(from: Int, to: Int) {
        val source = player.value.entryIds.getOrNull(from)?.takeIf { it.isNotBlank() } ?: return
        val target = player.value.entryIds.getOrNull(to)?.takeIf { it.isNotBlank() } ?: return
        // Both positions must resolve to ids, and the ids are sent instead of the indices.
        queueEdit(Bundle().apply { putString("move_from", source); putString("move_to", target) }, "")
    }

    fun remove(index: Int) {
        val id = player.value.entryIds.getOrNull(index)?.takeIf { it.isNotBlank() } ?: return
        // The removed id is passed as the undo value; it ends up in error2 next to the message,
        // ready for undoRemove.
        queueEdit(
            Bundle().apply { putString("remove_entry", id) },
            getApplication<Application>().getString(R.string.queue_entry_removed),
            id
        )
    }

    fun undoRemove(id: String) =
        queueEdit(Bundle().apply { putString("undo_entry", id) }, "")

    fun clearQueue() {
        val player = controller ?: return
        // Playback is stopped before the items are cleared.
        player.stop()
        player.clearMediaItems()
    }

    fun append(track: MusicTrack, next: Boolean) {
        val args = Bundle().apply {
            // The track goes as a JSON string; next picks the "added next" message over the "added
            // to queue" one.
            putString("track", track.json().toString())
            putBoolean("next", next)
        }
        queueEdit(
            args,
            getApplication<Application>().getString(
                if (next) R.string.added_next else R.string.added_queue
            )
        )
    }

    private fun queueEdit(args: Bundle, success: String, undo: String = "") {
        val expected = _ui.value.account ?: return
        val player = controller ?: return
        playbackRequest += 1
        val ended = _ui.value.waveLoading
        // Starting a queue edit ends a wave load: the request counter is bumped, its job is
        // cancelled and the loading flag is cleared.
        if (ended) {
            waveRequest += 1
            waveJob?.cancel()
            _ui.update { it.copy(waveLoading = false) }
        }
        val session = HubSessionManager.get(getApplication()).snapshot()
        // If the session belongs to another owner, the call returns before launching, but the
        // counters above have already changed.
        if (session.owner != expected.owner) return
        args.putString("owner", expected.owner)
        args.putLong("generation", session.generation)
        viewModelScope.launch {
            runCatching { playTracksBound(args, expected, session) }
                .onSuccess {
                    // An empty success message marks a playback command: a positive result becomes
                    // the repeat mode and starts playback, while 0 does nothing; a non-empty
                    // message is shown instead and the downloads refresh token is bumped.
                    if (success.isEmpty()) {
                        if (it > 0) {
                            player.repeatMode = it
                            player.play()
                            publishPlaybackState()
                            rememberPlayback()
                        }
                    } else _ui.update { state ->
                        state.copy(
                            error = success,
                            error2 = undo,
                            downloadsRefreshToken = state.downloadsRefreshToken + 1
                        )
                    }
                }
                .onFailure(::show)
        }
    }

    private suspend fun playTracksBound(args: Bundle, expected: Account, session: HubSessionSnapshot): Int {
        val owner = args.getString("owner").orEmpty()
        val generation = args.getLong("generation", -1)
        // Checked again inside the coroutine because the account can change after launch;
        // returning 0 skips playback.
        if (owner != expected.owner || owner != session.owner ||
            generation != session.generation || _ui.value.account?.owner != owner
        ) return 0
        return repository.queueMutation(expected, session, args)
    }

    internal suspend fun playlistAccess(id: String): List<AccessPerson> = repository.accessRead(
        _ui.value.account ?: return emptyList(),
        "/api/playlists/${Api.encode(id)}/access"
    ).let { raw ->
        val array = org.json.JSONArray(raw)
        // Every array element is parsed as a person; a reply that is not a JSON array throws to
        // the caller.
        List(array.length()) { AccessPerson.parse(array.getJSONObject(it)) }
    }

    internal suspend fun accessUsers(query: String): List<AccessPerson> = repository.accessRead(
        _ui.value.account ?: return emptyList(),
        "/api/playlists/users?q=${Api.encode(query.trim())}"
    ).let { raw ->
        val array = org.json.JSONArray(raw)
        // The query is trimmed before it is encoded.
        List(array.length()) { AccessPerson.parse(array.getJSONObject(it)) }
    }

    suspend fun changeAccess(id: String, user: Long, grant: Boolean) {
        val account = _ui.value.account ?: return
        // Granting uses PUT and revoking uses DELETE, both with an empty JSON body.
        repository.changePlaylist(
            account, "/api/playlists/${Api.encode(id)}/access/$user",
            if (grant) "PUT" else "DELETE", JSONObject()
        )
    }

    fun leavePlaylist(card: MusicCard) {
        // Only shared cards can be left; if the open detail is this playlist, the view goes back
        // to its tab.
        if (!card.shared) return
        playlistWrite("/api/playlists/${Api.encode(card.id)}/access", "DELETE", JSONObject())
        if (_ui.value.detail?.id == card.id) backToTab()
    }

    fun playlistChoices(track: MusicTrack) {
        val account = _ui.value.account ?: return
        pickerJob?.cancel()
        // The earlier load is cancelled, and the new revision is captured for the checks below.
        val revision = ++pickerRevision
        _playlistPicker.value = PlaylistPicker(owner = account.owner, track = track, loading = true)
        pickerJob = viewModelScope.launch {
            runCatching { repository.playlistChoices(account, track) }
                .onSuccess { choices ->
                    if (revision == pickerRevision && _ui.value.account == account) {
                        _playlistPicker.value = PlaylistPicker(account.owner, track, choices)
                    }
                }
                .onFailure {
                    // Cancellation and non-Exception throwables are passed on untouched.
                    if (it is CancellationException || it !is Exception) throw it
                    if (revision == pickerRevision && _ui.value.account == account) {
                        _playlistPicker.value = PlaylistPicker(
                            owner = account.owner,
                            track = track,
                            errorRes = R.string.playlist_check_failed
                        )
                    }
                }
        }
    }

    fun closePlaylistChoices() {
        pickerJob?.cancel()
        // Bumping the revision stops a result that is already on its way from reopening the closed
        // picker.
        pickerRevision += 1
        _playlistPicker.value = PlaylistPicker()
    }

}
