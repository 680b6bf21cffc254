/*
 * Holds the state of a music screen's view model: a UI flow that starts with demo content, a
 * player flow that starts empty, and flows for lyrics, updates and the playlist picker. Each flow
 * is exposed read-only over a private mutable one. Counters, jobs and mutexes govern the
 * asynchronous work, and the media controller future can be supplied when the object is built.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import java.util.LinkedHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * The constructor is private, so only code inside this class body, such as a companion object, can
 * create instances.
 */
class MusicViewModel private constructor(
    application: Application,
    private val saved: SavedStateHandle,
    mediaController: ListenableFuture<MediaController>?,
    private val requestWave: suspend (Account) -> JSONObject,
    private val prefs: SharedPreferences
) : AndroidViewModel(application) {
    private var capabilityRevision = 0L
    private var cleared = false
    private var connectionAttempts = 0
    private var connectionJob: Job? = null
    private var connectionSerial = 0L
    private var displayedSource: Any? = null
    private var downloadVersion: StoreInvalidation.Version? = null
    private var favoriteRevision = 0L
    private var frequentJob: Job? = null
    /**
     * Starts as the future passed to the constructor, which may be null.
     */
    private var future: ListenableFuture<MediaController>? = mediaController
    private var localSource: Any? = null
    private var pageRequest = 0L
    private var pickerJob: Job? = null
    private var pickerRevision = 0L
    private var pinRevision = 0L
    private var playbackRequest = 0L
    private var rawShuffle = false
    private var recentJob: Job? = null
    private var requestJob: Job? = null
    private var shuffleRequest = 0L
    private var smartJob: Job? = null
    private var snapshotJob: Job? = null
    private var waveJob: Job? = null
    private var waveRequest = 0L

    private val releaseUpdates = ReleaseUpdates(prefs)

    /**
     * Reads the version flow of releaseUpdates, which is built from the same preferences passed to
     * the constructor.
     */
    private val updateVersion: StateFlow<String> = releaseUpdates.version

    private val _updateBusy = MutableStateFlow(false)

    val updateBusy: StateFlow<Boolean> = _updateBusy

    private val repository = MusicRepository(application)

    /**
     * The creation state, fresh list, artists and playlists all start from the MusicUi demo
     * constants rather than empty lists.
     */
    private val _ui = MutableStateFlow(
        MusicUi(
            creationState = MusicUi.PROVIDED_DEMO,
            fresh = MusicUi.PROVIDED_DEMO,
            artists = MusicUi.PROVIDED_DEMO_ARTISTS,
            playlists = MusicUi.PROVIDED_DEMO_PLAYLISTS
        )
    )
    private val ui = _ui.asStateFlow()

    private val _lyricsOpen = MutableStateFlow(false)

    val lyricsOpen = _lyricsOpen.asStateFlow()
    private val _player = MutableStateFlow(PlayerUi.Empty)

    val player = _player.asStateFlow()
    private var controller: Player? = null

    /**
     * An anonymous object with no members, so its only distinguishing property is its identity.
     */
    private val pages = object {}

    private var smartErrorSeen: String? = null

    /**
     * Keeps entries in insertion order, and storing an existing key again replaces its pair
     * without moving the entry.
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

    /** True when the caller supplied the media controller future. */
    private val injectedPlayer = mediaController != null

    private var snapshotVersion = 0L

    private var logicalItems: List<Pair<String, MusicTrack>> = emptyList()

    private var logicalManual: Set<String> = emptySet()

    private var displayedIndex: Map<String, Int> = emptyMap()

    private var displayedPairs: List<Pair<String, MusicTrack>> = emptyList()

    private var rawTracks: List<MusicTrack> = emptyList()

    private var rawIds: List<String> = emptyList()

    private var rawManual: Set<String> = emptySet()

    private var rawOrder: List<Int> = emptyList()

    private var localItems: List<Pair<String, MusicTrack>>? = null

    private val _playlistPicker = MutableStateFlow<PlaylistPicker?>(null)

    private val playlistPicker = _playlistPicker.asStateFlow()

    private val auth = NativeAuthCoordinator(application)

    /**
     * Overrides nothing, so every callback uses the default no-op body of Player.Listener.
     */
    private val listeners = object : Player.Listener {}
}
