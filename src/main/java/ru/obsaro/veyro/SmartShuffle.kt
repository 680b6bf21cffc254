/*
 * Drives a server-backed Smart Shuffle of the player queue. start fetches a collection, asks the
 * server for an order and rewrites the queue with it; request keeps fetching recommendations
 * anchored after the last played own track and splices them in; react sends add or hide feedback
 * for a recommended track; stop rebuilds a plain queue. Every coroutine captures epoch, the
 * account from identity and the queue's contextRevision, and drops its result when any of them has
 * changed. The shared fields are read and written by these methods and their coroutines without
 * locking.
 */
package ru.obsaro.veyro

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * fetch takes a path and an optional JSON body (null here for reads); state reports a busy flag
 * and a message, where an empty message means no error; sleep is injectable and defaults to delay.
 */
internal class SmartShuffle(
    private val scope: CoroutineScope,
    private val player: Player,
    private val queue: AvailablePlayer,
    private val identity: () -> String,
    private val online: () -> Boolean,
    private val owner: () -> String,
    private val base: () -> String,
    private val fetch: suspend (String, JSONObject?) -> JSONObject,
    private val state: (Boolean, String) -> Unit,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    companion object {
        /**
         * Library tracks are keyed as "lib:<libraryId>" when the id is positive, for example 42
         * gives "lib:42"; other tracks use song, or ref when song is blank.
         */
        private fun trackKey(track: MusicTrack): String = if (track.libraryId > 0) {
            "lib:${track.libraryId}"
        } else {
            track.song.ifBlank { track.ref }
        }

        /**
         * Own tracks tagged by start store after = id(track), so their id stays stable after
         * retagging. Recommended tracks, and tracks without smart info, fall back to trackKey.
         */
        fun id(track: MusicTrack) = track.smart?.takeIf { !it.recommended }?.after?.takeIf { it.isNotBlank() } ?: trackKey(track)
    }

    // Incremented by every cancel; coroutines compare it with their captured generation before
    // applying anything.
    private var epoch = 0L
    private var job: Job? = null
    // True while a start coroutine runs. It makes pause a no-op and is cleared in finally only
    // when no cancel happened meanwhile.
    private var starting = false
    // Server session id in use; blank means no Smart session is known.
    private var session = ""
    private var account = ""
    // Anchor id of the last successful next request. Together with pending it decides whether
    // request must fetch again.
    private var lastAt = ""
    // Anchor at which requests were blocked; while blocked stays set, request skips that same
    // anchor.
    private var blockedAt = ""
    private var blocked = false
    // Set from the server's "pending" flag. It keeps request polling for the same anchor.
    private var pending = false
    // Queue source object recorded by stop; stop returns early when the source is still that same
    // object and nothing is running.
    private var plainQueue: List<MediaItem>? = null
    // Refs with a react call in flight, so repeated taps are ignored until it finishes.
    private val actions = mutableSetOf<String>()
    // Refs hidden during this session; insert never re-adds them.
    private val hidden = mutableSetOf<String>()
    // contextRevision captured by the last start or request; a mismatch means the queue context
    // changed since.
    private var requestRevision = -1L
    private var startingContext = ""
    // Set only by an automatic start, so a later 404 does not trigger a second restart until a
    // manual start.
    private var restarted = false

    // Full reset. Bumping epoch makes running coroutines discard their results; the queue itself
    // is left untouched.
    fun cancel() {
        starting = false
        restarted = false
        epoch++
        job?.cancel()
        job = null
        lastAt = ""
        pending = false
        blocked = false
        session = ""
        actions.clear()
        hidden.clear()
        state(false, "")
    }

    // Stops polling but keeps session, lastAt and pending so request can resume later; a running
    // start is not interrupted.
    fun pause() {
        if (starting) return
        job?.cancel()
        job = null
        state(false, "")
    }

    fun stop() {
        if (!starting && session.isBlank() && plainQueue === queue.source) return
        // Cancels first so an in-flight reply cannot rewrite the queue after it is restored.
        cancel()
        val entries = queue.source.associateWith { MusicTrack.from(it) }
        // When no item carries smart info, there is nothing to strip; the current source is only
        // recorded.
        if (entries.values.all { it?.smart == null }) {
            plainQueue = queue.source
            return
        }
        val activeKey = AvailablePlayer.entry(player.currentMediaItem)
        val active = queue.source.firstOrNull { AvailablePlayer.entry(it) == activeKey }
        val original = queue.originalSource()
        // A recommended active item is not in originalSource, so the baseline becomes that item
        // followed by the original items still ahead in the queue.
        val baseline = if (entries[active]?.smart?.recommended == true) {
            val futureKeys = queue.source.drop(queue.logicalIndex + 1).map { AvailablePlayer.entry(it) }.toSet()
            listOfNotNull(active) + original.filter { AvailablePlayer.entry(it) in futureKeys }
        } else {
            original
        }
        // Items ahead that were queued with queue_next are lifted out and placed right after the
        // active item.
        val future = queue.source.drop(queue.logicalIndex + 1).filter { it.mediaMetadata.extras?.getBoolean("queue_next") == true }
        val futureKeys = future.map { AvailablePlayer.entry(it) }.toSet()
        val providerFree = baseline.filter { AvailablePlayer.entry(it) !in futureKeys }
        // For example, providerFree [A, B, C] with B active and future [X] gives [A, B, X, C]. An
        // active item that is not found maps to 0, which puts future after the first item.
        val position = providerFree.indexOfFirst { AvailablePlayer.entry(it) == activeKey }.coerceAtLeast(0)
        // Recommended items are dropped unless they are the active entry or were queued manually.
        val restored = (providerFree.take(position + 1) + future + providerFree.drop(position + 1)).filter { item ->
            AvailablePlayer.entry(item) == activeKey ||
                entries[item]?.smart?.recommended != true ||
                item.mediaMetadata.extras?.getBoolean("queue_manual") == true
        }.map { item ->
            val track = entries[item] ?: return@map item
            // Strips smart from the stored track JSON and restores its own context, so the item no
            // longer counts as part of the session.
            val smart = track.smart ?: return@map item
            item.buildUpon().setMediaMetadata(
                item.mediaMetadata.buildUpon().setExtras(
                    Bundle(item.mediaMetadata.extras).apply {
                        putString("track", track.copy(smart = null).json().toString())
                        putString("context", smart.context)
                    },
                ).build(),
            ).build()
        }
        // The resulting source object is remembered so that a repeated stop returns early.
        queue.smartOrder(restored)
        plainQueue = queue.source
    }

    fun start(context: String, title: String = "", automatic: Boolean = false) {
        // A duplicate call for the same context, account and revision while start is still running
        // is ignored.
        if (starting && job?.isActive == true && startingContext == context && account == identity() && requestRevision == queue.contextRevision) return
        cancel()
        // cancel has just cleared restarted; only an automatic start sets it again.
        restarted = automatic
        val generation = epoch
        val user = identity()
        val revision = queue.contextRevision
        account = user
        starting = true
        startingContext = context
        requestRevision = revision
        job = scope.launch {
            state(true, "")
            try {
                // Failed requirements throw into the catch below, which reports an error and
                // leaves the queue unchanged.
                require(online()) { "Smart Shuffle requires a connection" }
                val health = fetch("/healthz", null)
                val capabilities = health.optJSONArray("capabilities") ?: JSONArray()
                val names = (0 until capabilities.length()).map { capabilities.optString(it) }
                // The liked list and playlists need different server capabilities.
                val capability = if (context == "liked") "smart_shuffle_v1" else "smart_shuffle_hub_playlists_v1"
                require(capability in names) { "Smart Shuffle is unavailable on this server" }
                // Non-liked contexts use the part after the first colon as the playlist id;
                // without a colon the whole string is used.
                val source = fetch(if (context == "liked") "/api/nd/liked" else "/api/playlists/${Api.encode(context.substringAfter(':'))}", null)
                val songs = MusicTrack.list(source.optJSONArray("tracks") ?: source.optJSONArray("songs"))
                // The collection must hold between 1 and 3750 tracks.
                require(songs.isNotEmpty() && songs.size <= 3750) { "This collection cannot fit a Smart queue" }
                // The playing track is sent as current only when it belongs to the collection.
                val currentSong = player.currentMediaItem?.let { MusicTrack.from(it) }?.takeIf { track -> songs.any { trackKey(it) == trackKey(track) } }
                val body = JSONObject().put("context", context).put("title", title).put("client", "app/${BuildConfig.VERSION_NAME}")
                    .put("songs", JSONArray(songs.map(::id)))
                    .put("current", currentSong?.let(::trackKey))
                val reply = fetch("/api/smart-shuffle/start", body)
                ensureActive()
                // The reply is discarded if a cancel, account switch or queue change happened; the
                // busy flag is cleared only while this start is still current.
                if (epoch != generation || identity() != user || queue.contextRevision != revision) {
                    if (epoch == generation) state(false, "")
                    return@launch
                }
                val nextSession = reply.getString("session_id")
                val own = reply.getJSONArray("own")
                val byId = songs.associateBy(::id)
                // own must be a permutation of the collection ids. For ids {a, b, c}, [c, a, b]
                // passes, [c, a] fails on size, and an unknown id fails here.
                val ordered = (0 until own.length()).map { byId[own.getString(it)] ?: error("Unknown own track") }
                require(ordered.size == byId.size && ordered.distinctBy(::id).size == ordered.size) { "Incomplete Smart order" }
                val smart = SmartInfo(
                    session = nextSession,
                    context = context,
                    recommended = false,
                    title = reply.optString("title", title),
                    editable = context == "liked" || source.optBoolean("can_edit"),
                )
                // With shuffle on, only the current item counts as played; otherwise everything up
                // to logicalIndex does.
                val playedItems = if (player.shuffleModeEnabled) {
                    listOfNotNull(player.currentMediaItem)
                } else {
                    queue.source.take(queue.logicalIndex + 1)
                }
                val played = playedItems.mapNotNull { MusicTrack.from(it)?.let { track -> trackKey(track) } }.toSet()
                // With shuffle on, the upcoming items follow the player's shuffle order after the
                // current index.
                val futureItems = if (player.shuffleModeEnabled) {
                    AvailablePlayer.order(player).dropWhile { it != player.currentMediaItemIndex }.drop(1).map { player.getMediaItemAt(it) }
                } else {
                    queue.source.drop(queue.logicalIndex + 1)
                }
                // Of the upcoming items, only manually queued ones survive; the rest are replaced
                // by the server order.
                val manual = futureItems.filter { it.mediaMetadata.extras?.getBoolean("queue_manual") == true }
                val current = ordered.associateBy(::id)
                // Played items stay in place with their entry keys, tagged as own when they belong
                // to the collection.
                val result = playedItems.map { item ->
                    val track = MusicTrack.from(item) ?: return@map item
                    AvailablePlayer.tagged(
                        track.copy(smart = current[trackKey(track)]?.let { smart.copy(after = id(it)) })
                            .item(owner(), base(), context),
                        AvailablePlayer.entry(item),
                    )
                }.toMutableList().apply {
                    addAll(manual)
                    // The server order follows, minus played tracks. Played {a} with order [c, a,
                    // b] appends [c, b].
                    addAll(ordered.filter { id(it) !in played }.map { track ->
                        track.copy(smart = smart.copy(after = id(track))).item(owner(), base(), context)
                    })
                }
                val merged = insert(result, reply, smart)
                // Session fields are set only after the queue is fully built, so a failure above
                // leaves them cleared by cancel.
                session = nextSession
                lastAt = ""
                pending = reply.optBoolean("pending")
                blocked = false
                queue.smartOrder(merged)
                state(false, "")
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // an error.
                throw exception
            } catch (_: Exception) {
                if (epoch == generation && identity() == user) state(false, "Не удалось включить Smart Shuffle. Очередь сохранена.")
            } finally {
                if (epoch == generation) starting = false
            }
        }
    }

    // Splices recommendations after their anchor items. A bad slot (negative or repeated) or a
    // blank ref throws and aborts the whole merge.
    private fun insert(items: List<MediaItem>, reply: JSONObject, smart: SmartInfo): MutableList<MediaItem> {
        val recommendations = reply.optJSONArray("recs") ?: JSONArray()
        val result = items.toMutableList()
        val seen = items.map { it.mediaId }.toMutableSet()
        val slots = mutableSetOf<Int>()
        for (index in 0 until recommendations.length()) {
            val json = recommendations.getJSONObject(index)
            val track = MusicTrack.parse(json)
            val anchor = json.getString("after")
            val slot = json.getInt("slot")
            require(slot >= 0 && slots.add(slot) && track.ref.isNotBlank()) { "Invalid recommendation slot" }
            val position = result.indexOfFirst { MusicTrack.from(it)?.let(::id) == anchor }
            // A recommendation is skipped when its anchor is absent, its ref was hidden, or its
            // ref is already a mediaId in the queue or was used by an earlier recommendation.
            if (position < 0 || track.ref in hidden || !seen.add(track.ref)) continue
            val activeStart = result.indexOfFirst { AvailablePlayer.entry(it).isNotBlank() && AvailablePlayer.entry(it) == AvailablePlayer.entry(player.currentMediaItem) }
            // Anchors before the playing item are skipped so nothing lands behind playback; when
            // the playing item is not found, activeStart is -1 and nothing is skipped.
            if (position < activeStart) continue
            var insert = position + 1
            // Manual items right after the anchor keep their place. In [A, M1, M2, B] with anchor
            // A and M items manual, the recommendation goes before B.
            while (insert < result.size && result[insert].mediaMetadata.extras?.getBoolean("queue_manual") == true) insert++
            result.add(insert, track.copy(smart = smart.copy(recommended = true, after = anchor, slot = slot)).item(owner(), base(), "smart:${smart.session}"))
        }
        // The whole queue, recommendations included, may hold at most 5000 items.
        require(result.size <= 5000) { "Smart queue exceeds continuation capacity" }
        return result
    }

    fun request(recovered: Boolean = false) {
        // Session info comes from the first tagged item. With none left, a known session is
        // cancelled.
        val smart = queue.source.firstNotNullOfOrNull { MusicTrack.from(it)?.smart }
        if (smart == null) {
            if (session.isNotBlank()) cancel()
            return
        }
        if (!player.playWhenReady) {
            pause()
            return
        }
        if (recovered || requestRevision != queue.contextRevision) blocked = false
        // A running poll for a stale revision, account or session is cancelled; a running start is
        // left alone.
        if (job?.isActive == true && !starting && (requestRevision != queue.contextRevision || account != identity() || session != smart.session)) {
            job?.cancel(); job = null
        }
        if (job?.isActive == true) return
        if (!online()) return
        // A new session or account resets lastAt and forces a fetch through pending.
        if (session != smart.session || account != identity()) {
            session = smart.session
            account = identity()
            lastAt = ""
            pending = true
        }
        val played = queue.source.take(queue.logicalIndex + 1)
        // The anchor is the id of the last played own track, or empty when none has been played.
        val at = played.lastOrNull { MusicTrack.from(it)?.smart?.recommended == false }?.let { MusicTrack.from(it) }?.let(::id).orEmpty()
        if (blocked && at == blockedAt) return
        blocked = false
        if (at == lastAt && !pending) return
        val generation = epoch
        val user = identity()
        var sid = session
        var revision = queue.contextRevision
        requestRevision = revision
        // The coroutine is started lazily so that job already holds it before its body can run.
        val jobToStart = scope.launch(start = CoroutineStart.LAZY) {
            var tag: SmartInfo = smart
            // At most three attempts, waiting 1 s after the first and 3 s after later ones.
            repeat(3) { attempt ->
                val wait = longArrayOf(1_000L, 3_000L)[attempt.coerceAtMost(1)]
                val delayed = try {
                    val reply = fetch("/api/smart-shuffle/${Api.encode(sid)}/next", JSONObject().put("played", JSONArray()).put("at", at))
                    ensureActive()
                    if (epoch != generation || identity() != user) return@launch
                    if (session != sid) return@launch
                    if (queue.contextRevision != revision) return@launch
                    if (!player.playWhenReady) return@launch
                    val nextSession = reply.getString("session_id")
                    // On a fork, the queue, session, revision and tag are moved to the new id
                    // before merging.
                    if (nextSession != sid) {
                        // The server may fork the session; accept only a well-formed fork of the current one.
                        require(reply.optString("forked_from") == sid && Regex("[A-Za-z0-9_-]{1,64}").matches(nextSession)) { "Invalid Smart session" }
                        queue.remapGeneratorSession("smart", sid, nextSession)
                        sid = nextSession
                        session = nextSession
                        tag = smart.copy(session = nextSession)
                        revision = queue.contextRevision
                        requestRevision = revision
                    }
                    queue.smartOrder(insert(queue.source, reply, tag))
                    // If playback ended while waiting for more items, it advances onto the newly
                    // added one.
                    if (player.playbackState == Player.STATE_ENDED && player.hasNextMediaItem()) {
                        player.seekToNextMediaItem()
                        player.prepare()
                    }
                    lastAt = at
                    pending = reply.optBoolean("pending")
                    state(false, "")
                    // While the server reports pending, the loop sleeps and polls again within the
                    // three attempts.
                    if (!pending) return@launch
                    wait
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    if (epoch != generation || identity() != user || session != sid || queue.contextRevision != revision || !player.playWhenReady) return@launch
                    // 404 triggers one automatic start. job is cleared first so start's cancel
                    // does not cancel this coroutine.
                    if (exception is Api.HttpFailure && exception.status == 404 && !restarted) {
                        job = null
                        start(smart.context, smart.title, automatic = true)
                        return@launch
                    }
                    // Non-network failures block this anchor and report a message.
                    if (!StreamResume.networkFailure(exception, false)) {
                        blocked = true
                        blockedAt = at
                        state(false, "Не удалось обновить рекомендации. Очередь сохранена.")
                        return@launch
                    }
                    // Network failures retry after the larger of the planned wait and the server's
                    // Retry-After.
                    maxOf(wait, (exception as? Api.HttpFailure)?.retryAfterMillis ?: 0L)
                }
                // After the third attempt, or once offline or paused, the anchor is blocked until
                // the next played own track changes it.
                if (attempt >= 2 || !online() || !player.playWhenReady) {
                    blocked = true
                    blockedAt = at
                    return@launch
                }
                sleep(delayed)
            }
        }
        job = jobToStart
        jobToStart.start()
    }

    fun react(reference: String, add: Boolean) {
        val track = queue.source.firstNotNullOfOrNull { item ->
            MusicTrack.from(item)?.takeIf { it.ref == reference && it.smart?.recommended == true }
        } ?: return
        val smart = track.smart ?: return
        if (!actions.add(reference)) return
        val generation = epoch
        val user = identity()
        scope.launch {
            try {
                // Adding within the liked context stars the track first; if that fails, the
                // feedback call is not sent.
                if (add && smart.context == "liked") {
                    fetch("/api/star", JSONObject().put("targets", JSONArray().put(JSONObject().put("target_type", "track").put("ref", track.ref))).put("unstar", false).put("event_id", UUID.randomUUID().toString()).put("client", "app/${BuildConfig.VERSION_NAME}"))
                }
                fetch("/api/smart-shuffle/${Api.encode(smart.session)}/${if (add) "add" else "hide"}", JSONObject().put("ref", reference))
                ensureActive()
                if (epoch != generation || identity() != user) return@launch
                if (!add) hidden.add(reference)
                val activeEntry = AvailablePlayer.entry(player.currentMediaItem)
                val updated = queue.source.mapNotNull { item ->
                    if (item.mediaId == reference) {
                        // Hide removes the item unless it is playing, in which case it is kept
                        // with its smart info removed and skipped below; add retags it as an own
                        // track, keeping its entry key.
                        if (!add && AvailablePlayer.entry(item) != activeEntry) {
                            return@mapNotNull null
                        }
                        AvailablePlayer.tagged(track.copy(smart = smart.takeIf { add }?.copy(recommended = false)).item(owner(), base(), smart.context), AvailablePlayer.entry(item))
                    } else {
                        item
                    }
                }
                queue.smartOrder(updated)
                if (!add && player.currentMediaItem?.mediaId == reference) queue.seekToNextMediaItem()
                state(false, "")
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (epoch == generation && identity() == user) state(false, "Сервер не подтвердил действие. Повторите после восстановления сети.")
            } finally {
                // The ref is released only when no cancel happened, since cancel already cleared
                // actions.
                if (epoch == generation) actions.remove(reference)
            }
        }
    }
}
