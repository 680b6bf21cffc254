/*
 * Adds one track to one editable playlist from the playlist picker. `addToPlaylist` checks the
 * picker state, marks the choice ADDING and sets `playlistBusy`. It then launches a coroutine that
 * re-reads the track's playlist choices and sends one mutation through `repository`. The picker is
 * updated only while `pickerRevision` and the account still match the values captured at the
 * start, and the busy flag is cleared at the end whatever the outcome.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.Context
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

class MusicViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("veyro", Context.MODE_PRIVATE)
    val repository = MusicRepository(app, Api(prefs))
    private val _ui = MutableStateFlow(MusicUi())
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    /**
     * Cached pages keyed by string; a successful add drops every page whose collection is that
     * playlist.
     */
    private val pages = mutableMapOf<String, MusicPage>()
    private val _playlistPicker = MutableStateFlow(PlaylistPicker())
    private var pickerRevision = 0L
    fun addToPlaylist(track: MusicTrack, card: MusicCard, onAccepted: () -> Unit) {
        val account = ui.value.account ?: return
        val current = _playlistPicker.value
        // Proceeds only if the card is editable, the app is online and not busy, the picker
        // belongs to this account owner and track and has finished loading, and the card is
        // currently ABSENT.
        if (!card.canEdit || ui.value.offline || ui.value.playlistBusy ||
            current.owner != account.owner || current.track != track || current.loading ||
            current.choices.none { it.card.id == card.id && it.presence == PlaylistPresence.ABSENT }
        ) return
        // Snapshot of the picker revision; later updates and `onAccepted` are skipped once it no
        // longer matches.
        val revision = pickerRevision
        // Only touches the picker while it still belongs to the same revision and account.
        fun updatePicker(presence: PlaylistPresence, message: Int = 0) {
            if (pickerRevision == revision && ui.value.account == account) {
                _playlistPicker.update {
                    it.copy(
                        choices = it.choices.map { choice ->
                            if (choice.card.id == card.id) choice.copy(presence = presence) else choice
                        },
                        messageRes = message,
                    )
                }
            }
        }
        updatePicker(PlaylistPresence.ADDING)
        // Set before launching, so a second call made while this add is running returns at the
        // `playlistBusy` guard.
        _ui.update { it.copy(playlistBusy = true) }
        fun finishBusy() {
            if (ui.value.account == account) {
                _ui.update { it.copy(playlistBusy = false) }
            }
        }
        viewModelScope.launch {
            var mutationAccepted = false
            try {
                // Re-reads the choices, so a track added elsewhere shows its current presence
                // instead of being sent twice; a card missing from the result ends in the 404
                // failure below.
                repository.playlistChoices(account, track)
                    .firstOrNull { it.card.id == card.id }
                    ?.also { latest ->
                        if (latest.presence != PlaylistPresence.ABSENT) {
                            updatePicker(latest.presence)
                            return@launch
                        }
                        // Prefers the freshly read library id over the track's own: latest 0 and
                        // track 42 adds id 42; both 0 falls back to a download request carrying
                        // the track ref and playlist id.
                        val libraryId = latest.libraryId.takeIf { it > 0 } ?: track.libraryId
                        val response = if (libraryId > 0) repository.changePlaylist(
                            account,
                            "/api/playlists/${Api.encode(card.id)}/add",
                            "POST",
                            JSONObject().put("track_ids", JSONArray().put(libraryId)),
                        ) else repository.changePlaylist(
                            account,
                            "/api/downloads",
                            "POST",
                            JSONObject().put("track_refs", JSONArray().put(track.ref))
                                .put("playlist_ids", JSONArray().put(card.id)),
                        )
                        val json = JSONObject(response.body)
                        // A direct add counts as accepted when `ok` is true, a download when
                        // `batch_id` is positive; the download case is shown as PENDING.
                        if (if (libraryId > 0) json.optBoolean("ok") else json.optLong("batch_id") > 0) {
                            mutationAccepted = true
                            updatePicker(
                                if (libraryId > 0) PlaylistPresence.PRESENT
                                else PlaylistPresence.PENDING,
                            )
                            pages.entries.removeAll { it.value.collection == "playlist:${card.id}" }
                            // Called only for a direct add, and only while the same account and
                            // picker revision are current.
                            if (libraryId > 0 && ui.value.account == account &&
                                pickerRevision == revision
                            ) onAccepted()
                        } else throw Api.InvalidPayload()
                    } ?: throw Api.HttpFailure(404)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failure; `finally` still
                // clears the busy flag.
                throw e
            } catch (_: Exception) {
                updatePicker(
                    PlaylistPresence.UNKNOWN,
                    if (mutationAccepted) {
                        // Used when the add was accepted but a later step threw.
                        R.string.playlist_refresh_failed
                    } else R.string.playlist_outcome_unknown,
                )
            } finally {
                finishBusy()
            }
        }
    }
}
