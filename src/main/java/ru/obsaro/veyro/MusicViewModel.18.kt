/*
 * Starts a wave session for the signed-in account and plays its tracks. startWave gets a first
 * response from the repository on the IO dispatcher, then polls waveNext up to three times while
 * the server reports the wave as pending. A generation counter, the account check in isCurrent and
 * HubConnection.current together discard results from requests that have been superseded. The
 * waveLoading flag in the ui state blocks overlapping starts and is cleared only by the request
 * that is still current.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MusicRepository()
    private val saved = SavedStateHandle()
    private val requestWave: (suspend (Account) -> JSONObject?)? = null
    /**
     * Incremented for every started request; a launched job whose captured generation no longer
     * matches stops applying its results.
     */
    private var waveRequest = 0L
    private var waveJob: Job? = null

    private fun startWave(seed: JSONObject?) {
        playerState()
        // Without a seed, starting the wave while a wave is already active toggles playback
        // instead of opening a second session.
        if (seed == null && player.value.waveActive) {
            toggle()
            return
        }
        val active = ui.value.account ?: return
        if (ui.value.waveLoading) return
        // The route of tab 0 is captured now, so the page is replaced only if that route is
        // unchanged when tracks arrive.
        val tab = saved.get<String>(routeKey(0))
        val generation = ++waveRequest
        _ui.update { it.copy(waveLoading = true) }
        val request = HubConnection.ticket(getApplication())
        waveJob = viewModelScope.launch {
            try {
                val initial = requestWave?.invoke(active) ?: withContext(Dispatchers.IO) {
                    if (seed != null) repository.wave(active, "custom-wave:$seed") else repository.myWave(active)
                }
                // This check follows every suspension: a newer request, a changed account or an
                // outdated hub ticket ends the job without touching state.
                if (!isCurrent(active, generation) || !HubConnection.current(request)) return@launch
                val sessionId = initial.getString("session_id")
                // The player session id is captured once, and each poll requires it unchanged;
                // otherwise require throws and the catch shows the failure message.
                val player = controller?.playlistMetadata?.extras?.getString("player_session_id").orEmpty()
                require(sessionId.isNotBlank()) { "Empty wave session" }
                var first = initial
                // Waits before asking again while the server still prepares the wave
                val sequenceWaits = longArrayOf(1_000, 3_000, 10_000)
                var tracks = MusicTrack.list(initial.getJSONArray("tracks"))
                var serverSession = sessionId
                // Polling stops as soon as tracks arrive or pending is false, waiting 1 s, 3 s and
                // then 10 s, so it gives up after about 14 s plus request time.
                for (attempt in 0..2) {
                    if (tracks.isNotEmpty() || !first.getBoolean("pending")) break
                    delay(sequenceWaits[attempt])
                    if (!isCurrent(active, generation) || !HubConnection.current(request)) return@launch
                    val currentPlayer = controller?.playlistMetadata?.extras?.getString("player_session_id")
                    require(player == currentPlayer) { "Playback session changed" }
                    first = repository.waveNext(active, serverSession, player)
                    if (!isCurrent(active, generation) || !HubConnection.current(request)) return@launch
                    val nextPlayer = controller?.playlistMetadata?.extras?.getString("player_session_id")
                    require(player == nextPlayer) { "Playback session changed" }
                    val nextSession = first.getString("session_id")
                    // The server may fork the session into a new one derived from the current
                    require(nextSession == serverSession ||
                        (first.optString("forked_from") == serverSession &&
                        nextSession.matches(Regex("[a-f0-9]{16}")))) { "Unexpected wave session" }
                    serverSession = nextSession
                    tracks = MusicTrack.list(first.getJSONArray("tracks"))
                }
                // Tracks can still be empty here after three pending polls, which counts as a
                // failed wave.
                if (tracks.isEmpty()) {
                    message(getApplication<Application>().getString(R.string.wave_failed))
                    return@launch
                }
                val waveKey = "wave:$serverSession"
                if (ui.value.tab == 0 && saved.get<String>(routeKey(0)) == tab) {
                    val title = getApplication<Application>().getString(R.string.my_wave)
                    _ui.update { it.copy(page = MusicPage(title, tracks, key = waveKey)) }
                }
                // Joining keeps this job alive until playback setup finishes, so waveLoading stays
                // set meanwhile; play may return null, which skips the wait.
                play(tracks, tag = waveKey)?.join()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled job is not reported as a failed
                // wave.
                throw error
            } catch (_: Exception) {
                // The error is shown only if the same account is still signed in.
                if (ui.value.account == active) {
                    message(getApplication<Application>().getString(R.string.wave_failed))
                }
            } finally {
                // Only the current request clears the flag, so an older job finishing late cannot
                // clear loading for a newer one.
                if (isCurrent(active, generation)) _ui.update { it.copy(waveLoading = false) }
            }
        }
    }

    private fun isCurrent(active: Account, generation: Long) =
        ui.value.account == active && generation == waveRequest
}
