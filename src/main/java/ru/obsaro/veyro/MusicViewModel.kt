/*
 * Holds the state of a music screen's view model: a UI flow, a player flow that starts empty, and
 * flows for lyrics, updates and the playlist picker. Each flow is exposed read-only over a private
 * mutable one. Counters, jobs and mutexes govern the asynchronous work, and the player, repository,
 * wave request and update checker can be supplied when the object is built.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaRouter2
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A non-null sessionPlayer skips connecting a controller, and a null musicRepository makes the
 * class build its own repository from the application. Each injected argument replaces the real
 * object when non-null. An injected player also turns off session connection entirely.
 */
@UnstableApi
class MusicViewModel @JvmOverloads constructor(
    app: Application,
    private val saved: SavedStateHandle,
    sessionPlayer: Player? = null,
    musicRepository: MusicRepository? = null,
    private val requestWave: (suspend (Account) -> JSONObject)? = null,
    injectedUpdateChecker: (suspend (String) -> ReleaseUpdate?)? = null,
) : AndroidViewModel(app) {
    /**
     * Each capability load takes the next revision, and only the latest load for the current owner
     * may write its result.
     */
    private var capabilityRevision = 0L
    private var cleared = false
    /**
     * Counts consecutive failed connections. Success, a user retry and a disconnect all reset it
     * to zero.
     */
    internal var connectionAttempts = 0
    private var connectionJob: Job? = null
    internal var connectionSerial = 0L
    /**
     * Reference to the logical list that displayedPairs was built from; compared by identity to
     * decide whether a rebuild is needed.
     */
    private var displayedSource: Any? = null
    private var downloadVersion: StoreInvalidation.Version? = null
    /**
     * Incremented whenever loaded favorites are applied, and by every like() call. A load compares
     * the value read before loading with the value afterwards to detect a competing update.
     */
    private var favoriteRevision = 0L
    private var frequentJob: Job? = null
    private var future: ListenableFuture<MediaController>? = null
    private var localSource: Any? = null
    /**
     * Goes up by one on every load or restore. Finished work compares its captured value with this
     * one to tell whether it is still the latest.
     */
    private var pageRequest = 0L
    private var pickerJob: Job? = null
    /**
     * Bumped each time the picker opens or closes; a picker result is applied only if the revision
     * it captured still matches.
     */
    private var pickerRevision = 0L
    /**
     * Every savePins call bumps this value, and loadPins compares it to discard loads started
     * before the change.
     */
    private var pinRevision = 0L
    /**
     * Bumped by every accepted play(). For example, two quick calls capture 1 and 2, and the first
     * coroutine returns after its file lookup because the counter now reads 2.
     */
    internal var playbackRequest = 0L
    private var rawShuffle = false
    private var recentJob: Job? = null
    private var requestJob: Job? = null
    /**
     * Bumped by shuffle toggles, playShuffled and smart. A play with restoreSmart aborts if this
     * changed while its files were loading.
     */
    internal var shuffleRequest = 0L
    private var smartJob: Job? = null
    private var snapshotJob: Job? = null
    private var waveJob: Job? = null
    /**
     * Bumped whenever a play outside a "wave:" context starts, alongside cancelling waveJob.
     */
    private var waveRequest = 0L

    private val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val releaseUpdates = ReleaseUpdates(app, injectedUpdateChecker)
    val updateVersion = releaseUpdates.version
    private val _updateBusy = MutableStateFlow(false); val updateBusy = _updateBusy.asStateFlow()
    val repository = musicRepository ?: MusicRepository(app)
    /**
     * The tab and category come back from saved state, falling back to 0 and the fixed category,
     * while amoled is read from preferences.
     */
    internal val _ui = MutableStateFlow(
        MusicUi(
            tab = saved["tab"] ?: 0,
            category = saved["category"] ?: "Мне нравится",
            amoled = prefs.getBoolean("amoled", false),
        )
    )
    val ui = _ui.asStateFlow()
    private val _lyricsOpen = MutableStateFlow(false); val lyricsOpen = _lyricsOpen.asStateFlow()
    private val _player = MutableStateFlow(PlayerUi()); val player = _player.asStateFlow()
    /**
     * This is null while connecting or after a disconnect, and only this class assigns it.
     */
    var controller: Player? = sessionPlayer; private set
    /**
     * Cached pages, keyed by pageKey(). A 403 or 404 removes the entry for that key.
     */
    internal val pages = LinkedHashMap<String, MusicPage>()
    /**
     * Last smart_error already shown, so the same error is reported once until it clears.
     */
    private var smartErrorSeen = ""
    /**
     * Pending like or unlike choices, keyed by event id. They are replayed onto every freshly
     * loaded liked page. The Boolean is true when the track was liked before the tap, meaning the
     * request unstars it.
     */
    private val favoriteIntents = LinkedHashMap<String, Pair<MusicTrack, Boolean>>()
    private var downloadOwner: String? = null
    /**
     * Settings, creation and favorite writes each get their own mutex, so holding one lock never
     * blocks the other two kinds of write.
     */
    private val settingsWrites = Mutex()
    private val creationWrites = Mutex()
    private val favoriteWrites = Mutex()
    /**
     * This is fixed at construction, and init checks it to decide between attaching the listener
     * and connecting a controller.
     */
    internal val injectedPlayer = sessionPlayer != null
    /**
     * This is reset to -1 on each new connection, so the next requestSnapshot with any other
     * version runs again.
     */
    internal var snapshotVersion = -1L
    internal var logicalItems: List<Pair<String, MusicTrack>> = emptyList()
    internal var logicalManual: Set<String> = emptySet()
    private var displayedIndex: Map<String, Int> = emptyMap()
    /**
     * Entry id and track pairs in display order; displayedIndex maps each id to its position in
     * this list, and with duplicate ids the last position wins.
     */
    private var displayedPairs: List<Pair<String, MusicTrack>> = emptyList()
    /**
     * The raw caches hold player items in player index order; rawOrder holds player indices in
     * play order and is used to index into rawTracks and rawIds.
     */
    private var rawTracks: List<MusicTrack> = emptyList()
    private var rawIds: List<String> = emptyList()
    private var rawManual: Set<String> = emptySet()
    private var rawOrder: List<Int> = emptyList()
    private var localItems: List<Pair<String, MusicTrack>> = emptyList()
    private val _playlistPicker = MutableStateFlow(PlaylistPicker())
    val playlistPicker = _playlistPicker.asStateFlow()
    internal val auth = NativeAuthCoordinator(app, viewModelScope) { account ->
        if (ui.value.account != null && ui.value.account?.owner != account.owner) resetAccountUi()
        _ui.update { it.copy(account = account) }
        HubConnection.success(HubConnection.ticket(app)); loadPins(account); loadSmartCapabilities(account)
        loadFavorites(account); NativeSync.schedule(app)
        viewModelScope.launch(Dispatchers.IO) { MusicViewModelSyncCollector(this@MusicViewModel).emit(0L) }
        // Downloads left queued while signed out go on under the new session.
        viewModelScope.launch(Dispatchers.IO) { resumeQueuedDownloads(app, account) }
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

    /*
     * Construction first attaches a player: an injected one gets the listener straight away, and
     * otherwise the controller is connected. It then starts viewModelScope coroutines that reload
     * current state and resync the account when hub visibility, connection status or content
     * revision change. A successful sign-in through the auth coordinator loads pins, capabilities,
     * favourites and current state, and separate mutexes serialize settings, creation and
     * favourite writes.
     */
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
            _ui.update { it.copy(serviceState = "ready") }; playerState()
        } else connectController()
        ui.value.account?.let { loadPins(it); loadSmartCapabilities(it); loadFavorites(it) }
        viewModelScope.launch {
            HubConnection.visible.collectLatest {
                if (it) repository.recovered()
            }
        }
        if (ui.value.account != null) loadCurrent()
        // Mirrors the offline and login-required flags, and reloads once the hub is reachable again.
        viewModelScope.launch {
            HubConnection.status.collect(MusicViewModelOnlineCollector(this@MusicViewModel, Ref.BooleanRef().apply { element = HubConnection.online.value }))
        }
        // drop(1) skips the value present at subscription, so only later revisions sync, and only
        // when an account exists.
        viewModelScope.launch { HubConnection.contentRevision.drop(1).collect(MusicViewModelSyncCollector(this@MusicViewModel)) }
        viewModelScope.launch {
            combine(
                ui.map {
                    // The unit-separator character keeps adjacent fields distinct, so
                    // distinctUntilChanged sees a new key whenever any one field changes.
                    listOf(it.account?.owner.orEmpty(), it.tab, it.message).joinToString("\u001F")
                }.distinctUntilChanged(),
                StoreInvalidation.versions,
            ) { key, versions -> key to versions }.distinctUntilChanged().collect {
                if (ui.value.account == null) return@collect
                // Download states, progress, errors and the storage used follow the store.
                refreshDownloads()
            }
        }
        // This runs last, after the listeners and collectors are in place.
        verifyAccount()
    }

    /*
     * Holds the music screen's state in StateFlows and connects it to a media session. Tab, route
     * stack and search query live in SavedStateHandle, so navigation keys and the selected card are
     * rebuilt from it. A MediaController to PlaybackService is built asynchronously and retried with
     * growing delays; results from superseded attempts or another account are dropped. Once connected,
     * player events feed playerState, and a session snapshot is restored at most once per version.
     * Pinned cards are loaded and saved per account off the main thread, and a revision counter stops
     * a slow load from overwriting a newer local change.
     */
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

    internal fun connectController() {
        if (injectedPlayer || cleared) return
        connectionJob?.cancel()
        // Each attempt gets a serial so that late results of older attempts are ignored.
        val serial = ++connectionSerial
        val owner = ui.value.account?.owner
        _ui.update { it.copy(serviceState = "connecting") }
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
                _ui.update { it.copy(serviceState = "ready") }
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
                _ui.update { it.copy(serviceState = "failed") }
            }
        }, mainExecutorCompat(getApplication<Application>()))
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
            MusicViewModelRequestSnapshot(controller, version, this@MusicViewModel, account, snapshot).run()
            // Player state is refreshed only if no newer snapshot was requested while restoring.
            if (snapshotVersion == version) playerState(false)
        }
    }

    /**
     * Each runnable is posted to the main looper, so controller callbacks touch state on the main
     * thread.
     */
    internal fun mainExecutorCompat(app: Application): Executor =
        Executor { runnable -> Handler(Looper.getMainLooper()).post(runnable) }

    internal fun loadPins(account: Account) {
        val revision = pinRevision
        viewModelScope.launch {
            val pinned = withContext(Dispatchers.IO) {
                // The pin set is read from the store on the IO dispatcher.
                loadStoredPins(account)
            }
            // Skip stale results after an account switch or a newer local change.
            if (_ui.value.account?.owner != account.owner || pinRevision != revision) return@launch
            _ui.update { it.copy(pinned = pinned) }
        }
    }

    /**
     * The UI updates at once; the mutex serializes disk writes so they run one at a time.
     */
    private fun savePins(account: Account, pinned: Set<String>) {
        pinRevision += 1
        _ui.update { it.copy(pinned = pinned) }
        viewModelScope.launch {
            settingsWrites.withLock { withContext(Dispatchers.IO) { MusicViewModelSavePins(this@MusicViewModel, account, pinned).run() } }
        }
    }

    fun pin(card: MusicCard) {
        val account = _ui.value.account ?: return
        // Toggles the card: an already pinned id is removed, otherwise it is added. Nothing
        // happens without an account.
        savePins(account, if (card.id in _ui.value.pinned) _ui.value.pinned - card.id else _ui.value.pinned + card.id)
    }

    /*
     * Holds the music screen's UI state and runs two background jobs in viewModelScope: account
     * verification and sharing a diagnostic report. verifyAccount leases a session on the IO
     * dispatcher and checks that it is still current and matches the known owner. It then publishes
     * the account, loads and saves favorites when nothing has changed in the meantime, and ends by
     * starting resume, sync scheduling and loadCurrent. favoriteRevision and the favoriteWrites mutex
     * together keep a slow favorites load from overwriting newer favorites.
     */
    fun verifyAccount() {
        // Captured before launch, so the failure report and the currency check in the catch block
        // refer to this attempt's ticket.
        val ticket = HubConnection.ticket(getApplication<Application>())
        viewModelScope.launch {
            HubConnection.started()
            try {
                val snapshot = withContext(Dispatchers.IO) { leaseSession(this@MusicViewModel, ticket) }
                // A snapshot that is no longer current ends quietly without touching state, though
                // finally still calls finished.
                if (!snapshot.manager.current(snapshot)) return@launch
                val account = Account(snapshot.base, snapshot.owner, snapshot.userId, snapshot.name)
                val currentOwner = _ui.value.account?.owner
                // If owner A is already shown and the snapshot belongs to owner B, this throws,
                // and the generic catch below reports the failure.
                if (currentOwner != null && currentOwner != account.owner) {
                    throw Api.LoginRequired()
                }
                HubConnection.success(HubConnection.ticket(getApplication<Application>(), snapshot))
                _ui.update { it.copy(account = account, loginRequired = false) }
                val revision = favoriteRevision
                val generation = StoreInvalidation.version(account.owner).favorites
                // A fresh ticket is taken after success so the later currency check compares
                // against the post-success connection.
                val current = HubConnection.ticket(getApplication<Application>())
                val favorites = withContext(Dispatchers.IO) { verifyStars(account, current, this@MusicViewModel) }
                // Apply the loaded favorites only if nothing changed for this account while they were loading.
                if (favorites != null && _ui.value.account == account && favoriteRevision == revision && generation == StoreInvalidation.version(account.owner).favorites && HubConnection.current(current)) {
                    // Bumping the revision makes any other in-flight load that read the old value
                    // discard its result.
                    favoriteRevision++
                    _ui.update { it.copy(liked = favorites) }
                    // Saves run one at a time so concurrent writes of favorites cannot interleave.
                    favoriteWrites.withLock {
                        withContext(Dispatchers.IO) { saveFavorites(this@MusicViewModel, account, favorites) }
                    }
                }
                initializeResume(account)
                NativeSync.schedule(getApplication<Application>())
                loadCurrent()
            } catch (exception: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being reported as a
                // failure.
                throw exception
            } catch (exception: Exception) {
                HubConnection.failed(ticket, exception)
                // On failure, current data is still refreshed if this attempt is still current and
                // an account is already known.
                if (HubConnection.current(ticket) && _ui.value.account != null) loadCurrent()
            } finally {
                // Runs on every exit, including the early return and cancellation.
                HubConnection.finished()
            }
        }
    }
    fun message(text: String) { _ui.update { it.copy(message = text) } }
    fun dismissMessage() { _ui.update { it.copy(message = "") } }
    /**
     * The report is built from a snapshot taken on the calling thread, and the owner is kept to
     * detect an account switch.
     */
    fun diagnosticReport() {
        val context = getApplication<Application>()
        val owner = ui.value.account?.owner
        val report = Diagnostics.report(ui.value.serviceState, player.value)
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { writeDiagnosticFile(context, report) }
                // The account changed while the report was being written.
                if (ui.value.account?.owner != owner) return@launch
                // The authority must match a FileProvider declared for this package.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                // The read grant lets the chosen app open the file, and NEW_TASK is required when
                // starting an activity from the application context.
                val intent = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (_: Exception) {
                // Any failure, including a missing provider or no matching app, shows a single
                // generic message.
                message(context.getString(R.string.diagnostics_failed))
            }
        }
    }

    /*
     * A view model for music browsing: it loads pages for the current account and keeps a cache of
     * them by tab key. Each load cancels the previous job and takes a new request number. A result
     * is applied only if the account and the request number still match, so stale responses are
     * dropped.
     * restorePage shows a cached page again without going to the network.
     */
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
            _ui.update { it.copy(loading = true, message = "", failed = false) }
            try {
                var page = block(a)
                if (page.collection == "liked") {
                    // Pending favorite changes are applied on top of the liked page.
                    favoriteIntents.values.forEach { (track, liked) ->
                        page = page.copy(tracks = LikedSongs.change(page.tracks, track, liked))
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
                    ui.value.category == "Плейлисты" && page.problems.isEmpty() &&
                    pinRevision == pinRevisionAtLoad
                ) {
                    val existing = ui.value.pinned.intersect(page.cards.map { it.id }.toSet())
                    if (existing != ui.value.pinned) savePins(a, existing)
                }
                pages[tabKey] = page
                _ui.update { state -> state.copy(
                    page = page,
                    loading = false,
                    liked = if (page.collection == "liked")
                        favoriteIntentState(
                            page.tracks.flatMap { FavoriteIdentity.keys(it) }.toSet()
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
                            loginRequired = true,
                        )
                    }
                }
            } catch (e: Api.HttpFailure) {
                if (_ui.value.account == a && request == pageRequest) {
                    // A 403 or 404 clears both the cached and the shown page, so stale content is
                    // not shown for a resource that is denied or missing.
                    if (e.status in setOf(403, 404)) {
                        pages.remove(tabKey)
                        _ui.update { it.copy(page = MusicPage("")) }
                    }
                    _ui.update {
                        it.copy(
                            loading = false,
                            message = getApplication<Application>().getString(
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
                page = pages[pageKey()] ?: MusicPage(""),
                loading = false,
                message = "",
                detail = selectedCard(),
                failed = false,
            )
        }
    }

    /*
     * Holds the music screen's state in one StateFlow and drives it from tab changes, home loads and
     * background refreshes of listening history and frequent tracks. Each refresh runs in
     * viewModelScope and captures the account shown at launch, so it changes state only while that
     * account is still shown. visible() resumes playback through a media controller and reloads the
     * current view.
     */
    fun selectTab(tab: Int) {
        // Out-of-range tab indexes are ignored without touching state.
        if (tab !in 0..3) {
            return
        }
        if (tab != 0) {
            // Only tab 0 keeps a frequent-tracks refresh running.
            frequentJob?.cancel()
        }
        // Keeping the tab in SavedStateHandle lets it survive process recreation.
        saved["tab"] = tab
        _ui.update { it.copy(tab = tab) }
        restorePage()
        loadCurrent()
    }

    fun loadHome(force: Boolean = false) {
        refreshHistory(force)
        refreshFrequent(force)
        load { current -> repository.home(current, force) }
    }

    /**
     * An active job is left alone unless manual is true, in which case it is cancelled and
     * replaced; loadHome passes its force flag here.
     */
    internal fun refreshFrequent(manual: Boolean = false) {
        val current = _ui.value.account ?: return
        val job = frequentJob
        if (job?.isActive == true) {
            if (!manual) {
                return
            }
            job.cancel()
        }
        frequentJob = viewModelScope.launch {
            _ui.update { it.copy(frequentLoading = true) }
            try {
                val page = repository.frequent(current, manual)
                // Results for an account that is no longer shown are dropped.
                if (_ui.value.account == current) {
                    _ui.update { it.copy(frequent = page.tracks, frequentFailed = page.problems.isNotEmpty()) }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic Exception branch below cannot swallow
                // it.
                throw error
            } catch (error: Exception) {
                if (_ui.value.account == current) {
                    _ui.update { it.copy(frequentFailed = true) }
                }
            } finally {
                // The syncing flag is cleared in finally, so it also resets after errors or
                // cancellation, but only for the same account.
                if (_ui.value.account == current) {
                    _ui.update { it.copy(frequentLoading = false) }
                }
            }
        }
    }

    /**
     * Unlike refreshFrequent, this defaults to forcing, so callers without arguments always
     * restart a running load.
     */
    fun refreshHistory(force: Boolean = true) {
        val current = _ui.value.account ?: return
        val job = recentJob
        if (job?.isActive == true) {
            if (!force) return
            job.cancel()
        }
        recentJob = viewModelScope.launch {
            _ui.update { it.copy(recentLoading = true) }
            try {
                val page = repository.recent(current, force)
                if (_ui.value.account == current) {
                    // A successful page clears any earlier partial flag.
                    _ui.update { it.copy(recent = page, recentFailed = false) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (_ui.value.account == current) {
                    _ui.update { it.copy(recentFailed = true) }
                }
                Diagnostics.record("history", error)
            } finally {
                if (_ui.value.account == current) _ui.update { it.copy(recentLoading = false) }
            }
        }
    }

    fun showFrequent() {
        selectTab(2)
        // Switches to tab 2 first, then calls library with this title.
        library("Часто слушаю")
    }


    fun visible() {
        releaseUpdates.checkInBackground()
        val media = controller
        val current = _ui.value.account
        // The resume command carries the account owner and is sent only through a MediaController.
        if (media != null && current != null && media is MediaController) {
            media.sendCustomCommand(
                PlaybackCommands.RESUME,
                Bundle().apply { putString("owner", current.owner) },
            )
        }
        // Reconnects only when no player exists and a connection attempt is not already under way.
        if (!injectedPlayer && controller == null && _ui.value.serviceState != "connecting") retryController()
        // Without an account, nothing is reconciled or reloaded.
        val resumed = _ui.value.account ?: return
        StoreInvalidation.reconcile(resumed.owner)
        loadCurrent()
    }

    /*
     * Keeps the music screen's state in a StateFlow and keeps navigation in a SavedStateHandle. Each
     * tab has a current route and a back stack. The route is a JSON-encoded card, or an empty string
     * for the tab's root, and the back stack is a JSON array of earlier routes. open pushes onto the
     * stack, backToTab pops from it, and search and library clear it. Each action updates the saved
     * state, calls restorePage and then load, whose block gets the account and fetches from the
     * repository.
     */
    fun search(query: String) {
        saved["query"] = query
        // Clears the route and stack of tab 1, which loadCurrent treats as search, so new results
        // replace any opened card.
        saved[routeKey(1)] = ""
        saved[stackKey(1)] = JSONArray().toString()
        restorePage()
        // A blank query clears the page right away and sends no request.
        if (query.isBlank()) _ui.update { it.copy(page = MusicPage(title = ""), loading = false) }
        // Short pause before querying so rapid typing doesn't fire a request per keystroke
        else load { account -> delay(350); repository.search(account, query) }
    }

    fun library(category: String) {
        saved["category"] = category
        saved[routeKey(2)] = ""
        // Does the same reset for tab 2 and stores the category in ui, where loadCurrent's tab 2
        // branch reads it.
        saved[stackKey(2)] = JSONArray().toString(); _ui.update { it.copy(category = category) }; restorePage(); load { account -> repository.library(account, category) }
    }

    fun open(card: MusicCard) {
        // Push the current route onto the back stack before replacing it with the opened card
        val stack = routeStack()
        // An empty route is pushed as "", so popping it later returns to the tab root.
        stack.put(saved.get<String>(routeKey()) ?: "")
        saved[stackKey()] = stack.toString()
        saved[routeKey()] = JSONObject()
            .put("id", card.id)
            .put("title", card.title)
            .put("detail", card.detail)
            .put("cover", card.cover)
            .put("kind", card.kind)
            .toString()
        restorePage(); load { account -> repository.open(account, card) }
    }

    fun receiveMusicLink(raw: String) {
        // Links that don't parse return early and change nothing.
        val mediaId = MusicLinks.query(raw) ?: return
        saved["pendingMusicLink"] = mediaId
        // Incrementing the counter gives observers a new value even when the same link arrives
        // twice.
        _ui.update { it.copy(linkRequest = it.linkRequest + 1) }
        loadCurrent()
    }

    internal fun loadCurrent(force: Boolean = false) {
        val link = saved.get<String>("pendingMusicLink")
        // The link is only used once an account exists and login isn't required; until then it
        // stays saved for a later call.
        if (link != null && ui.value.account != null && !ui.value.loginRequired) {
            saved.remove<String>("pendingMusicLink")
            saved["tab"] = 0
            _ui.update { it.copy(tab = 0) }
            open(MusicCard(link, getApplication<Application>().getString(R.string.link_track), "", "", "track-link"))
            return
        }
        // An opened card takes priority over the tab's root content, and force is passed on so
        // refresh reloads it too.
        val route = selectedCard()
        _ui.update { it.copy(detail = route) }
        if (route != null) {
            load { account -> repository.open(account, route, force) }
            return
        }
        when (ui.value.tab) {
            0 -> loadHome(force)
            // If the query is blank, tab 1 loads nothing.
            1 -> searchQuery.takeIf(String::isNotBlank)?.let { q -> load { account -> delay(350); repository.search(account, q, force) } }
            2 -> load(force) { account -> repository.library(account, ui.value.category, force) }
        }
    }

    fun backToTab() {
        // Pop the last route off the back stack and make it current again
        val stack = routeStack().apply {
            // The route is read before it is removed. For example, a stack of ["", cardA] makes
            // cardA current and leaves [""]; an empty stack gives "", the tab root.
            saved[routeKey()] = if (length() > 0) optString(length() - 1) else ""
            if (length() > 0) remove(length() - 1)
        }
        saved[stackKey()] = stack.toString()
        restorePage()
        loadCurrent()
    }

    fun refresh() {
        // Every refresh reloads with force set to true.
        HubConnection.retry()
        repository.refreshArtwork()
        ui.value.account?.let { loadSmartCapabilities(it, true) }
        loadCurrent(true)
    }

    /*
     * Turns the state of a media Player into one PlayerUi value that is published through a StateFlow.
     * playerState reads the controller, refreshes cached copies of the player's items and play order
     * only when the item count, the shuffle flag or the forced-refresh argument says they are stale,
     * and builds a base snapshot from them. When a logical list of entries exists, from
     * AvailablePlayer.source or logicalItems, it then lays that list out in display order, marks
     * entries the player does not hold, and overrides the current item, position and manual set. The
     * caches are shared between calls, so each call depends on what the previous call stored.
     */
    internal fun playerState(refreshQueue: Boolean = false) {
        val c = controller ?: return
        val item = c.currentMediaItem
        val owner = item?.mediaMetadata?.extras?.getString("owner")
        val active = ui.value.account?.owner
        // An item tagged with another account's owner blanks the whole UI instead of showing that
        // account's queue.
        if (!owner.isNullOrBlank() && owner != active) {
            _player.value = PlayerUi()
            return
        }
        if (c is MediaController)
            requestSnapshot(c, c.playlistMetadata.extras?.getLong("queue_revision", 0) ?: 0)
        val error = c.playlistMetadata.extras?.getString("smart_error").orEmpty()
        if (error.isBlank()) smartErrorSeen = ""
        else if (error != smartErrorSeen) {
            smartErrorSeen = error
            message(error)
        }
        val old = _player.value
        // The caches are rebuilt only when forced or when the item count changes; a change that
        // keeps the same count needs refreshQueue = true.
        val raw = refreshQueue || c.mediaItemCount != rawTracks.size
        val order = raw || c.shuffleModeEnabled != rawShuffle
        if (raw) {
            val items = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }
            rawTracks = items.map { MusicTrack.from(it)!! }
            rawIds = items.map(AvailablePlayer.Companion::entry)
            rawManual = items.filter { it.mediaMetadata.extras?.getBoolean("queue_manual") == true }
                .map(AvailablePlayer.Companion::entry).toSet()
        }
        if (order) {
            rawOrder = AvailablePlayer.order(c)
            rawShuffle = c.shuffleModeEnabled
        }
        // With order [2, 0, 1], the tracks are listed as player items 2, 0, 1.
        val tracks = if (order) rawOrder.map(rawTracks::get)
        else if (logicalItems.isEmpty() && c !is AvailablePlayer) old.queue
        else rawTracks
        val ids = if (order) rawOrder.map(rawIds::get) else rawIds
        val currentTrack = item?.let { MusicTrack.from(it) }
        val physical = c.currentMediaItemIndex
        // Play-order position of the current item. With rawOrder [2, 0, 1] and physical index 0
        // this gives 1, and an index that is not found gives -1, which becomes 0.
        val currentPosition = rawOrder.indexOf(physical).coerceAtLeast(0)
        // waiting is true only while play is requested and playback is stuck on an error or has
        // ended with the waiting flag set.
        val waiting = if (c.playWhenReady)
            c.playerError != null || (c.playbackState == Player.STATE_ENDED &&
                c.playlistMetadata.extras?.getBoolean("waiting") == true)
        else false
        // Indices outside the player's range, including the negative value returned when there is
        // no next item, leave next null.
        val nextIndex = c.nextMediaItemIndex.takeIf { it in 0 until c.mediaItemCount }
        val base = PlayerUi(
            track = currentTrack,
            queue = tracks,
            index = currentPosition,
            playing = c.playWhenReady,
            position = c.currentPosition.coerceAtLeast(0),
            duration = c.duration.coerceAtLeast(0),
            loading = c.playbackState == Player.STATE_BUFFERING,
            shuffle = c.shuffleModeEnabled,
            repeat = c.repeatMode,
            context = item?.mediaMetadata?.extras?.getString("context").orEmpty(),
            queueIndices = rawOrder,
            entryIds = ids,
            manual = rawManual,
            waiting = waiting,
            nextTrack = nextIndex?.let { MusicTrack.from(c.getMediaItemAt(it)) },
            smartLoading = c.playlistMetadata.extras?.getBoolean("smart_loading") == true,
            sourceTitle = item?.mediaMetadata?.extras?.getString("source_title").orEmpty(),
        )
        val extras = c.playlistMetadata.extras
        val sleep = extras?.getLong("sleep_until") ?: 0
        val local = c is AvailablePlayer
        val source = if (local) c.source else logicalItems
        val pairs = if (local) {
            // The local pair list is rebuilt only when the source list is a different object.
            if (localSource !== c.source) {
                localSource = c.source
                localItems = c.source.map { AvailablePlayer.entry(it) to MusicTrack.from(it)!! }
            }
            localItems
        } else logicalItems
        // Without logical entries the base snapshot from the player is final.
        if (pairs.isEmpty()) {
            _player.value = base.copy(sleepUntil = sleep)
            return
        }
        val changed = raw || order || displayedSource !== source
        if (changed) {
            val physicalIds = (0 until c.mediaItemCount).map { AvailablePlayer.entry(c.getMediaItemAt(it)) }.toSet()
            val byId = pairs.toMap()
            // Shuffled: follow the player's play order, then append entries the player does not hold.
            displayedPairs = if (c.shuffleModeEnabled) {
                // Example: rawOrder [1, 0] over player entries a and b, with pairs a, b, c, gives
                // b, a and then c appended.
                val shuffled = rawOrder.map { AvailablePlayer.entry(c.getMediaItemAt(it)) }
                    .mapNotNull { id -> byId[id]?.let { id to it } }
                shuffled + pairs.filter { it.first !in physicalIds }
            } else pairs
            displayedSource = source
            displayedIndex = displayedPairs.mapIndexed { index, item -> item.first to index }.toMap()
        }
        val queue = displayedPairs
        // Only read when changed is true, so the empty set is never used.
        val present = if (changed) (0 until c.mediaItemCount).map { AvailablePlayer.entry(c.getMediaItemAt(it)) }.toSet()
            else emptySet()
        // A current item with a blank entry id falls back to the logical index, which defaults to
        // 0.
        val currentLogical = AvailablePlayer.entry(c.currentMediaItem).ifBlank {
            pairs.getOrNull(
                if (c is AvailablePlayer) c.logicalIndex
                else extras?.getInt("logical_index") ?: 0
            )?.first.orEmpty()
        }
        // An id missing from the displayed queue selects position 0.
        val currentIndex = displayedIndex[currentLogical] ?: 0
        // Queue, entry ids and unavailable entries are reused from the previous snapshot unless
        // the displayed layout was rebuilt.
        _player.value = base.copy(
            track = queue.getOrNull(currentIndex)?.second,
            queue = if (changed) queue.map { it.second } else old.queue,
            index = currentIndex,
            entryIds = if (changed) queue.map { it.first } else old.entryIds,
            manual = if (local) c.source.filter {
                it.mediaMetadata.extras?.getBoolean("queue_manual") == true
            }.map(AvailablePlayer.Companion::entry).toSet() else logicalManual,
            position = if (local) c.logicalPosition
            else if (c.mediaItemCount == 0) extras?.getLong("logical_position") ?: 0 else base.position,
            unavailableEntries = if (changed) queue.filter { it.first !in present }.map { it.first }.toSet()
                else old.unavailableEntries,
            sleepUntil = sleep,
        )
    }

    /*
     * Holds the music screen's state and drives a Media3 player controller. play() resolves downloaded
     * files on the IO dispatcher and checks offline availability. It then loads a window of the tracks
     * onto the controller from a coroutine. playbackRequest, shuffleRequest and waveRequest work as
     * generation counters: each coroutine captures a value and gives up once a newer request has moved
     * it on. Smart shuffle and the sleep timer go to the session as custom commands tagged with the
     * account owner and the hub session generation. Playback methods do nothing while controller is
     * null.
     */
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
            _ui.update { it.copy(waveLoading = false) }
        }
        return viewModelScope.launch {
            val library = withContext(Dispatchers.IO) { playReadyIndex(account) }
            // Drop the request if the account changed or a newer play/shuffle started meanwhile
            if (ui.value.account != account || generation != playbackRequest || restoreSmart && shuffle != shuffleRequest) return@launch
            val media = controller ?: return@launch
            // Unless a smart queue is being restored, queue entry ids and smart data are cleared so
            // the tracks load as a fresh queue.
            val source = if (restoreSmart) tracks else tracks.map { it.copy(entryId = "", smart = null) }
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
        viewModelScope.launch { playShuffled(start, requestId, generation) }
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

    internal fun loadSmartCapabilities(account: Account, force: Boolean = false) {
        val revision = ++capabilityRevision
        viewModelScope.launch {
            // "loading" is shown only when no capabilities are known yet, so a refresh keeps the
            // current set visible.
            if (ui.value.smartCapabilities.isEmpty()) _ui.update { it.copy(capabilityState = "loading") }
            try {
                val capabilities = JSONObject(repository.read(account, "/healthz", force)).getJSONArray("capabilities")
                if (ui.value.account?.owner == account.owner && capabilityRevision == revision) _ui.update { it.copy(smartCapabilities = (0 until capabilities.length()).map(capabilities::getString).toSet(), capabilityState = "ready") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ui.value.account?.owner == account.owner && capabilityRevision == revision) _ui.update { it.copy(capabilityState = "failed") }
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
        // Taken after play(), so smartStart receives the generation and request id of this very
        // request.
        val generation = ++shuffleRequest
        val requestId = playbackRequest
        smartJob = viewModelScope.launch { smartStart(startRequest, this@MusicViewModel, generation, requestId, context) }
    }

    fun smartReaction(track: MusicTrack, add: Boolean) = smartCommand(if (add) "add" else "hide", ref = track.ref)

    internal fun smartCommand(action: String, context: String = "", ref: String = "") {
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

    /*
     * Holds the music screen's UI state and turns queue actions into edit requests that are sent
     * to the playback session; it also reads and changes playlist access and runs the playlist picker.
     * Queue actions first turn list positions into entry ids from the player state. They then go
     * through queueEdit, which needs an account and a controller, ends any wave that is still loading,
     * and stamps the current hub session owner and generation onto the request. Playlist picker loads
     * are tagged with a revision number, so a reply that arrives after the picker was reopened or
     * closed is dropped.
     */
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
        // The removed id is passed as the undo value; it ends up in undoEntry next to the message,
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
        val media = controller ?: return
        // Playback is stopped before the items are cleared.
        media.stop()
        media.clearMediaItems()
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
        val media = controller ?: return
        playbackRequest += 1
        // Starting a queue edit ends a wave load: the request counter is bumped, its job is
        // cancelled and the loading flag is cleared.
        if (_ui.value.waveLoading) {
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
            MusicViewModelQueueEdit(media, args, expected, session, this@MusicViewModel, success, undo).run()
        }
    }

    internal suspend fun playlistAccess(id: String): List<AccessPerson> {
        val account = _ui.value.account ?: return emptyList()
        return repository.accessRead(
            account,
            "/api/playlists/${Api.encode(id)}/access"
        ).let { raw ->
            val array = JSONArray(raw)
            // Every array element is parsed as a person; a reply that is not a JSON array throws to
            // the caller.
            List(array.length()) { AccessPerson.parse(array.getJSONObject(it)) }
        }
    }

    internal suspend fun accessUsers(query: String): List<AccessPerson> {
        val account = _ui.value.account ?: return emptyList()
        return repository.accessRead(
            account,
            "/api/playlists/users?q=${Api.encode(query.trim())}"
        ).let { raw ->
            val array = JSONArray(raw)
            // The query is trimmed before it is encoded.
            List(array.length()) { AccessPerson.parse(array.getJSONObject(it)) }
        }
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
                            error = R.string.playlist_check_failed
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

    /*
     * Adds one track to one editable playlist from the playlist picker. `addToPlaylist` checks the
     * picker state, marks the choice ADDING and sets `playlistBusy`. It then launches a coroutine that
     * re-reads the track's playlist choices and sends one mutation through `repository`. The picker is
     * updated only while `pickerRevision` and the account still match the values captured at the
     * start, and the busy flag is cleared at the end whatever the outcome.
     */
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
                        error = message,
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

    /*
     * Holds the music screen's state in StateFlows and drives a MusicRepository, including removing a
     * track from a playlist through the playlist picker. Removal marks the picker entry REMOVING,
     * re-reads the server's choices, posts a membership change only if the card is still present, and
     * checks the response before reloading pages. Results land only if pickerRevision and the
     * signed-in account still match their values from when the work started, so stale replies are
     * dropped. writablePlaylists separately lists the account's playlists that can be edited.
     */
    fun removeFromPlaylist(track: MusicTrack, card: MusicCard, onAccepted: () -> Unit) {
        // Updates the picker entry for the card, unless the picker or the account changed meanwhile.
        fun updatePicker(expected: Long, account: Account, card: MusicCard, presence: PlaylistPresence, message: Int = 0) {
            if (pickerRevision != expected || _ui.value.account != account) return
            _playlistPicker.update { picker ->
                picker.copy(
                    choices = picker.choices.map {
                        if (it.card.id == card.id) it.copy(presence = presence) else it
                    },
                    error = message,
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
        updatePicker(expected, account, card, PlaylistPresence.REMOVING)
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
                    updatePicker(expected, account, card, choice.presence)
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
                updatePicker(expected, account, card, PlaylistPresence.ABSENT)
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
                updatePicker(expected, account, card, PlaylistPresence.UNKNOWN, R.string.playlist_outcome_unknown)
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

    /*
     * Serializes playlist creation behind a mutex, keying each creation
     * in saved state by account owner, operation and normalized name. A recorded id short-circuits to
     * the existing writable playlist, while a pending marker blocks new creates until cleared.
     */
    // Creates the playlist at most once per account, operation and name; a create whose outcome
    // is unknown is marked "uncertain" so it is not blindly repeated.
    suspend fun ensurePlaylist(name: String, operation: String): MusicCard =
        creationWrites.withLock {
            val account = ui.value.account ?: throw Api.LoginRequired()
            val key = "created:${account.owner}:$operation:${Identity.key(name.trim())}"
            val id = saved.get<String>(key)
            if (id != null) {
                // A recorded id missing from the writable list surfaces as 404 rather than creating again.
                return@withLock writablePlaylists().firstOrNull { it.id == id }
                    ?: throw Api.HttpFailure(404)
            }
            if (saved.get<Boolean>("$key:uncertain") == true) {
                throw IOException("Confirm the existing playlist before creating another")
            }
            // Set before the request so a crash, timeout or non-HTTP error leaves the marker in place.
            saved["$key:uncertain"] = true
            val result = try {
                repository.changePlaylist(
                    account,
                    "/api/playlists",
                    "POST",
                    JSONObject().put("name", name.trim())
                )
            } catch (error: Api.HttpFailure) {
                // Only these statuses clear the marker, so a retry is allowed; a 500, for example, keeps
                // it set.
                if (error.status in listOf(400, 401, 403, 404, 422)) {
                    saved.remove<Boolean>("$key:uncertain")
                }
                throw error
            }
            val json = JSONObject(result.body)
            val createdId = json.getString("id")
            // If the account switched mid-request, nothing is recorded and the marker stays set.
            if (ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
            saved[key] = createdId
            saved.remove<Boolean>("$key:uncertain")
            MusicCard(
                createdId,
                json.optString("name", name),
                "",
                "",
                "playlist",
                canEdit = json.optBoolean("can_edit")
            )
        }

    /*
     * Adds many tracks to one editable playlist for the signed-in account and sorts them into added,
     * pending and failed refs. First it asks the repository where each distinct track stands in the
     * target playlist. Tracks with a library id then go, 100 at a time, to a membership endpoint, and
     * the rest are queued as downloads, also 100 at a time. Before each request and at the end it
     * checks that the account owner in ui state has not changed, and throws CancellationException if
     * it has.
     */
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

    /*
     * Provides the playlist editing actions, download start, collection deletion and the per-track
     * readers of download progress, state and error. Every playlist edit goes through playlistWrite,
     * which needs a signed-in account, refuses while a write is busy or offline, marks the UI busy and
     * hands the request to a coroutine; edits on an open playlist pass its id as reloadId. Per-track
     * lookups into downloadErrors, downloadProgress and downloadStates try the owner-scoped file key
     * first, then each favorite identity key, and take the first hit. Downloads and deletion run in
     * viewModelScope, rethrow cancellation and report other failures through message.
     */
    // Refs of the visible tracks that match the selected ones by library id or favorite identity.
    private fun bulkAddExpand(
        visible: List<MusicTrack>,
        byKey: Map<String, MusicTrack>,
        keys: Set<String>,
    ): Set<String> {
        // Selected keys missing from byKey are dropped silently.
        val selected = keys.mapNotNull { byKey[it] }
        // Non-positive library ids are left out, so tracks without a real id match only by
        // identity; selecting a track with libraryId 7 pulls in every visible track with id 7,
        // whatever its ref.
        val ids = selected.mapNotNull { track -> track.libraryId.takeIf { it > 0L } }.toSet()
        val identities = selected.flatMap(FavoriteIdentity::keys).toSet()
        return visible
            .filter { track -> track.libraryId in ids || FavoriteIdentity.contains(identities, track) }
            .map { it.ref }
            .toSet()
    }

    private fun playlistWrite(
        path: String,
        method: String,
        body: JSONObject,
        reloadId: String? = null,
    ) {
        val account = ui.value.account ?: return
        // Without an account the call is a no-op, and a busy or offline state rejects it without
        // any message.
        if (ui.value.playlistBusy || ui.value.offline) return
        // The busy flag is set before launching, so a second tap before the coroutine runs is
        // already rejected.
        _ui.update { it.copy(playlistBusy = true) }
        viewModelScope.launch {
            playlistWriteRequest(account, path, method, body, reloadId)
        }
    }

    /**
     * Sends one write from playlistWrite through the repository and clears the busy flag that
     * playlistWrite set. A write that went through drops the cached pages and reloads the current
     * view, which re-reads the playlist named by reloadId when it is open; results that arrive
     * after an account switch are dropped.
     */
    private suspend fun playlistWriteRequest(
        account: Account,
        path: String,
        method: String,
        body: JSONObject,
        reloadId: String?,
    ) {
        try {
            val result = repository.changePlaylist(account, path, method, body, reloadId)
            if (ui.value.account != account) return
            pages.clear()
            loadCurrent()
            if (!result.refreshed) {
                message(getApplication<Application>().getString(R.string.playlist_refresh_failed))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 409 means the playlist revision sent with the edit is no longer current; the page
            // is then read again.
            if (e is Api.HttpFailure && e.status == 409 && ui.value.account == account) { pages.clear(); loadCurrent() }
            if (ui.value.account == account) message(getApplication<Application>().getString(
                if (e is Api.HttpFailure && e.status == 409) R.string.playlist_conflict else R.string.playlist_failed
            ))
        } finally {
            if (ui.value.account == account) _ui.update { it.copy(playlistBusy = false) }
        }
    }

    fun createPlaylist(name: String) {
        // Blank names are ignored, and the name is trimmed before sending, so "  Mix " goes out as
        // "Mix".
        if (name.isBlank()) {
            return
        }
        playlistWrite(
            "/api/playlists",
            "POST",
            JSONObject().put("name", name.trim()),
        )
    }

    fun renamePlaylist(name: String) {
        val playlist = ui.value.detail
        // Needs an open playlist that the current page allows editing.
        if (playlist == null || !ui.value.page.canEdit || name.isBlank()) {
            return
        }
        playlistWrite(
            "/api/playlists/${Api.encode(playlist.id)}",
            "PUT",
            JSONObject().put("name", name.trim()),
            reloadId = playlist.id,
        )
    }

    fun removePlaylistTrack(index: Int) {
        val page = ui.value.page
        val playlist = ui.value.detail
        // The page revision is sent as expected_revision, so a blank one stops the call, and the
        // index must fall within the loaded tracks.
        if (
            playlist == null ||
            !page.canEdit ||
            page.revision.isBlank() ||
            index !in page.tracks.indices
        ) {
            return
        }
        playlistWrite(
            "/api/playlists/${Api.encode(playlist.id)}/remove",
            "POST",
            JSONObject()
                .put("expected_revision", page.revision)
                .put("indexes", JSONArray(listOf(index))),
            reloadId = playlist.id,
        )
    }

    fun movePlaylistTrack(from: Int, to: Int) {
        val page = ui.value.page
        val playlist = ui.value.detail
        if (
            playlist == null ||
            !page.canEdit ||
            page.revision.isBlank() ||
            from !in page.tracks.indices ||
            to !in page.tracks.indices
        ) {
            return
        }
        val ids = page.tracks.map { it.playlistItemId }.toMutableList()
        // The new order is sent only as item ids, so it is refused if any id is non-positive or
        // repeated.
        if (ids.any { it <= 0L } || ids.distinct().size != ids.size) {
            return
        }
        // Example: ids [10, 20, 30] with from 0 and to 2 becomes [20, 30] and then [20, 30, 10].
        val moved = ids.removeAt(from)
        ids.add(to, moved)
        playlistWrite(
            "/api/playlists/${Api.encode(playlist.id)}/reorder",
            "POST",
            JSONObject()
                .put("expected_revision", page.revision)
                .put("item_ids", JSONArray(ids)),
            reloadId = playlist.id,
        )
    }

    fun download(page: MusicPage = ui.value.page) {
        // The account is read once, before launching, and used for the whole download.
        val account = ui.value.account ?: return
        viewModelScope.launch {
            try {
                repository.download(account, page)
                message(getApplication<Application>().getString(R.string.download_added, page.title))
                refreshDownloads()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                message(getApplication<Application>().getString(R.string.download_failed))
            }
        }
    }

    fun downloadError(track: MusicTrack): String? {
        val account = ui.value.account ?: return null
        // Returns null when no error is stored under either kind of key.
        val error = ui.value.downloadErrors[MusicPolicy.fileKey(account.owner, track)]
            ?: FavoriteIdentity.keys(track).firstNotNullOfOrNull { ui.value.downloadErrors[it] }
            ?: return null
        return getApplication<Application>().getString(
            when {
                // No space is recognised by the exact code or by substrings in raw error text; any
                // unrecognised error maps to download_failed_detail.
                error == "no_space" || error.contains("места") || error.contains("ENOSPC") ->
                    R.string.download_no_space
                error == "unavailable" -> R.string.download_unavailable
                error == "retries_exhausted" -> R.string.download_retries_exhausted
                else -> R.string.download_failed_detail
            },
        )
    }

    fun localProgress(track: MusicTrack): Int? {
        val owner = ui.value.account?.owner ?: return null
        val progress = ui.value.downloadProgress[MusicPolicy.fileKey(owner, track)]
            ?: FavoriteIdentity.keys(track).firstNotNullOfOrNull { ui.value.downloadProgress[it] }
        // Zero or negative progress gives null, and values above 100 are clamped, so 130 becomes
        // 100.
        return progress?.takeIf { it > 0 }?.coerceAtMost(100)
    }

    fun localState(track: MusicTrack): String {
        // readyRefs is checked first and needs no account.
        if (LocalFiles.contains(ui.value.readyRefs, track)) {
            return "ready"
        }
        val owner = ui.value.account?.owner ?: return ""
        val stored = ui.value.downloadStates[MusicPolicy.fileKey(owner, track)]
            ?: FavoriteIdentity.keys(track).firstNotNullOfOrNull { ui.value.downloadStates[it] }
        return when {
            stored == null -> ""
            // Both "error" and "failed" become "failed"; a stored "ready" without a match in
            // readyRefs yields an empty string, and any other state passes through as stored.
            stored in setOf("error", "failed") -> "failed"
            stored == "ready" -> ""
            else -> stored
        }
    }

    fun playCollection(tracks: List<MusicTrack>, context: String) {
        // When this context is already loaded, toggle is called instead of restarting play.
        if (player.value.context == context) {
            toggle()
            return
        }
        play(tracks, context = context)
    }

    fun downloadTrack(track: MusicTrack) {
        // Ready, queued or downloading tracks are skipped; failed or empty states allow a retry.
        if (localState(track) in setOf("ready", "queued", "downloading")) {
            return
        }
        download(
            MusicPage(
                title = getApplication<Application>().getString(R.string.single_tracks),
                tracks = listOf(track),
                collection = "singles",
            ),
        )
    }

    fun deleteCollection(card: MusicCard) {
        val account = ui.value.account ?: return
        viewModelScope.launch {
            try {
                // File removal runs on the IO dispatcher, away from the main thread.
                withContext(Dispatchers.IO) {
                    deleteCollectionFromStore(account, card)
                }
                // If the account changed during removal, the refresh is skipped so the other
                // account's view is left alone.
                if (this@MusicViewModel.ui.value.account != account) {
                    return@launch
                }
                refreshDownloads()
                // Reloads the library category named by this literal once removal and the download
                // refresh are done.
                library("Скачано")
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                message(getApplication<Application>().getString(R.string.remove_collection_failed))
            }
        }
    }

    /*
     * Holds the music screen state for the signed-in account and applies like and unlike
     * optimistically. like() changes the liked key set and any open liked page at once, records the
     * pending intent, then sends the change on the IO dispatcher under a mutex so saveLikedFavorites
     * calls run one at a time. loadFavorites fetches liked keys in the background and reapplies the pending
     * intents before publishing. retryDownloads reruns download work on IO for the current account.
     */
    fun retryDownloads() {
        val account = ui.value.account ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { MusicViewModelRetryDownloads(this@MusicViewModel, account).run() }
        }
    }

    // Applies the still pending like/unlike intents on top of the given favorite keys.
    private fun favoriteIntentState(values: Set<String>) = favoriteIntents.values.fold(values) { result, (track, liked) ->
        if (liked) result - FavoriteIdentity.keys(track)
        else result + FavoriteIdentity.keys(track)
    }

    internal fun loadFavorites(account: Account) {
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
            .put("client", "app/${BuildConfig.VERSION_NAME}")
        viewModelScope.launch {
            favoriteWrites.withLock {
                withContext(Dispatchers.IO) { saveLikedFavorites(account, body, target) }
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

    /*
     * Removes downloaded tracks for the current account and starts wave playback. File work runs on
     * the IO dispatcher, and the UI updates happen back in the view model's scope. Both removal paths
     * capture the account before launching, and they skip their follow-up refresh if the account
     * changed meanwhile.
     */
    fun deleteTrack(track: MusicTrack) {
        // Nothing happens when the UI state holds no account; the captured value drives both the
        // deletion and the later switch check.
        val a = ui.value.account ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    deleteTrackFromStore(a, track)
                }
                // The account may have been switched while the files were being removed.
                if (ui.value.account != a) return@launch
                message(getApplication<Application>().getString(R.string.track_removed))
                refreshDownloads()
                // Reloads the current view only when its detail kind is "offline", so other views
                // keep their state.
                if (ui.value.detail?.kind == "offline") {
                    loadCurrent()
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into a failure message by
                // the generic catch below.
                throw e
            } catch (e: Exception) {
                message(getApplication<Application>().getString(R.string.wait_download))
            }
        }
    }

    fun clearOffline() {
        val a = ui.value.account ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    clearOfflineCollections(a)
                }
                // The account may have been switched while the downloads were being cleared.
                if (ui.value.account != a) return@launch
                refreshDownloads()
                library("Скачано")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(getApplication<Application>().getString(R.string.clear_downloads_failed))
            }
        }
    }

    fun wave() {
        startWave(null)
    }

    fun chartWave(id: String) {
        // Seeds the wave with an object such as {"chart": id}, whereas wave passes null.
        startWave(JSONObject().put("chart", id))
    }

    /*
     * Starts a wave session for the signed-in account and plays its tracks. startWave gets a first
     * response from waveStartData on the IO dispatcher, then polls waveNext up to three times while
     * the server reports the wave as pending. A generation counter, the account check in isCurrent and
     * HubConnection.current together discard results from requests that have been superseded. The
     * waveLoading flag in the ui state blocks overlapping starts and is cleared only by the request
     * that is still current.
     */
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
        val homeRoute = saved.get<String>(routeKey(0))
        val generation = ++waveRequest
        _ui.update { it.copy(waveLoading = true) }
        val request = HubConnection.ticket(getApplication())
        waveJob = viewModelScope.launch {
            try {
                val initial = requestWave?.invoke(active) ?: withContext(Dispatchers.IO) {
                    waveStartData(this@MusicViewModel, active, Ref.ObjectRef(), seed)
                }
                // This check follows every suspension: a newer request, a changed account or an
                // outdated hub ticket ends the job without touching state.
                if (!isCurrent(active, generation) || !HubConnection.current(request)) return@launch
                val sessionId = initial.getString("session_id")
                // The player session id is captured once, and each poll requires it unchanged;
                // otherwise require throws and the catch shows the failure message.
                val playerSession = controller?.playlistMetadata?.extras?.getString("player_session_id").orEmpty()
                require(sessionId.isNotBlank()) { "Empty wave session" }
                var response = initial
                // Waits before asking again while the server still prepares the wave
                val sequenceWaits = longArrayOf(1_000, 3_000, 10_000)
                var tracks = MusicTrack.list(initial.getJSONArray("tracks"))
                var serverSession = sessionId
                // Polling stops as soon as tracks arrive or pending is false, waiting 1 s, 3 s and
                // then 10 s, so it gives up after about 14 s plus request time.
                for (attempt in 0..2) {
                    if (tracks.isNotEmpty() || !response.getBoolean("pending")) break
                    delay(sequenceWaits[attempt])
                    if (!isCurrent(active, generation) || !HubConnection.current(request)) return@launch
                    val currentPlayer = controller?.playlistMetadata?.extras?.getString("player_session_id")
                    require(playerSession == currentPlayer) { "Playback session changed" }
                    response = repository.waveNext(active, serverSession, playerSession)
                    if (!isCurrent(active, generation) || !HubConnection.current(request)) return@launch
                    val nextPlayer = controller?.playlistMetadata?.extras?.getString("player_session_id")
                    require(playerSession == nextPlayer) { "Playback session changed" }
                    val nextSession = response.getString("session_id")
                    // The server may fork the session into a new one derived from the current
                    require(nextSession == serverSession ||
                        (response.optString("forked_from") == serverSession &&
                        nextSession.matches(Regex("[a-f0-9]{16}")))) { "Unexpected wave session" }
                    serverSession = nextSession
                    tracks = MusicTrack.list(response.getJSONArray("tracks"))
                }
                // Tracks can still be empty here after three pending polls, which counts as a
                // failed wave.
                if (tracks.isEmpty()) {
                    message(getApplication<Application>().getString(R.string.wave_failed))
                    return@launch
                }
                val waveKey = "wave:$serverSession"
                if (ui.value.tab == 0 && saved.get<String>(routeKey(0)) == homeRoute) {
                    val title = getApplication<Application>().getString(R.string.my_wave)
                    _ui.update { it.copy(page = MusicPage(title, tracks, collection = waveKey)) }
                }
                // Joining keeps this job alive until playback setup finishes, so waveLoading stays
                // set meanwhile; play may return null, which skips the wait.
                play(tracks, context = waveKey)?.join()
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

    /*
     * Keeps the music screen's state for the signed-in account and publishes it as a read-only MusicUi
     * flow. refreshDownloads reads downloads, per-song states, local storage and recent history from
     * the Store on the IO dispatcher. It rebuilds only the parts whose StoreInvalidation version
     * changed and applies them only if the same account is still current. logout and resetAccountUi
     * clear every cache, saved route and background job. Request and revision counters are incremented
     * rather than zeroed, and the UI returns to a fresh MusicUi that keeps only the amoled preference.
     */
    /**
     * Does nothing without an account, or when the stored version for that owner equals the one
     * last applied. Otherwise every part whose version field is unchanged is copied from the
     * current UI, and the rest is reloaded.
     */
    internal suspend fun refreshDownloads() {
        val account = ui.value.account ?: return
        val version = StoreInvalidation.version(account.owner)
        // The cached version only counts for the account it was read for.
        val previous = if (downloadOwner == account.owner) downloadVersion else null
        // A version recorded for another owner was turned into null above, so switching accounts
        // always forces a full reload.
        if (previous == version) return
        // Taken before the IO work, so every reused part comes from the state as it was when the
        // refresh began.
        val cached = ui.value
        val update = withContext(Dispatchers.IO) {
            Store(getApplication<Application>()).use { store ->
                val sameDownloads = previous != null && previous.downloads == version.downloads
                val sameFiles = previous != null && previous.files == version.files
                val downloads = if (sameDownloads) cached.downloads else {
                    // The storage text divides bytes by 1_048_576 and rounds down, so 5_767_168
                    // bytes shows as 5.
                    val array = store.collections(account.owner)
                    (0 until array.length()).map { position ->
                        val item = array.getJSONObject(position)
                        MusicCard(
                            item.getString("id"), item.getString("name"), getApplication<Application>().getString(
                                R.string.download_storage, item.getInt("ready"), item.getInt("total"),
                                item.getLong("bytes") / 1_048_576), "", "offline",
                            item.getInt("ready"), item.getInt("total"), item.optInt("progress")
                        )
                    }
                }
                // A null index makes storageBytes and readyRefs keep their cached values further
                // down.
                val index = if (sameFiles) null else LocalFiles.read(getApplication<Application>(), account.owner)
                // Songs are skipped only when both downloads and files are unchanged, and in that
                // case all three song maps below reuse cached maps. The empty list is therefore
                // never used to build them.
                val songs = if (sameDownloads && sameFiles) emptyList<Store.Song>() else store.songs(account.owner)
                // Song entries are keyed by id, by ref and by the "nd:" server id.
                val downloadErrors = if (sameDownloads) cached.downloadErrors else buildMap<String, String> {
                    songs.forEach { song ->
                        song.error?.takeIf(String::isNotBlank)?.let { error ->
                            put(song.id, error)
                            song.ref?.takeIf(String::isNotBlank)?.let { ref -> put(ref, error) }
                            // A server id gets an "nd:"-prefixed key only when
                            // FavoriteIdentity.song accepts it. Blank ids and refs are never added
                            // as keys.
                            song.sid?.takeIf(String::isNotBlank)
                                ?.takeIf(FavoriteIdentity::song)
                                ?.let { sid -> put("nd:$sid", error) }
                        }
                    }
                }
                val downloadProgress = if (sameDownloads) cached.downloadProgress else buildMap<String, Int> {
                    songs.forEach { song ->
                        put(song.id, song.progress)
                        song.ref?.takeIf(String::isNotBlank)?.let { ref -> put(ref, song.progress) }
                        song.sid?.takeIf(String::isNotBlank)
                            ?.takeIf(FavoriteIdentity::song)
                            ?.let { sid -> put("nd:$sid", song.progress) }
                    }
                }
                // States also depend on the files version, so a change to local files alone
                // rebuilds this map while errors and progress stay cached.
                val downloadStates = if (sameDownloads && sameFiles) cached.downloadStates else buildMap<String, String> {
                    songs.forEach { song ->
                        put(song.id, song.state)
                        song.ref?.takeIf(String::isNotBlank)?.let { ref -> put(ref, song.state) }
                        song.sid?.takeIf(String::isNotBlank)
                            ?.takeIf(FavoriteIdentity::song)
                            ?.let { sid -> put("nd:$sid", song.state) }
                    }
                }
                // Recent history is reloaded whenever there is no previous version, even if the
                // store's recent value is unchanged.
                val recent = if (previous != null && previous.recent == version.recent) cached.recent
                else MusicTrack.list(RecentHistory.parse(store.load(account.owner, "recent")))
                cached.copy(
                    downloads = downloads, recent = recent,
                    storageBytes = index?.bytes ?: cached.storageBytes,
                    readyRefs = index?.refs ?: cached.readyRefs,
                    downloadStates = downloadStates,
                    downloadErrors = downloadErrors,
                    downloadProgress = downloadProgress
                )
            }
        }
        // If the account changed or logged out during the IO work, the result is dropped and the
        // version is not recorded, so the next call tries again.
        if (ui.value.account == account) {
            downloadOwner = account.owner
            downloadVersion = version
            _ui.update { it.copy(downloads = update.downloads, recent = update.recent,
                storageBytes = update.storageBytes,
                readyRefs = update.readyRefs,
                downloadStates = update.downloadStates,
                downloadErrors = update.downloadErrors,
                downloadProgress = update.downloadProgress) }
        }
    }

    fun beginLogin() = auth.discover()

    /**
     * On API 34 and later, the system output switcher is tried first. A false return or a
     * RuntimeException falls through to a settings intent.
     */
    fun output() {
        val context = getApplication<Application>()
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                if (MediaRouter2.getInstance(context).showSystemOutputSwitcher()) return
            } catch (ignored: RuntimeException) {
                // Fall back to the settings panel below.
            }
        }
        // API 29 and later opens the volume panel, and older versions open the full sound
        // settings.
        val action = if (Build.VERSION.SDK_INT >= 29) "android.settings.panel.action.VOLUME"
        else "android.settings.SOUND_SETTINGS"
        // NEW_TASK is added because the activity is started from the application context. If
        // starting it fails, a message is shown instead.
        runCatching { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { message(getApplication<Application>().getString(R.string.output_settings)) }
    }

    /**
     * Sign-in is cancelled and the local session is ended before the UI is reset. The remote
     * logout runs afterwards, only when the session had a cookie.
     */
    fun logout() {
        auth.cancel()
        val session = HubSessionManager.get(getApplication<Application>()).logout()
        resetAccountUi()
        if (session.cookie.isNotEmpty()) viewModelScope.launch(Dispatchers.IO) { logout(session) }
    }

    internal fun resetAccountUi() {
        _lyricsOpen.value = false
        Diagnostics.clear()
        // Revision and request counters are incremented rather than reset, so each new session
        // starts from values different from those of the old one.
        capabilityRevision++
        pinRevision++
        snapshotVersion = -1L
        snapshotJob?.cancel()
        logicalItems = emptyList()
        logicalManual = emptySet()
        displayedSource = null
        displayedPairs = emptyList()
        localSource = null
        localItems = emptyList()
        rawTracks = emptyList()
        rawIds = emptyList()
        rawManual = emptySet()
        rawOrder = emptyList()
        closePlaylistChoices()
        favoriteIntents.clear()
        pages.clear()
        pageRequest++
        repeat(4) { tab ->
            saved[routeKey(tab)] = ""
            saved[stackKey(tab)] = "[]"
        }
        downloadVersion = null
        // With downloadVersion null, refreshDownloads treats the next account as never loaded,
        // whatever owner is stored here.
        downloadOwner = ""
        saved[routeKey()] = ""
        saved["tab"] = 0
        // The tab, category and query go back to their start-up defaults.
        saved["category"] = "Мне нравится"
        saved["query"] = ""
        requestJob?.cancel()
        frequentJob?.cancel()
        recentJob?.cancel()
        waveRequest++
        waveJob?.cancel()
        favoriteRevision++
        playbackRequest++
        shuffleRequest++
        smartJob?.cancel()
        // The queue is cleared before the UI and player flows are replaced, so the fresh state
        // follows the cleared queue.
        clearQueue()
        // A new MusicUi drops every account field and keeps only the stored amoled preference.
        _ui.value = MusicUi(amoled = prefs.getBoolean("amoled", false))
        _player.value = PlayerUi()
    }

    /* ---------- manual update ---------- */

    fun update() {
        if (_updateBusy.value) return
        _updateBusy.value = true
        viewModelScope.launch {
            try {
                message(getApplication<Application>().getString(R.string.checking_update))
                // A user-initiated check.
                val release = releaseUpdates.check(force = true)
                if (release == null) {
                    message(getApplication<Application>().getString(R.string.no_updates))
                } else if (!UpdatePolicy.newer(release.versionCode, BuildConfig.VERSION_CODE)) {
                    message(getApplication<Application>().getString(R.string.up_to_date))
                } else {
                    val app = getApplication<Application>()
                    // Without the install permission, send the user to the settings first.
                    if (!app.packageManager.canRequestPackageInstalls()) {
                        app.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${app.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        message(app.getString(R.string.allow_install))
                    } else {
                        message(app.getString(R.string.downloading_update, release.versionName))
                        val file = withContext(Dispatchers.IO) { downloadUpdateApk(this@MusicViewModel, release) }
                        app.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    FileProvider.getUriForFile(
                                        app,
                                        "${app.packageName}.files",
                                        file,
                                    ),
                                    "application/vnd.android.package-archive",
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                message(getApplication<Application>().getString(R.string.update_failed))
            } finally {
                _updateBusy.value = false
            }
        }
    }

    override fun onCleared() {
        cleared = true
        repository.close()
        controller?.removeListener(listeners)
        controller = null
        future?.let(MediaController::releaseFuture)
        super.onCleared()
    }
}
