/*
 * Keeps the music screen's state for the signed-in account and publishes it as a read-only MusicUi
 * flow. refreshDownloads reads downloads, per-song states, local storage and recent history from
 * the Store on the IO dispatcher. It rebuilds only the parts whose StoreInvalidation version
 * changed and applies them only if the same account is still current. logout and resetAccountUi
 * clear every cache, saved route and background job. Request and revision counters are incremented
 * rather than zeroed, and the UI returns to a fresh MusicUi that keeps only the amoled preference.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaRouter2
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.io.use

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private var capabilityRevision = 0L
    private var displayedSource: Any? = null
    private var favoriteRevision = 0L
    private var frequentJob: Job? = null
    private var localSource: Any? = null
    private var pageRequest = 0L
    private var pinRevision = 0L
    private var playbackRequest = 0L
    private var recentJob: Job? = null
    private var requestJob: Job? = null
    private var shuffleRequest = 0L
    private var smartJob: Job? = null
    private var snapshotJob: Job? = null
    private var waveJob: Job? = null
    private var waveRequest = 0L
    /**
     * A new handle is built here, so the routes, tab, category and query written to it live only
     * as long as this view model.
     */
    private val saved = SavedStateHandle()
    private val prefs: SharedPreferences = application.getSharedPreferences("veyro_music", Context.MODE_PRIVATE)
    /**
     * The amoled flag is the only value read from preferences at start, and resetAccountUi reads
     * it again the same way.
     */
    private val _ui = MutableStateFlow(MusicUi(amoled = prefs.getBoolean("amoled", false)))
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    private val _lyricsOpen = MutableStateFlow(false)
    private val _player = MutableStateFlow(PlayerUi())
    private val pages = object : LinkedHashMap<String, MusicPage>() {}
    private val favoriteIntents = linkedMapOf<String, Pair<MusicTrack, Boolean>>()
    private var snapshotVersion = -1L
    private var logicalItems: List<Pair<String, MusicTrack>> = emptyList()
    private var logicalManual: Set<String> = emptySet()
    private var displayedPairs: List<Pair<String, MusicTrack>> = emptyList()
    private var rawTracks: List<MusicTrack> = emptyList()
    private var rawIds: List<String> = emptyList()
    private var rawManual: Set<String> = emptySet()
    private var rawOrder: List<Int> = emptyList()
    private var localItems: List<Pair<String, MusicTrack>> = emptyList()

    private val auth = NativeAuthCoordinator(application)

    private var downloadOwner: String? = null
    private var downloadVersion: StoreInvalidation.Version? = null

    /**
     * Does nothing without an account, or when the stored version for that owner equals the one
     * last applied. Otherwise every part whose version field is unchanged is copied from the
     * current UI, and the rest is reloaded.
     */
    private suspend fun refreshDownloads() {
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
        if (this.ui.value.account == account) {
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
        if (session.cookie.isNotEmpty()) viewModelScope.launch(Dispatchers.IO) { session.logout() }
    }

    private fun resetAccountUi() {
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
}
