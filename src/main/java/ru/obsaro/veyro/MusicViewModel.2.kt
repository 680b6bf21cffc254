/*
 * Backs the music screens with an Android view model that publishes UI, player, lyrics, update and
 * playlist-picker state as read-only StateFlows. Its initial values come from SavedStateHandle and
 * the "app" SharedPreferences. Construction first attaches a player: an injected one gets the
 * listener straight away, and otherwise the controller is connected. It then starts viewModelScope
 * coroutines that refresh pages, reload current state and resync the account when hub visibility,
 * connection status, content revision or store versions change. A successful sign-in through the
 * auth coordinator loads pins, capabilities, favourites and current state, and separate mutexes
 * serialize settings, creation and favourite writes.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * A non-null sessionPlayer skips connecting a controller, and a null musicRepository makes the
 * class build its own repository from the application.
 */
@UnstableApi
class MusicViewModel(
    app: Application,
    private val saved: SavedStateHandle,
    sessionPlayer: Player? = null,
    musicRepository: MusicRepository? = null,
    private val requestWave: (suspend (Account) -> JSONObject)? = null,
) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val releaseUpdates = ReleaseUpdates(viewModelScope, prefs)
    val updateVersion = releaseUpdates.version
    private val _updateBusy = MutableStateFlow(false); val updateBusy = _updateBusy.asStateFlow()
    val repository = musicRepository ?: MusicRepository(app)
    /**
     * The tab and category come back from saved state, falling back to 0 and the fixed category,
     * while amoled is read from preferences.
     */
    private val _ui = MutableStateFlow(
        MusicUi(
            tab = saved["tab"] ?: 0,
            category = saved["category"] ?: "Мне нравится",
            amoled = prefs.getBoolean("amoled", false),
        )
    )
    val ui = _ui.asStateFlow()
    private val _lyricsOpen = MutableStateFlow(false); val lyricsOpen = _lyricsOpen.asStateFlow()
    private val _player = MutableStateFlow(PlayerUi()); val player = _player.asStateFlow()
    private var controller: Player? = sessionPlayer
    internal val pages = MusicPages()
    private var smartErrorSeen = ""
    /**
     * linkedMapOf keeps keys in insertion order, so pending favourite changes are held in the
     * order they were first recorded.
     */
    private val favoriteIntents = linkedMapOf<String, Pair<MusicTrack, Boolean>>()
    private var downloadOwner = ""
    private val settingsWrites = Mutex()
    private val creationWrites = Mutex()
    private val favoriteWrites = Mutex()
    /**
     * This is fixed at construction, and init checks it to decide between attaching the listener
     * and connecting a controller.
     */
    private val injectedPlayer = sessionPlayer != null
    /**
     * Starting at -1 makes the first playback version differ from it, so the first accepted
     * emission always refreshes Home.
     */
    private var snapshotVersion = -1L
    private var logicalItems: List<Pair<String, MusicTrack>> = emptyList()
    private var logicalManual: Set<String> = emptySet()
    private var displayedIndex: Map<String, Int> = emptyMap()
    private var displayedPairs: List<Pair<String, MusicTrack>> = emptyList()
    private var rawTracks: List<MusicTrack> = emptyList()
    private var rawIds: List<String> = emptyList()
    private var rawManual: Set<String> = emptySet()
    private var rawOrder: List<Int> = emptyList()
    private var localItems: List<Pair<String, MusicTrack>> = emptyList()
    private val _playlistPicker = MutableStateFlow(PlaylistPicker())
    val playlistPicker = _playlistPicker.asStateFlow()
    private val auth = NativeAuthCoordinator(app, viewModelScope) { account ->
        if (ui.value.account != null && ui.value.account?.owner != account.owner) resetAccountUi()
        _ui.update { it.copy(account = account, busy = false) }
        HubConnection.success(HubConnection.ticket(app)); loadPins(account); loadSmartCapabilities(account)
        loadFavorites(account); NativeSync.schedule(app)
        viewModelScope.launch(Dispatchers.IO) { accountSync(app, account) }
        repository.recovered(); loadCurrent()
    }
    private val listeners = object : Player.Listener {
        // Passes whether this batch of events includes a timeline change.
        override fun onEvents(p: Player, e: Player.Events) = playerState(e.contains(Player.EVENT_TIMELINE_CHANGED))
        override fun onPlayerError(error: PlaybackException) {
            playerState()
            // Connection-failed and timeout codes are flagged as network errors for StreamResume,
            // and the playback-failed message appears only when networkFailure returns false.
            if (!StreamResume.networkFailure(error, error.errorCode in setOf(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))) message(getApplication<Application>().getString(R.string.playback_failed))
        }
    }

    init {
        HubConnection.start(app)
        NativeSync.schedule(app)
        // The device id is generated once; later launches find the key and keep it.
        if (!prefs.contains("device_id")) prefs.edit().putString("device_id", UUID.randomUUID().toString()).apply()
        HubSessionManager.get(app).state.value.account?.let { _ui.value = _ui.value.copy(account = it) }
        if (injectedPlayer) {
            controller?.addListener(listeners)
            // An injected player is marked ready and its state read at once, because no controller
            // connection follows.
            _ui.update { it.copy(clientStatus = "ready") }; playerState()
        } else connectController()
        ui.value.account?.let { loadPins(it); loadSmartCapabilities(it); loadFavorites(it) }
        viewModelScope.launch {
            HubConnection.visible.collectLatest {
                if (it) repository.recovered()
            }
        }
        viewModelScope.launch {
            combine(
                HubConnection.visible,
                ui.map { Triple(it.account?.owner.orEmpty(), it.account?.token.orEmpty(), it.account?.syncVersion ?: 0L) }.distinctUntilChanged(),
                StoreInvalidation.versions,
            ) { visible, account, versions -> Triple(visible, account, versions) }.distinctUntilChanged().collectLatest { (visible, key, versions) ->
                val account = ui.value.account ?: return@collectLatest
                // The current account is checked against the emitted key so a stale emission is
                // ignored, for example when the token changed after the key was built.
                if (!visible || account.owner != key.first || account.token != key.second || account.syncVersion != key.third) return@collectLatest
                // Example: with snapshotVersion at -1 and versions.playback at 5, Home refreshes
                // and 5 is stored, so later emissions still carrying 5 skip the refresh.
                if (versions.playback != snapshotVersion) { pages.refresh(Page.Home, getApplication<Application>()); snapshotVersion = versions.playback }
                if (ui.value.tab == 3) pages.refresh(Page.Playlists, getApplication<Application>())
                if (ui.value.tab == 4) pages.refresh(Page.History, getApplication<Application>())
            }
        }
        viewModelScope.launch {
            // The three page loads run as concurrent child coroutines.
            launch { pages.load(Page.Home, app) }
            launch { pages.load(Page.Playlists, app) }
            launch { pages.load(Page.History, app) }
        }
        if (ui.value.account != null) loadCurrent()
        viewModelScope.launch { repository.changes.collectLatest { if (it.connectionChanged) message(getApplication<Application>().getString(R.string.connection_changed)); if (it.terminal) resetAccountUi() } }
        viewModelScope.launch {
            var wasOnline = HubConnection.online.value
            HubConnection.status.collect {
                val online = HubConnection.online.value
                // Reload the current state once the hub is reachable again.
                if (online && !wasOnline && ui.value.account != null) loadCurrent()
                wasOnline = online
            }
        }
        // drop(1) skips the value present at subscription, so only later revisions sync, and only
        // when a configured account exists.
        viewModelScope.launch { HubConnection.contentRevision.drop(1).collect { accountSync(getApplication<Application>(), ui.value.account?.takeIf(Account::configured) ?: return@collect) } }
        viewModelScope.launch {
            combine(
                ui.map {
                    // The unit-separator character keeps adjacent fields distinct, so
                    // distinctUntilChanged sees a new key whenever any one field changes.
                    listOf(it.account?.owner.orEmpty(), it.tab, it.error ?: "", it.currentSourceKind, it.currentSourceId, it.currentSourceName).joinToString("\u001F")
                }.distinctUntilChanged(),
                StoreInvalidation.versions,
            ) { key, versions -> key to versions }.distinctUntilChanged().collect {
                if (ui.value.account == null) return@collect
            }
        }
        // This runs last, after the listeners and collectors are in place.
        verifyAccount()
    }

}
