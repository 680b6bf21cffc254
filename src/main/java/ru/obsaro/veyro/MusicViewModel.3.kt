/*
 * Holds the music screen's state in StateFlows and connects it to a media session. Tab, route
 * stack and search query live in SavedStateHandle, so navigation keys and the selected card are
 * rebuilt from it. A MediaController to PlaybackService is built asynchronously and retried with
 * growing delays; results from superseded attempts or another account are dropped. Once connected,
 * player events feed playerState, and a session snapshot is restored at most once per version.
 * Pinned cards are loaded and saved per account off the main thread, and a revision counter stops
 * a slow load from overwriting a newer local change.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each injected argument replaces the real object when non-null. An injected player also turns off
 * session connection entirely.
 */
class MusicViewModel(
    application: Application,
    private val saved: SavedStateHandle,
    injectedPlayer: Player? = null,
    injectedRepository: MusicRepository? = null,
    injectedUpdateChecker: (suspend (String) -> ReleaseUpdate?)? = null,
) : AndroidViewModel(application) {
    private val releaseUpdates = ReleaseUpdates(application, injectedUpdateChecker)
    val updateVersion = releaseUpdates.version
    val updateBusy = releaseUpdates.busy
    val repository = injectedRepository ?: MusicRepository(
        BuildConfig.API_TOKEN,
        "https://hub.example".toHttpUrl(),
    )
    /**
     * The saved tab is clamped, so a stored 7 becomes 3. searchLoaded starts true only when a
     * nonblank query was saved.
     */
    private val _ui = MutableStateFlow(
        MusicUi(
            tab = saved.get<Int>("tab")?.coerceIn(0, 3) ?: 0,
            searchLoaded = !saved.get<String>("query").isNullOrBlank(),
            themeKey = AppThemes.selected(application),
            amoled = application.getSharedPreferences(Accounts.PREFS, Context.MODE_PRIVATE)
                .getBoolean("amoled", false),
        ),
    )
    val ui = _ui.asStateFlow()
    private val _lyricsOpen = MutableStateFlow(false)
    val lyricsOpen = _lyricsOpen.asStateFlow()
    val player: StateFlow<PlayerUi> = MutableStateFlow(PlayerUi())
    /**
     * This is null while connecting or after a disconnect, and only this class assigns it.
     */
    var controller: Player? = injectedPlayer; private set
    // A player handed in from outside is never replaced by a session controller.
    private val injectedPlayer = injectedPlayer != null
    private val prefs = application.getSharedPreferences(Accounts.PREFS, Context.MODE_PRIVATE)
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Every savePins call bumps this value, and loadPins compares it to discard loads started
     * before the change.
     */
    private var pinRevision = 0L
    private val settingsWrites = Mutex()
    private var connectionSerial = 0L
    private var connectionJob: Job? = null
    /**
     * Counts consecutive failed connections. Success, a user retry and a disconnect all reset it
     * to zero.
     */
    private var connectionAttempts = 0
    private var snapshotJob: Job? = null
    /**
     * This is reset to -1 on each new connection, so the next requestSnapshot with any other
     * version runs again.
     */
    private var snapshotVersion = 0L
    val playlistPicker: StateFlow<PlaylistPicker> = MutableStateFlow(PlaylistPicker(emptyList(), null, null, "YM"))
    private var cleared = false
    val auth = NativeAuthCoordinator(viewModelScope, application, prefs, ::PlaybackServiceClient, ::AuthApi)
    /**
     * Any batch of player events refreshes the exposed player state.
     */
    private val listeners = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            playerState(false)
        }
    }

    fun dismissUpdateNotice() {
        releaseUpdates.dismiss()
    }

    fun showLyrics(open: Boolean) {
        _lyricsOpen.value = open
    }

    val searchQuery: String
        get() = saved.get<String>("query") ?: ""

    fun appearance(amoled: Boolean) {
        prefs.edit().putBoolean("amoled", amoled).apply()
        _ui.update { it.copy(amoled = amoled) }
    }

    private fun routeKey(tab: Int = ui.value.tab): String = "route:$tab"

    private fun stackKey(tab: Int = ui.value.tab): String = "stack:$tab"

    /**
     * A missing or unparsable stack yields an empty array instead of throwing.
     */
    private fun routeStack(tab: Int = ui.value.tab): JSONArray =
        runCatching { JSONArray(saved.get<String>(stackKey(tab)) ?: "[]") }.getOrDefault(JSONArray())

    /**
     * The category is appended only on tab 2, for example "2::rock". The search query is left out,
     * so typing does not change this key.
     */
    fun navigationKey(): String {
        val tab = ui.value.tab
        val route = saved.get<String>(routeKey()) ?: ""
        return "$tab:$route:${if (ui.value.tab == 2) ui.value.category else ""}"
    }

    /**
     * Unlike navigationKey, this includes the query on tab 1. With no route and query "abc", the
     * key is "1::abc".
     */
    fun pageKey(): String {
        val tab = ui.value.tab
        val route = saved.get<String>(routeKey()) ?: ""
        val scope = when (ui.value.tab) {
            1 -> searchQuery
            2 -> ui.value.category
            else -> ""
        }
        return "$tab:$route:$scope"
    }

    /**
     * A missing route parses "" and throws, as does a missing id, title or kind; all of these give
     * null. detail and cover fall back to empty strings.
     */
    private fun selectedCard(): MusicCard? = runCatching {
        val json = JSONObject(saved.get<String>(routeKey()) ?: "")
        MusicCard(
            json.getString("id"),
            json.getString("title"),
            json.optString("detail"),
            json.optString("cover"),
            json.getString("kind"),
        )
    }.getOrNull()

    /**
     * Clearing the counter gives a manual retry three fresh attempts.
     */
    fun retryController() {
        connectionAttempts = 0
        connectController()
    }

    private fun connectController() {
        if (injectedPlayer || cleared) return
        connectionJob?.cancel()
        // Each attempt gets a serial so that late results of older attempts are ignored.
        val serial = ++connectionSerial
        val owner = ui.value.account?.owner
        _ui.update { it.copy(connectionStatus = "connecting") }
        // The old controller is detached and its future released first, so events from two
        // controllers never reach playerState.
        controller?.removeListener(listeners)
        controller = null
        future?.let { MediaController.releaseFuture(it) }
        val next = MediaController.Builder(
            getApplication<Application>(),
            SessionToken(
                getApplication<Application>(),
                ComponentName(getApplication<Application>(), PlaybackService::class.java),
            ),
        ).setListener(object : MediaController.Listener {
            override fun onDisconnected(disconnected: MediaController) {
                // Only the current controller's disconnect triggers a reconnect; stale controllers
                // are ignored.
                if (controller === disconnected && !cleared) {
                    controller = null
                    connectionAttempts = 0
                    connectController()
                }
            }
        }).buildAsync()
        future = next
        next.addListener({
            if (cleared || serial != connectionSerial) return@addListener
            // If the account changed while connecting, the result is dropped.
            if (owner != ui.value.account?.owner) return@addListener
            try {
                val connected = next.get()
                controller = connected
                connectionAttempts = 0
                snapshotVersion = -1L
                connected?.addListener(listeners)
                _ui.update { it.copy(connectionStatus = "ready") }
                playerState(true)
            } catch (e: Exception) {
                Diagnostics.record("controller", e)
                // Failures one and two schedule retries after 1000 ms and 2000 ms. The third
                // failure reaches 3, and the status becomes "failed".
                if (++connectionAttempts < 3) {
                    connectionJob = viewModelScope.launch {
                        delay(1_000L * connectionAttempts)
                        // The retry is skipped if another connection started during the delay.
                        if (serial == connectionSerial) connectController()
                    }
                    return@addListener
                }
                _ui.update { it.copy(connectionStatus = "failed") }
            }
        }, getApplication<Application>().mainExecutorCompat())
    }

    private fun requestSnapshot(controller: MediaController, version: Long) {
        // The version is recorded before the account check, so a version requested with no account
        // is not retried.
        if (version == snapshotVersion) return
        snapshotVersion = version
        snapshotJob?.cancel()
        val account = ui.value.account ?: return
        val snapshot = HubSessionManager.get(getApplication()).snapshot()
        snapshotJob = viewModelScope.launch {
            PlaybackServiceClient(controller).restore(account, snapshot)
            // Player state is refreshed only if no newer snapshot was requested while restoring.
            if (snapshotVersion == version) playerState(false)
        }
    }

    /**
     * Each runnable is posted to the main looper, so controller callbacks touch state on the main
     * thread.
     */
    private fun Application.mainExecutorCompat(): Executor =
        Executor { runnable -> Handler(Looper.getMainLooper()).post(runnable) }

    private fun loadPins(owner: Account) {
        val revision = pinRevision
        viewModelScope.launch {
            val pinned = withContext(Dispatchers.IO) {
                // The pin set is read on the IO dispatcher and copied with toSet.
                Diagnostics.recordOperation("startup.pins") { preferences(owner).getStringSet(Accounts.PINNED, emptySet()).orEmpty().toSet() }
            }
            // Skip stale results after an account switch or a newer local change.
            if (_ui.value.account?.owner != owner.owner || pinRevision != revision) return@launch
            _ui.update { it.copy(pinned = pinned) }
        }
    }

    /**
     * The UI updates at once; the mutex serializes disk writes so they run one at a time.
     */
    private fun savePins(owner: Account, pinned: Set<String>) {
        pinRevision += 1
        _ui.update { it.copy(pinned = pinned) }
        viewModelScope.launch {
            settingsWrites.withLock { withContext(Dispatchers.IO) { Diagnostics.recordOperation("settings.pins.save") { preferences(owner).edit().putStringSet(Accounts.PINNED, pinned).apply() } } }
        }
    }

    fun pin(card: MusicCard) {
        val owner = _ui.value.account ?: return
        // Toggles the card: an already pinned id is removed, otherwise it is added. Nothing
        // happens without an account.
        savePins(owner, if (card.id in _ui.value.pinned) _ui.value.pinned - card.id else _ui.value.pinned + card.id)
    }

}
