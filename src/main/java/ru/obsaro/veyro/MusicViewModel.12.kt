/*
 * Holds the music screen's state in StateFlows and drives a MusicRepository, including removing a
 * track from a playlist through the playlist picker. Removal marks the picker entry REMOVING,
 * re-reads the server's choices, posts a membership change only if the card is still present, and
 * checks the response before reloading pages. Results land only if pickerRevision and the
 * signed-in account still match their values from when the work started, so stale replies are
 * dropped. writablePlaylists separately lists the account's playlists that can be edited.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Snapshot token: work records it at start and applies picker updates only while it is
     * unchanged.
     */
    private var pickerRevision = 0L
    val repository = MusicRepository(
        application.applicationContext,
        Api { application.cacheDir },
        viewModelScope,
    )
    private val pages = MusicPages(repository)
    private val _ui = MutableStateFlow(MusicUi(tab = Tab.Library, account = repository.account(), loading = Task.Startup, storageError = repository.isStorageError()))
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    private val _playlistPicker = MutableStateFlow(PlaylistPicker())

    fun removeFromPlaylist(track: MusicTrack, card: MusicCard, onAccepted: () -> Unit) {
        // Updates the picker entry for the card, unless the picker or the account changed meanwhile.
        fun state(expected: Long, account: Account, card: MusicCard, presence: PlaylistPresence, message: Int = 0) {
            if (pickerRevision != expected || _ui.value.account != account) return
            _playlistPicker.update { picker ->
                picker.copy(
                    choices = picker.choices.map {
                        if (it.card.id == card.id) it.copy(presence = presence) else it
                    },
                    message = message,
                )
            }
        }

        val account = ui.value.account ?: return
        val picker = _playlistPicker.value
        // Preconditions: the card is editable, the app is online, no other playlist change is
        // running, and the picker has finished loading for this account and track.
        if (!card.canEdit || ui.value.offline || ui.value.playlistBusy ||
            picker.owner != account.owner || picker.track != track || picker.loading
        ) return
        // Only PRESENT entries can be removed, so a repeat tap while an entry is REMOVING returns
        // here.
        if (picker.choices.none { it.card.id == card.id && it.presence == PlaylistPresence.PRESENT }) return
        val expected = pickerRevision
        state(expected, account, card, PlaylistPresence.REMOVING)
        // playlistBusy makes the guard above reject further changes until the finally block clears
        // it.
        _ui.update { it.copy(playlistBusy = true) }
        viewModelScope.launch {
            try {
                // If the card is gone from the fresh choices, this counts as a 404 failure and the
                // entry ends as UNKNOWN.
                val choice = repository.playlistChoices(account, track)
                    .firstOrNull { it.card.id == card.id } ?: throw Api.HttpFailure(404)
                // Any other presence is shown as received and nothing is changed.
                if (choice.presence !in setOf(PlaylistPresence.PRESENT, PlaylistPresence.ABSENT)) {
                    state(expected, account, card, choice.presence)
                    return@launch
                }
                val refreshed = if (choice.presence == PlaylistPresence.PRESENT) {
                    // Uses the choice's id when positive, otherwise the track's: choice 0 with
                    // track 42 gives 42, and both 0 fails.
                    val libraryId = choice.libraryId.takeIf { it > 0L } ?: track.libraryId
                    if (libraryId <= 0L) throw Api.InvalidPayload()
                    val result = repository.changePlaylist(
                        account,
                        "/api/playlists/membership",
                        "POST",
                        JSONObject()
                            .put("track_id", libraryId)
                            .put("add", JSONArray())
                            .put("remove", JSONArray(listOf(card.id))),
                        card.id,
                    )
                    // The server answers with the track's memberships; the card must now be absent.
                    val root = JSONArray(result.body)
                    val removed = (0 until root.length()).any { index ->
                        val item = root.getJSONObject(index)
                        item.optString("id") == card.id &&
                            PlaylistChoice.parse(item).presence == PlaylistPresence.ABSENT
                    }
                    if (!removed) throw Api.InvalidPayload()
                    result.refreshed
                } else {
                    // An entry already absent counts as done and refreshed, so no warning follows.
                    true
                }
                // Drops the result if the account switched during the network calls.
                if (ui.value.account != account) return@launch
                state(expected, account, card, PlaylistPresence.ABSENT)
                // Cached pages are cleared first so loadCurrent fetches lists without the removed
                // track.
                pages.clear()
                loadCurrent()
                if (pickerRevision == expected) onAccepted()
                if (!refreshed) {
                    message(getApplication<Application>().getString(R.string.playlist_refresh_failed))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state(expected, account, card, PlaylistPresence.UNKNOWN, R.string.playlist_outcome_unknown)
            } finally {
                // The flag is left alone after an account switch, since it then belongs to the new
                // account's state.
                if (ui.value.account == account) _ui.update { it.copy(playlistBusy = false) }
            }
        }
    }

    suspend fun writablePlaylists(): List<MusicCard> {
        val account = _ui.value.account ?: throw Api.LoginRequired()
        val root = JSONArray(
            repository.accessRead(account, "/api/playlists"),
        )
        // An owner change during the read surfaces as cancellation, not as a playlist list.
        if (_ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
        // Keeps only cards the account can edit.
        return (0 until root.length())
            .map { PlaylistChoice.parse(root.getJSONObject(it)).card }
            .filter(MusicCard::canEdit)
    }

}
