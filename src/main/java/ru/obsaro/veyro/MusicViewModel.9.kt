/*
 * Holds the music screen's state and drives a Media3 player controller. play() resolves downloaded
 * files on the IO dispatcher and checks offline availability. It then loads a window of the tracks
 * onto the controller from a coroutine. playbackRequest, shuffleRequest and waveRequest work as
 * generation counters: each coroutine captures a value and gives up once a newer request has moved
 * it on. Smart shuffle and the sleep timer go to the session as custom commands tagged with the
 * account owner and the hub session generation. Playback methods do nothing while controller is
 * null.
 */
package ru.obsaro.veyro

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MusicRepository(application)
    private val _ui = MutableStateFlow(MusicUi())
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    private val _player = MutableStateFlow(PlayerUi())
    private val player: StateFlow<PlayerUi> = _player.asStateFlow()
    var controller: Player? = null
        private set
    /**
     * Bumped by every accepted play(). For example, two quick calls capture 1 and 2, and the first
     * coroutine returns after its file lookup because the counter now reads 2.
     */
    private var playbackRequest = 0L
    /**
     * Bumped by shuffle toggles, playShuffled and smart. A play with restoreSmart aborts if this
     * changed while its files were loading.
     */
    private var shuffleRequest = 0L
    /**
     * Bumped whenever a play outside a "wave:" context starts, alongside cancelling waveJob.
     */
    private var waveRequest = 0L
    private var smartJob: Job? = null
    private var waveJob: Job? = null

    /**
     * Returns null, launching nothing, when there is no account or no tracks. Otherwise it returns
     * the loading job so callers can chain work after the queue is set.
     */
    fun play(tracks: List<MusicTrack>, index: Int = 0, position: Long = 0, autoplay: Boolean = true, context: String = "", restoreSmart: Boolean = false, sourceTitle: String = ""): Job? {
        val account = ui.value.account ?: return null
        if (tracks.isEmpty()) return null
        val generation = ++playbackRequest
        val shuffle = shuffleRequest
        // A play outside a wave replaces the wave queue, so the wave job is stopped and its
        // running flag cleared before loading.
        if (!context.startsWith("wave:")) {
            ++waveRequest
            waveJob?.cancel()
            _ui.update { it.copy(waveRunning = false) }
        }
        return viewModelScope.launch {
            val library = withContext(Dispatchers.IO) { files(account) }
            // Drop the request if the account changed or a newer play/shuffle started meanwhile
            if (ui.value.account != account || generation != playbackRequest || restoreSmart && shuffle != shuffleRequest) return@launch
            val media = controller ?: return@launch
            // Unless a smart queue is being restored, queue ids and source contexts are cleared so
            // the tracks load as a fresh queue.
            val source = if (restoreSmart) tracks else tracks.map { it.copy(queueId = null, sourceContext = "") }
            // The window gives the items actually handed to the player and the start index within
            // those items.
            val (items, start) = MusicPolicy.queueWindow(source, index)
            if (!HubConnection.online.value) {
                // Offline, the search looks for any downloaded item from start and may wrap when
                // repeat-all or shuffle is on. Null means nothing can play, so loading stops with
                // a message.
                if (AvailablePlayer.nextAvailable(items.size, start, media.repeatMode == Player.REPEAT_MODE_ALL || media.shuffleModeEnabled) { library.has(items[it]) } == null) {
                    message(getApplication<Application>().getString(R.string.no_playable_downloads))
                    return@launch
                }
                // Only a warning: the start track is missing but a later one can play, so loading
                // continues.
                if (!library.has(items[start])) message(getApplication<Application>().getString(R.string.track_offline))
            }
            // Pausing before setMediaItems lets the new queue load without starting playback.
            if (!autoplay) media.pause()
            if (restoreSmart) media.shuffleModeEnabled = false
            if (tracks.size > 5000) message(getApplication<Application>().getString(R.string.queue_limit))
            // Each item's existing metadata extras are copied into a new Bundle with source_title
            // added.
            media.setMediaItems(items.map { track -> track.item(account.owner, account.base, context).let { item -> item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(Bundle(item.mediaMetadata.extras).apply { putString("source_title", sourceTitle) }).build()).build() } }, start, position)
            if (autoplay) {
                media.prepare()
                media.play()
            }
            playerState()
        }
    }

    fun playShuffled(tracks: List<MusicTrack>) {
        // The shuffle is scheduled only when play() accepted the request. requestId is read
        // afterwards because play() has just incremented it.
        val start = play(tracks, sourceTitle = ui.value.page.title) ?: return
        val requestId = playbackRequest
        val generation = ++shuffleRequest
        viewModelScope.launch { shuffleAfter(start, requestId, generation) }
    }

    fun toggle() {
        controller?.let { media ->
            if (media.playWhenReady) media.pause() else {
                // An idle player must be prepared again, and an ended one rewound to 0, before
                // play() has any effect.
                if (media.playbackState == Player.STATE_IDLE) media.prepare()
                if (media.playbackState == Player.STATE_ENDED) media.seekTo(0)
                media.play()
            }
        }
    }

    fun next() {
        controller?.seekToNextMediaItem()
    }

    fun previous() {
        controller?.seekToPreviousMediaItem()
    }

    fun seek(position: Long) {
        controller?.seekTo(position)
    }

    fun shuffle() {
        controller?.let { media ->
            ++shuffleRequest
            smartJob?.cancel()
            media.shuffleModeEnabled = !media.shuffleModeEnabled
            playerState()
        }
    }

    /**
     * "liked" needs smart_shuffle_v1 and maps to itself. An unshared "playlist:x" needs the hub
     * capability and becomes "hub-playlist:x". Everything else returns null.
     */
    fun smartContext(): String? {
        val collection = ui.value.page.collection
        return when {
            collection == "liked" && "smart_shuffle_v1" in ui.value.smartCapabilities -> collection
            collection.startsWith("playlist:") && !ui.value.page.shared && "smart_shuffle_hub_playlists_v1" in ui.value.smartCapabilities -> "hub-$collection"
            else -> null
        }
    }

    /**
     * Each capability load takes the next revision, and only the latest load for the current owner
     * may write its result.
     */
    private var capabilityRevision = 0L

    private fun loadSmartCapabilities(account: Account, force: Boolean = false) {
        val revision = ++capabilityRevision
        viewModelScope.launch {
            // "loading" is shown only when no capabilities are known yet, so a refresh keeps the
            // current set visible.
            if (ui.value.smartCapabilities.isEmpty()) _ui.update { it.copy(status = "loading") }
            try {
                val capabilities = JSONObject(repository.read(account, "/healthz", force)).getJSONArray("capabilities")
                if (ui.value.account?.owner == account.owner && capabilityRevision == revision) _ui.update { it.copy(smartCapabilities = (0 until capabilities.length()).map(capabilities::getString).toSet(), status = "ready") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ui.value.account?.owner == account.owner && capabilityRevision == revision) _ui.update { it.copy(status = "failed") }
            }
        }
    }

    fun smart() {
        // Only one smart job runs at a time. It is skipped when offline, on an empty page, or
        // without a smart context.
        if (smartJob?.isActive == true) return
        val context = smartContext() ?: return
        val tracks = ui.value.page.tracks
        if (tracks.isEmpty() || ui.value.offline) return
        val current = player.value.track
        // Start the page only when the current track is not already part of it
        val startRequest = if (current == null || tracks.none { it.ref == current.ref }) play(tracks) else null
        // Taken after play(), so smartAfter receives the generation and request id of this very
        // request.
        val generation = ++shuffleRequest
        val requestId = playbackRequest
        smartJob = viewModelScope.launch { smartAfter(startRequest, generation, requestId, context) }
    }

    fun smartReaction(track: MusicTrack, add: Boolean) = smartCommand(if (add) "add" else "hide", ref = track.ref)

    private fun smartCommand(action: String, context: String = "", ref: String = "") {
        val account = ui.value.account ?: return
        // Only sent through a MediaController, and only when the hub session belongs to the
        // current account.
        val media = controller as? MediaController ?: return
        val session = HubSessionManager.get(getApplication()).snapshot()
        if (session.owner != account.owner) return
        media.sendCustomCommand(
            PlaybackCommands.SMART,
            Bundle().apply {
                putString("owner", account.owner)
                putLong("generation", session.generation)
                putString("action", action)
                putString("context", context)
                putString("title", ui.value.page.title)
                putString("ref", ref)
            }
        )
    }

    fun sleepTimer(minutes: Int) {
        val media = controller as? MediaController ?: return
        val account = ui.value.account ?: return
        // The generation is read without comparing the session owner to the account.
        val generation = HubSessionManager.get(getApplication()).snapshot().generation
        media.sendCustomCommand(
            PlaybackCommands.SLEEP,
            Bundle().apply {
                putString("owner", account.owner)
                putLong("generation", generation)
                putInt("minutes", minutes)
            }
        )
    }

    fun repeat() {
        // Cycles 0→1→2→0, which is Media3's OFF, ONE and ALL.
        controller?.let { media -> media.repeatMode = (media.repeatMode + 1) % 3 }
    }
}
