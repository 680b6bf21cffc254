/*
 * Runs a media session service that builds an ExoPlayer whose sources resolve veyro URIs to a
 * ready local file or a stream endpoint, and exposes it through an AvailablePlayer queue and a
 * MediaSession with custom commands. Player listener callbacks feed a per-item listening record
 * (track, listened, started, attempt) that writes history events through a single-thread disk
 * executor. A save path serializes the queue, persists it and hands it to ResumeSync. WaveRefill
 * and SmartShuffle are nudged to top up the queue on transitions, play-state changes and
 * reconnects. Main-thread state is re-checked against owner after every background step, so work
 * started for a previous account is discarded.
 */
package ru.obsaro.veyro

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media session service that owns the player, its logical queue and the
 * listening history it reports.
 */
class PlaybackService : MediaSessionService() {

    /**
     * Created in onCreate before anything can call into it. The queue and the session are both
     * built on this same instance.
     */
    internal lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    /**
     * Track for the current media item, rebuilt on every transition. event and begin return early
     * while it is null.
     */
    internal var track: MusicTrack? = null
    /**
     * Milliseconds actually spent playing the current item. Only accrue adds to it, and only while
     * wasPlaying is true; it is reset to 0 on each transition.
     */
    internal var listened = 0L
    /**
     * Last known position of the current item in ms, never negative, reported as position_s. On a
     * discontinuity it keeps the old position, so the next event describes where the previous item
     * stopped.
     */
    internal var lastPosition = 0L
    /**
     * Counts items skipped after failures that cannot be retried. It is cleared when an item
     * begins, when play intent turns on, and in the queue's second callback.
     */
    internal var unavailableFailures = 0
    /**
     * Counts tick runs since the service was created.
     */
    internal var ticks = 0
    /**
     * Sent as playback_id and regenerated on each media item transition, so all events of one play
     * attempt share it.
     */
    private var attempt = UUID.randomUUID().toString()
    /**
     * Elapsed-realtime baseline for accrue. Each call measures from here and then moves it to now.
     */
    private var anchor = SystemClock.elapsedRealtime()
    /**
     * Play state as of the last onIsPlayingChanged. accrue credits the interval that just ended
     * only if audio was playing during it.
     */
    private var wasPlaying = false
    /**
     * Bumped by publishSelection(changed = true) and returned with SNAPSHOT results, so
     * controllers can notice that the queue changed since their last page.
     */
    private var queueRevision = 0L
    /**
     * Incremented whenever a SLEEP command sets the timer. The boot-time deadline restore compares
     * it to drop a stored value that arrives after the user's own choice.
     */
    internal var timerRevision = 0L
    /**
     * True once a start event has been recorded for the current item. event emits most kinds only
     * after this, and the flag is cleared on transition, on end and in onDestroy.
     */
    internal var started = false
    /**
     * Set first in onDestroy, so callbacks already posted to the handler skip saving and
     * restoring.
     */
    private var destroyed = false
    /**
     * Last positive duration seen for the current track in ms, reset on transition. It is
     * preferred over the track's own seconds when duration_s is reported.
     */
    private var lastDuration = 0L
    /**
     * Set by onPlayerError and cleared on transition or when playing starts again. It makes the
     * transition or end that follows a failure report error instead of finish.
     */
    private var playbackFailed = false
    /**
     * True only between a seek that stays on the same entry and the next onEvents batch, where it
     * selects the 250 ms debounced save.
     */
    private var positionSeek = false
    /**
     * Playback context copied from the queue. A wave: prefix changes how skip and error events and
     * upstream failures are handled.
     */
    internal var context = "queue"
    /**
     * Last play intent reported by the queue outside a restore. ResumeSync counts the session as
     * engaged only while this is true and the player is not ended with play off.
     */
    internal var engaged = false
    /**
     * While true, save returns early and the queue callbacks report no local mutation, so applying
     * a saved or remote state is not echoed back as a user change.
     */
    internal var restoring = false
    /**
     * Account key read from preferences at creation and moved by OwnerSwitch when the signed-in
     * account changes. Many paths compare it with the current preference to refuse work after an
     * account switch.
     */
    internal var owner = ""
    internal lateinit var queue: AvailablePlayer
    internal lateinit var continuation: ResumeSync
    internal lateinit var wave: WaveRefill
    internal lateinit var smart: SmartShuffle
    private lateinit var artworkRepository: MusicRepository
    private var artworkJob: Job? = null
    /**
     * Whether each ref was last resolved to a ready local file. The resolver writes it on the
     * loading thread, and onPlayerError reads it to decide whether a failure can be held as a
     * stream.
     */
    internal val resolvedLocal = ConcurrentHashMap<String, Boolean>()
    /**
     * Local file index for owner. It is replaced only after a background read for the same owner
     * completes.
     */
    internal var availability = LocalFiles.Index(emptyMap())
    /**
     * Holds the interrupted stream awaiting reconnection, with the entry, owner, position and play
     * intent recorded by onPlayerError.
     */
    internal val streamResume = StreamResume()
    /**
     * Mirrors isPlaying. Its collector starts and stops the one-second tick.
     */
    private val playingState = MutableStateFlow(false)
    /**
     * Main-thread scope with a SupervisorJob, so one failing child, such as an artwork load, does
     * not cancel the others. It is cancelled in onDestroy.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal lateinit var sleep: SleepTimer
    /**
     * Fires at the sleep deadline. It lets the timer expire, reschedules for any deadline still
     * set and republishes sleep_until.
     */
    private val sleepWake = Runnable {
        if (::sleep.isInitialized) {
            sleep.expire()
            scheduleSleep()
            publishSelection()
        }
    }
    // Periodic progress bookkeeping while the player is active.
    internal val tick = object : Runnable {
        // Runs every second while playing, sampling the position and adding elapsed time to
        // listened. The playingState collector removes it before reposting, so only one chain
        // runs.
        override fun run() {
            ticks++
            lastPosition = player.currentPosition.coerceAtLeast(0)
            accrue()
            handler.postDelayed(this, 1_000)
        }
    }
    /**
     * Asks both refill helpers for more items. It is always removed before being posted, so bursts
     * of timeline or shuffle changes collapse into one request.
     */
    private val prepareNext = Runnable {
        wave.request()
        smart.request()
    }
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so Store writes run in the order they were submitted. It is shut down in
     * onDestroy.
     */
    internal val disk: ExecutorService = Executors.newSingleThreadExecutor()
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("app", MODE_PRIVATE) }

    /**
     * Returns the base address of the signed-in account from the session state, or a fixed default
     * when there is no account.
     */
    internal fun currentBase() =
        HubSessionManager.get(this).state.value
            .account?.base ?: BuildConfig.SERVER_URL

    // Callable before the queue, sleep timer and resume sync are initialized, so it
    // must not touch properties that do not exist yet.
    internal fun publishSelection(changed: Boolean = false) {
        // queue is assigned after player, so this check also guarantees player exists.
        if (!::queue.isInitialized) return
        if (changed) queueRevision++
        val extras = Bundle(player.playlistMetadata.extras ?: Bundle()).apply {
            putLong("queue_revision", queueRevision)
            putInt("logical_index", queue.logicalIndex)
            putLong("logical_position", queue.logicalPosition)
            // A value of 0 means no sleep deadline.
            putLong("sleep_until", if (::sleep.isInitialized) sleep.deadline else 0)
            if (::continuation.isInitialized) putString("player_session_id", continuation.sessionId)
        }
        player.setPlaylistMetadata(
            player.playlistMetadata.buildUpon().setExtras(extras).build(),
        )
    }

    /**
     * Cancels any pending wake-up and reposts only when a deadline is set. The delay is at least 1
     * ms, so a deadline already in the past fires on the next loop.
     */
    internal fun scheduleSleep() {
        handler.removeCallbacks(sleepWake)
        if (sleep.deadline > 0) handler.postDelayed(sleepWake, sleep.remaining().coerceAtLeast(1))
    }

    /**
     * Builds everything in dependency order: the data source chain, the player, the queue, the
     * sleep timer, the refill helpers, ResumeSync, the flow collectors, the session and its
     * listener, and finally a background queue restore. Callbacks guard members built later with
     * isInitialized, because they can run during this construction.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("VeyroPlayback", "Playback service created")
        HubConnection.start(this)
        artworkRepository = MusicRepository(this)
        owner = prefs.getString("owner", "") ?: ""
        // Remote loads go through HubDataSource. DefaultDataSource uses it for non-file URIs and
        // opens file URIs itself.
        val streamSource = DataSource.Factory { HubDataSource(this) }
        val dataSource = DefaultDataSource.Factory(this, streamSource)
        // Runs for each load on a loader thread and rewrites a veyro URI into either a file URI or
        // a stream endpoint before it is opened.
        val mediaSource = ResolvingDataSource.Factory(dataSource) { spec ->
            if (spec.uri.scheme != "veyro") throw IOException("Invalid audio source")
            // Refuses a URI minted for another account, and any URI once the stored account
            // differs from owner, so a queued item cannot load under the wrong account.
            if (spec.uri.host != owner || owner != prefs.getString("owner", "")) throw IOException("Account changed")
            val local = Store(this).use {
                it.find(
                    owner,
                    spec.uri.getQueryParameter("key") ?: "",
                    spec.uri.getQueryParameter("ref") ?: "",
                )
            }
            // A row that is not ready or has lost its file simply falls back to streaming.
            val cached = local?.file?.takeIf { local.state == "ready" && File(it).isFile }
            val base = currentBase()
            val ref = spec.uri.getQueryParameter("ref") ?: ""
            // Recorded before the offline check, so a failure below is still known to concern a
            // non-local item.
            resolvedLocal[ref] = cached != null
            // Offline with no usable file fails at once with a connection error instead of
            // attempting a stream.
            if (cached == null && !HubConnection.online.value) {
                throw ConnectException("Track is unavailable offline")
            }
            val endpoint = MusicPolicy.chooseSource(cached, base, ref)
            // The owner is attached as custom data on the resolved spec.
            spec.withUri(if (cached != null) Uri.fromFile(File(cached)) else Uri.parse(endpoint))
                .buildUpon().setCustomData(owner).build()
        }
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(mediaSource).setLoadErrorHandlingPolicy(StreamLoadPolicy()))
            .build().apply {
                setWakeMode(C.WAKE_MODE_LOCAL)
                // Passing true lets the player manage audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true,
                )
                setHandleAudioBecomingNoisy(true)
                // Sets a preload target of 10 seconds for upcoming items; the argument is in
                // microseconds.
                setPreloadConfiguration(ExoPlayer.PreloadConfiguration(10_000_000))
            }
        // Opens MainActivity when the session's UI is tapped. FLAG_IMMUTABLE is required for
        // PendingIntents on current Android versions.
        val sessionActivity = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The queue reports through four callbacks, in this order: a play-intent change; a change
        // that drops the held stream and held item; a request to stop smart shuffle; and a
        // structural change that bumps queueRevision and saves it as a queue change.
        queue = AvailablePlayer(
            player,
            { active ->
                if (!restoring && ::continuation.isInitialized) {
                    engaged = active
                    continuation.localMutation()
                    handler.post {
                        if (!destroyed) {
                            save(sync = true)
                            if (active) continuation.userPlay()
                        }
                    }
                }
                // Keeps the held stream's resume flag in step with the user. Demand is requested
                // only while a resumable held stream still has retries left.
                streamResume.intent(active)
                if (active) HubConnection.retryPlayback()
                HubConnection.playbackDemand(
                    streamResume.pending?.resume == true && !streamResume.exhausted,
                )
                // Turning play on clears the failure count, tries an immediate resume of any held
                // stream and forces a wave refill; turning it off pauses the refill. Either helper
                // may not exist yet during construction.
                if (::wave.isInitialized) if (active) {
                    unavailableFailures = 0
                    resumeStream()
                    wave.request(true)
                } else wave.pause()
                if (::smart.isInitialized) if (active) smart.request(true) else smart.pause()
            },
            {
                // Drops everything tied to the old selection (pending stream, demand and held
                // item), then queues one deduplicated refill.
                if (!restoring && ::continuation.isInitialized) continuation.localMutation()
                unavailableFailures = 0
                streamResume.clear()
                HubConnection.playbackDemand(false)
                queue.releaseHeld()
                handler.removeCallbacks(prepareNext)
                handler.post(prepareNext)
            },
            {
                if (::smart.isInitialized) smart.stop()
            },
            {
                if (!restoring && ::continuation.isInitialized) continuation.localMutation()
                publishSelection(changed = true)
                save(true)
                if (::wave.isInitialized) wave.request()
            },
        )
        // SleepTimer gets a wall clock, an expiry action that pauses and saves a non-empty queue,
        // and a hook that writes the deadline to disk for the account that set it.
        sleep = SleepTimer(
            { System.currentTimeMillis() },
            {
                queue.pause()
                if (queue.source.isNotEmpty()) save()
            },
        ) { deadline ->
            val owner = owner
            disk.execute { Store(this).use { it.save(owner, "sleep_until", deadline.toString()) } }
        }
        // Account and timerRevision are captured before the background read, so the loaded
        // deadline can be checked against both afterwards.
        val bootOwner = owner
        val bootTimer = timerRevision
        scope.launch {
            val until = withContext(Dispatchers.IO) {
                Store(this@PlaybackService).use { it.load(bootOwner, "sleep_until")?.toLongOrNull() ?: 0L }
            }
            // Only apply a persisted deadline if neither the account nor the user's
            // explicit choice changed while it was being read in the background.
            if (owner == bootOwner && timerRevision == bootTimer) {
                sleep.restore(until)
                scheduleSleep()
                publishSelection()
            }
        }
        // WaveRefill is keyed by owner, base and session generation. Its fetch captures those
        // values on the main thread before switching to IO, so a fetch that outlives an account
        // switch still carries the identity it started with.
        wave = WaveRefill(
            scope,
            player,
            queue,
            { owner + "|" + currentBase() + "|" + HubSessionManager.get(this).generation() },
            { HubConnection.online.value },
            { identifier, completed, limit ->
                val base = currentBase()
                val requestOwner = owner
                val generation = HubSessionManager.get(this).generation()
                withContext(Dispatchers.IO) {
                    nextWaveRequest(base, requestOwner, generation, completed, limit, identifier)
                }
            },
            { error -> HubConnection.sourceFailed(HubConnection.ticket(this), error) },
            { loading ->
                HubConnection.playbackDemand(
                    (loading && player.playWhenReady) ||
                        (streamResume.pending?.resume == true && !streamResume.exhausted),
                )
                // Sets waiting on a copy of the extras. Demand is wanted while a load is needed
                // for active playback or a resumable held stream remains.
                val extras = Bundle(player.playlistMetadata.extras ?: Bundle())
                    .apply { putBoolean("waiting", loading) }
                player.setPlaylistMetadata(player.playlistMetadata.buildUpon().setExtras(extras).build())
            },
        )
        // SmartShuffle is keyed by owner and generation only. Its status is published as the
        // smart_loading and smart_error extras.
        smart = SmartShuffle(
            scope,
            player,
            queue,
            { owner + "|" + HubSessionManager.get(this).generation() },
            { HubConnection.online.value },
            { owner },
            { currentBase() },
            { path, body ->
                val requestOwner = owner
                val generation = HubSessionManager.get(this).generation()
                val base = currentBase()
                withContext(Dispatchers.IO) {
                    apiCall(base, requestOwner, generation, path, body)
                }
            },
            { loading, error ->
                val extras = Bundle(player.playlistMetadata.extras ?: Bundle()).apply {
                    putBoolean("smart_loading", loading)
                    putString("smart_error", error)
                }
                player.setPlaylistMetadata(player.playlistMetadata.buildUpon().setExtras(extras).build())
            },
        )
        continuation = ResumeSync(
            this,
            scope,
            { owner },
            { engaged && !(player.playbackState == Player.STATE_ENDED && !player.playWhenReady) },
            { resume ->
                restoring = true
                try {
                    resume.apply(queue, owner, currentBase())
                    context = resume.context
                    publishSelection(changed = true)
                } finally {
                    restoring = false
                }
                save()
            },
            { resolution, snapshot ->
                restoring = true
                // Remapping also runs with restoring set. Only a completed remap cancels both
                // refill helpers, publishes, saves synchronously and restarts the refills with
                // force.
                val completed = try {
                    queue.remapGenerators(resolution, snapshot)
                } finally {
                    restoring = false
                }
                if (completed) {
                    context = queue.playbackContext
                    wave.cancel()
                    smart.cancel()
                    publishSelection(changed = true)
                    save(queueChanged = true, sync = true)
                    wave.request(true)
                    smart.request(true)
                }
            },
        )
        // First publish, made once queue, sleep and continuation all exist.
        publishSelection()
        // Gives the queue the online state and a predicate that treats an item as available when
        // the owner's current local index has its track.
        queue.availability(HubConnection.online.value) { item ->
            MusicTrack.from(item)?.let { LocalFiles.peek(owner).has(it) } == true
        }
        // Restarts the tick on every play-state change, removing the old one first so it never
        // runs twice.
        scope.launch {
            playingState.collect { playing ->
                handler.removeCallbacks(tick)
                if (playing) handler.post(tick)
            }
        }
        // Follows the signed-in account and reloads its local file index whenever the owner or its
        // file version changes. collectLatest abandons a switch that a newer value supersedes, and
        // OwnerSwitch's owner checks drop a result for an account that is no longer current.
        scope.launch {
            combine(
                HubSessionManager.get(this@PlaybackService).state,
                StoreInvalidation.versions,
                ::ownerVersionCombiner,
            )
                .distinctUntilChanged()
                .collectLatest(OwnerSwitch(this@PlaybackService)::invoke)
        }
        scope.launch {
            // Last network and credential ids acted on, starting at -1.
            val network = Ref.LongRef().apply { element = -1L }
            val credential = Ref.LongRef().apply { element = -1L }
            val wasOnline = Ref.BooleanRef().apply { element = HubConnection.online.value }
            combine(
                HubConnection.online,
                HubConnection.confirmations,
                HubConnection.networkChanges,
                HubSessionManager.get(this@PlaybackService).state,
                SessionStateTuple()::invoke,
            ).collectLatest(NetworkChangeHandler(network, credential, wasOnline, this@PlaybackService)::invoke)
        }

        val callback = object : MediaSession.Callback {
            // Accepts only controllers from this app's own uid or ones the system marks trusted.
            // They get the default commands plus the five custom ones.
            override fun onConnect(session: MediaSession, info: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                val authorized = info.uid == applicationInfo.uid || info.isTrusted
                if (!authorized) return MediaSession.ConnectionResult.reject()
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(
                        MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                            .add(PlaybackCommands.EDIT).add(PlaybackCommands.SMART)
                            .add(PlaybackCommands.SNAPSHOT).add(PlaybackCommands.SLEEP)
                            .add(PlaybackCommands.RESUME)
                            .build(),
                    )
                    .build()
            }

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                command: SessionCommand,
                args: Bundle,
            ): ListenableFuture<SessionResult> {
                // RESUME needs only a matching owner, and asks ResumeSync to refresh.
                if (command == PlaybackCommands.RESUME) {
                    if (args.getString("owner") != owner) {
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
                    }
                    continuation.refresh()
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
                // SNAPSHOT and SLEEP must carry this owner and the current session generation. A
                // missing generation reads as -1 and is rejected.
                if (command == PlaybackCommands.SNAPSHOT || command == PlaybackCommands.SLEEP) {
                    val requestOwner = owner
                    val generation = HubSessionManager.get(this@PlaybackService).generation()
                    if (requestOwner.isBlank() || args.getString("owner") != requestOwner ||
                        args.getLong("generation", -1L) != generation
                    ) return Futures.immediateFuture(
                        SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE),
                    )
                    val result = Bundle()
                    if (command == PlaybackCommands.SLEEP) {
                        // Only 0, 15, 30 or 60 minutes are accepted. A missing value reads as -1
                        // and fails.
                        val minutes = args.getInt("minutes", -1)
                        if (minutes !in listOf(0, 15, 30, 60)) {
                            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
                        }
                        // timerRevision moves first, so a boot restore still in flight discards
                        // its stored deadline.
                        timerRevision++
                        sleep.set(minutes)
                        scheduleSleep()
                        publishSelection()
                    } else {
                        // Returns pages of at most 50 items from a clamped offset. For 120 items
                        // and offset 100 the page holds items 100 to 119; an offset of 500 clamps
                        // to 120 and returns an empty list with total 120.
                        val offset = args.getInt("offset").coerceAtLeast(0).coerceAtMost(queue.source.size)
                        result.putLong("revision", queueRevision)
                        result.putInt("total", queue.source.size)
                        result.putString(
                            "items",
                            JSONArray(queue.source.subList(offset, (offset + 50).coerceAtMost(queue.source.size)).map { item ->
                                JSONObject().put("track", MusicTrack.from(item)?.json())
                                    .put("entry", AvailablePlayer.entry(item))
                                    .put("manual", item.mediaMetadata.extras?.getBoolean("queue_manual") == true)
                            }).toString(),
                        )
                    }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS, result))
                }
                // SMART uses the same owner and generation check. start cancels the wave refill
                // before starting smart shuffle; add and hide both go to react, with the flag true
                // only for add. Unknown actions still return success.
                if (command == PlaybackCommands.SMART) {
                    val requestOwner = owner
                    val generation = HubSessionManager.get(this@PlaybackService).generation()
                    if (requestOwner.isBlank() || args.getString("owner") != requestOwner ||
                        args.getLong("generation", -1L) != generation
                    ) return Futures.immediateFuture(
                        SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE),
                    )
                    when (args.getString("action")) {
                        "start" -> {
                            wave.cancel()
                            smart.start(args.getString("context") ?: "", args.getString("title") ?: "")
                        }
                        "add", "hide" -> smart.react(args.getString("ref") ?: "", args.getString("action") == "add")
                        "stop" -> smart.stop()
                    }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
                // Any other command except EDIT is unsupported. EDIT is delegated with the current
                // account, base and generation.
                if (command != PlaybackCommands.EDIT) {
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
                }
                return Futures.immediateFuture(
                    PlaybackCommands.edit(queue, args, owner, currentBase(), HubSessionManager.get(this@PlaybackService).generation()),
                )
            }
        }

        // The session is built on queue rather than the raw player, so controller commands go
        // through the logical queue.
        session = MediaSession.Builder(this, queue)
            .setSessionActivity(sessionActivity)
            .setCallback(callback)
            .build()

        player.addListener(object : Player.Listener {
            // Closes out the previous item before anything is reset: accrue and the event still
            // see the old track, which is replaced further down. The kind is error after a
            // failure, finish for auto or repeat transitions, and skip otherwise.
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                accrue()
                event(if (playbackFailed) "error" else if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) "finish" else "skip")
                Log.d("VeyroPlayback", "Track transition: reason=$reason, ref=${item?.mediaId}, index=${queue.logicalIndex}")
                // Tells the held-stream state which entry is now selected. If nothing remains
                // pending, the held item and demand are released too.
                streamResume.selected(AvailablePlayer.entry(item))
                if (streamResume.pending == null) {
                    queue.releaseHeld(true)
                    HubConnection.playbackDemand(false)
                }
                lastPosition = player.currentPosition.coerceAtLeast(0)
                playbackFailed = false
                track = item?.let(MusicTrack::from)
                context = queue.playbackContext
                // A new attempt id, zeroed counters and a fresh anchor start the listening record
                // for the new item. begin runs here only if audio is already playing; otherwise
                // onIsPlayingChanged starts it.
                attempt = UUID.randomUUID().toString()
                started = false
                listened = 0
                lastDuration = 0
                anchor = SystemClock.elapsedRealtime()
                if (player.isPlaying) begin()
                updateArtwork(item)
                wave.request()
                smart.request()
            }

            // Updates playingState and accrues before wasPlaying changes, so the interval just
            // ended is credited under the old state. Stopping records a progress event, while
            // starting clears the failure flag and begins the item.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playingState.value = isPlaying
                lastPosition = player.currentPosition.coerceAtLeast(0)
                accrue()
                wasPlaying = isPlaying
                if (isPlaying) {
                    playbackFailed = false
                    begin()
                } else event("progress")
                if (isPlaying) {
                    wave.request()
                    smart.request()
                }
            }

            // Any loss of play intent, including focus loss or a noisy output, clears the resume
            // intent of a held stream and pauses both refill helpers.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!playWhenReady) {
                    streamResume.intent(false)
                    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                        reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                    ) {
                        Log.d("VeyroPlayback", "System pause: reason=$reason")
                    }
                }
                if (playWhenReady) {
                    wave.request()
                    smart.request()
                } else {
                    wave.pause()
                    smart.pause()
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Keeps the position from before the jump for the next event. positionSeek marks a
                // user seek that stayed on the same entry.
                lastPosition = oldPosition.positionMs.coerceAtLeast(0)
                positionSeek = reason == Player.DISCONTINUITY_REASON_SEEK &&
                    AvailablePlayer.entry(oldPosition.mediaItem) == AvailablePlayer.entry(newPosition.mediaItem)
            }

            // Deferred and deduplicated through prepareNext, so many timeline changes in one loop
            // cause one refill request.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                handler.removeCallbacks(prepareNext)
                handler.post(prepareNext)
            }

            override fun onEvents(player: Player, events: Player.Events) {
                if (events.contains(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
                    handler.removeCallbacks(prepareNext)
                    handler.post(prepareNext)
                }
                if (events.containsAny(
                        Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_PLAY_WHEN_READY_CHANGED,
                        Player.EVENT_POSITION_DISCONTINUITY,
                        Player.EVENT_REPEAT_MODE_CHANGED,
                        Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    )
                ) {
                    // A plain seek within the same item is debounced before syncing.
                    save(
                        sync = events.containsAny(
                            Player.EVENT_REPEAT_MODE_CHANGED,
                            Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                            Player.EVENT_PLAY_WHEN_READY_CHANGED,
                            Player.EVENT_POSITION_DISCONTINUITY,
                            Player.EVENT_MEDIA_ITEM_TRANSITION,
                        ),
                        delayMs = if (positionSeek && !events.containsAny(
                                Player.EVENT_REPEAT_MODE_CHANGED,
                                Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                                Player.EVENT_PLAY_WHEN_READY_CHANGED,
                                Player.EVENT_MEDIA_ITEM_TRANSITION,
                            )
                        ) 250L else 0L,
                    )
                    // Cleared after every qualifying batch, so the debounce covers one seek only.
                    // A seek within the same song raises only a position discontinuity, which
                    // saves with sync true after 250 ms. A seek to another entry also carries a
                    // media item transition and saves at once.
                    positionSeek = false
                }
            }

            // At the end of the queue a finish is recorded unless the end followed a failure.
            // started is cleared so a later replay sends a new start.
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    if (!playbackFailed) event("finish")
                    started = false
                    wave.request()
                    smart.request()
                }
            }

            // Records the error and saves first, then sorts the failure. A network failure on a
            // streamed item is held for resume. Anything else releases the hold and then either
            // pauses on a decoder or sink code or skips to the next item.
            override fun onPlayerError(error: PlaybackException) {
                lastPosition = player.currentPosition.coerceAtLeast(0)
                playbackFailed = true
                event("error")
                save()
                val current = track ?: return
                val ownerAtFailure = owner
                val entryAtFailure = AvailablePlayer.entry(player.currentMediaItem)
                // Walks the whole cause chain, so an HTTP or login failure is found at any depth.
                val failureChain = generateSequence<Throwable>(error) { it.cause }.toList()
                val httpFailure = failureChain.filterIsInstance<Api.HttpFailure>().firstOrNull()
                val failedStatus = httpFailure?.status ?: 0
                val authRequired = failureChain.filterIsInstance<Api.LoginRequired>().firstOrNull()
                Log.w(
                    "VeyroPlayback",
                    "Audio failure: code=${error.errorCode}, status=$failedStatus, local=${resolvedLocal[current.ref] == true}",
                )
                val networkFailure = StreamResume.networkFailure(
                    error,
                    error.errorCode in setOf(
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    ),
                )
                if (resolvedLocal[current.ref] != true && networkFailure) {
                    // waiting stores the entry, owner, position and intent for resumeStream, and
                    // reports whether retries remain.
                    val retry = streamResume.waiting(entryAtFailure, ownerAtFailure, player.currentPosition, player.playWhenReady)
                    Log.d("VeyroPlayback", if (retry) "Stream is awaiting Hub confirmation" else "Stream retry budget exhausted; awaiting a relevant event")
                    // Once retries are spent, a wave hit by an upstream outage falls
                    // through to the skip path below instead of holding.
                    if (!context.startsWith("wave:") || retry || failedStatus !in setOf(502, 503, 504)) {
                        // Holding keeps the failed item selected and asks for demand only if a
                        // resumable stream can still retry.
                        queue.holdCurrent()
                        HubConnection.playbackDemand(streamResume.pending?.resume == true && retry)
                        if (retry) {
                            // Without a login failure, the HTTP failure (or a ConnectException
                            // wrapping the error) is reported. With one, a report is made only
                            // when the session snapshot is verified, and it is worded as a changed
                            // credential.
                            if (authRequired == null) {
                                HubConnection.sourceFailed(
                                    HubConnection.ticket(this@PlaybackService),
                                    httpFailure ?: ConnectException("Audio transport failed").apply {
                                        initCause(error)
                                    },
                                )
                                return
                            }
                            if (HubSessionManager.get(this@PlaybackService).snapshot().verified) {
                                HubConnection.sourceFailed(
                                    HubConnection.ticket(this@PlaybackService),
                                    ConnectException("Credential changed during streaming"),
                                )
                                return
                            }
                        }
                        return
                    }
                }
                // Not held for resume: the pending stream, any held item and the demand are all
                // dropped before choosing what to do.
                streamResume.clear()
                queue.releaseHeld()
                HubConnection.playbackDemand(false)
                // Decoder and audio sink failures hold the current item and pause
                // instead of moving on.
                if (error.errorCode in 4_000..5_999) {
                    queue.holdCurrent()
                    player.pause()
                    return
                }
                // The selection may have moved on since the failure; reviewUnavailable checks it and
                // then retries, hands off to the wave or skips to a playable item.
                scope.launch { reviewUnavailable(ownerAtFailure, current, entryAtFailure) }
            }
        })

        // Restore the saved queue off the main thread.
        val bootstrapOwner = owner
        // Captured so that a queue the user activates during the read is not overwritten by the
        // restore.
        val activationRevision = queue.contextRevision
        disk.execute {
            // Loads the local file index and the saved snapshot on the disk thread. A read or
            // parse failure leaves cached null, and nothing is restored.
            LocalFiles.read(this, bootstrapOwner)
            val cached = runCatching {
                Store(this@PlaybackService).use {
                    QueueSnapshot.parse(it.load(bootstrapOwner, "playback"))
                }
            }.getOrNull()
            handler.post {
                if (!destroyed && queue.contextRevision == activationRevision && queue.source.isEmpty() &&
                    player.mediaItemCount == 0 &&
                    // An account can change between the disk read and this main-thread
                    // restore. Never let the slower old-account load win that race.
                    owner == bootstrapOwner && owner == prefs.getString("owner", "") &&
                    cached != null
                ) {
                    runCatching {
                        // restoring suppresses saves and mutation reports while the snapshot is
                        // applied. It is cleared after the block whether or not apply threw.
                        restoring = true
                        cached.apply(queue, owner, currentBase())
                    }
                }
                restoring = false
            }
        }
    }

    /**
     * Fetches the cover for the current item and embeds it as JPEG artwork. A newer call cancels
     * the previous job, and the result is dropped if the account or current entry changed or the
     * item already has artwork.
     */
    internal fun updateArtwork(item: MediaItem?) {
        artworkJob?.cancel()
        if (item == null) return
        val track = MusicTrack.from(item) ?: return
        if (track.cover.isBlank()) return
        val requestOwner = owner
        val entry = AvailablePlayer.entry(item)
        artworkJob = scope.launch {
            val account = Account(
                currentBase(), owner,
                prefs.getLong("user_id", 0), "",
            )
            val image = artworkRepository.artwork(account, track.cover) ?: return@launch
            // First check, made before spending time on encoding.
            if (owner != requestOwner || AvailablePlayer.entry(player.currentMediaItem) != entry) return@launch
            // Encode the cover off the main thread.
            val bytes = withContext(Dispatchers.IO) {
                ByteArrayOutputStream().use { output ->
                    image.compress(Bitmap.CompressFormat.JPEG, 88, output)
                    output.toByteArray()
                }
            }
            // Checked again after the IO switch, because the selection can move while the image is
            // being encoded.
            val current = player.currentMediaItem ?: return@launch
            if (owner == requestOwner && AvailablePlayer.entry(current) == entry &&
                current.mediaMetadata.artworkData == null
            ) player.replaceMediaItem(
                player.currentMediaItemIndex,
                current.buildUpon().setMediaMetadata(
                    current.mediaMetadata.buildUpon()
                        .setArtworkData(bytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                        .build(),
                ).build(),
            )
        }
    }

    /**
     * Resumes a stream held for Hub confirmation at its saved position, provided
     * the current item and account still match the ones that failed.
     */
    internal fun resumeStream() {
        // take returns the pending stream only when it matches the current entry and owner.
        if (!HubConnection.online.value) return
        val pending = streamResume.take(AvailablePlayer.entry(player.currentMediaItem), owner)
        if (pending == null || owner != prefs.getString("owner", "")) return
        queue.releaseHeld()
        // Seeks back to the saved position and prepares again. Play or pause follows the intent
        // captured at the failure or updated since.
        player.seekTo(pending.position)
        player.prepare()
        if (pending.resume) player.play() else player.pause()
        Log.d("VeyroPlayback", "Interrupted stream prepared after confirmation: resume=${pending.resume}")
        HubConnection.playbackDemand(false)
    }

    /**
     * Adds the time since the last call while playing, capped at 30 s per call. With anchor at
     * 10_000 and now at 55_000 it adds 30_000, not 45_000; a reading before anchor adds 0.
     */
    internal fun accrue() {
        val now = SystemClock.elapsedRealtime()
        val elapsed = (now - anchor).coerceIn(0, 30_000)
        if (wasPlaying) listened += elapsed
        anchor = now
    }

    /**
     * Sends the start event once per item. If it was recorded, the track is merged into recent
     * history on disk, marked pending, with the event's timestamp and id.
     */
    private fun begin() {
        val current = track
        if (started || current == null) return
        unavailableFailures = 0
        started = true
        val value = event("start")
        if (value != null) {
            val target = owner
            disk.execute {
                Store(this).use {
                    it.mergeRecent(
                        target,
                        JSONArray().put(
                            current.copy(entryId = "").json()
                                .put("last_played_at", value.getString("ts"))
                                .put("event_id", value.getString("event_id"))
                                .put("pending", true),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Builds a listening event, queues it to disk, schedules NativeSync and returns it, or returns
     * null when nothing is recorded. Only started items qualify, except that skip and error are
     * also sent for an unstarted item in a wave context. Nothing is sent when owner is blank or no
     * longer the stored account.
     */
    internal fun event(kind: String): JSONObject? {
        val current = track ?: return null
        if (!started && !(kind in setOf("skip", "error") && context.startsWith("wave:"))) return null
        if (owner.isBlank() || owner != prefs.getString("owner", "")) return null
        accrue()
        // The player's duration is used only while the player still shows this track.
        if (player.currentMediaItem?.mediaId == current.ref && player.duration > 0) lastDuration = player.duration
        // With lastDuration at 215_000, duration_s is 215.0; without a known duration the track's
        // own seconds are used. Both reported times are capped at one day in seconds.
        val seconds = (if (lastDuration > 0) lastDuration / 1000.0 else current.seconds)
        val sent = JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("ts", Instant.now().toString())
            .put("kind", kind)
            .put("ref", current.ref)
            .put("playback_id", attempt)
            .put("device_id", prefs.getString("device_id", ""))
            .put("listened_ms", listened)
            .put("position_s", (lastPosition / 1000.0).coerceAtMost(86_400.0))
            .put("duration_s", seconds.toDouble().coerceIn(0.0, 86_400.0))
            .put("context", context.take(128))
            .put("client", "app/${BuildConfig.VERSION_NAME}")
            .put("track_metadata", current.listeningMetadata())
        if (current.song.isNotBlank()) sent.put("nd_song_id", current.song)
        if (current.libraryId > 0) sent.put("track_id", current.libraryId)
        val target = owner
        // The disk thread writes under the owner captured here, even if the account changes before
        // the task runs.
        disk.execute {
            Store(this).use { it.event(target, sent) }
            NativeSync.schedule(this)
        }
        return sent
    }

    /**
     * Serializes the playback order, combining each item's stored track JSON with its entry and
     * queue flags, then hands the snapshot to ResumeSync and writes it to disk. Returns early
     * during a restore or when owner is not the stored account.
     */
    internal fun save(queueChanged: Boolean = false, sync: Boolean = false, delayMs: Long = 0) {
        if (restoring || owner.isBlank() || owner != prefs.getString("owner", "")) return
        val items = queue.playbackSource()
        val serialized = items.mapNotNull { item ->
            val stored = item.mediaMetadata.extras?.getString("track") ?: return@mapNotNull null
            runCatching {
                JSONObject(stored)
                    .put("entry_id", AvailablePlayer.entry(item))
                    .put("queued", item.mediaMetadata.extras?.getBoolean("queue_manual") == true)
                    .put("queue_next", item.mediaMetadata.extras?.getBoolean("queue_next") == true)
            }.getOrNull()
        }
        // If the serialized count differs from the logical source size, for example because an
        // item has no parseable track JSON, nothing is saved at all.
        if (serialized.size != queue.source.size) {
            Log.w("VeyroPlayback", "Skipped queue snapshot with invalid track metadata")
            return
        }
        val entries = items.map(AvailablePlayer::entry)
        // The saved index is relative to playback order: the logical current entry is looked up
        // there, and 0 is used if it is absent.
        val currentEntry = queue.source.getOrNull(queue.logicalIndex)?.let(AvailablePlayer::entry)
        val currentIndex = entries.indexOf(currentEntry).coerceAtLeast(0)
        val logicalPosition = queue.logicalPosition
        val playNext = items.filter { it.mediaMetadata.extras?.getBoolean("queue_next") == true }.map(AvailablePlayer::entry)
        val manual = items.filter { it.mediaMetadata.extras?.getBoolean("queue_manual") == true }.map(AvailablePlayer::entry)
        val owner = owner
        val snapshot = JSONObject()
            .put("tracks", JSONArray(serialized))
            .put("index", currentIndex)
            .put("entry_ids", JSONArray(entries))
            .put("original_order", JSONArray(queue.originalSource().map(AvailablePlayer::entry)))
            .put("manual_entries", JSONArray(manual))
            .put("next_entries", JSONArray(playNext))
            .put("position_ms", logicalPosition)
            .put("repeat", player.repeatMode)
            .put("shuffle", player.shuffleModeEnabled)
            .put("context", queue.playbackContext)
        // Handed to ResumeSync before the disk write, with the combined change flag and the
        // debounce delay chosen in onEvents.
        if (::continuation.isInitialized) continuation.changed(snapshot, queueChanged || sync, delayMs)
        val value = snapshot.toString()
        disk.execute {
            // The last argument tells the store whether the snapshot has any tracks.
            Store(this).use { it.savePlayback(owner, value, queueChanged, serialized.isNotEmpty()) }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep running only while playback is meant to continue with a non-empty queue.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    /**
     * Marks destroyed first and stops the helpers and all posted work. It then records an
     * interrupted event and saves while the player is still usable. The session, player and disk
     * executor are released last, so the writes queued by event and save are still accepted.
     */
    override fun onDestroy() {
        destroyed = true
        artworkJob?.cancel()
        artworkRepository.close()
        HubConnection.playbackDemand(false)
        wave.cancel()
        smart.cancel()
        streamResume.clear()
        // Removes tick, sleepWake, prepareNext and any posted saves in one call.
        handler.removeCallbacksAndMessages(null)
        lastPosition = player.currentPosition.coerceAtLeast(0)
        event("interrupted")
        started = false
        save()
        scope.cancel()
        session?.release()
        session = null
        player.release()
        disk.shutdown()
        Log.d("VeyroPlayback", "Playback service released")
        super.onDestroy()
    }
}
