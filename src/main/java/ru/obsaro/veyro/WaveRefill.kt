/*
 * Keeps a "wave:" playback queue topped up with server recommendations while the player is set to
 * play. request() checks the context, identity and play state, counts the automatic tracks still
 * ahead, and launches at most one coroutine. That coroutine calls fetch, rejects stale replies by
 * comparing against snapshots taken at launch, and passes the new tracks to
 * queue.replaceRecommendations. The session and bookkeeping fields are shared between the public
 * methods and the coroutine; cancel() clears them, while block() and pause() only stop the job.
 * unavailable() is the path taken after a track fails to play.
 */
package ru.obsaro.veyro

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * sleep defaults to coroutine delay and performs every retry pause, so replacing it changes all
 * backoff timing.
 */
internal class WaveRefill(
    private val scope: CoroutineScope,
    private val player: Player,
    private val queue: AvailablePlayer,
    private val identity: () -> String,
    private val online: () -> Boolean,
    private val fetch: suspend (session: String, plays: List<String>, currentRef: String) -> JSONObject,
    private val failure: (Throwable) -> Unit,
    private val waiting: (Boolean) -> Unit,
    private val sleep: suspend (Long) -> Unit = { delay(it) }
) {
    // The single in-flight refill; any earlier job is cancelled before a new one is assigned.
    private var job: Job? = null
    // Identity value that the remaining state belongs to; when identity() changes, everything is
    // reset.
    private var key = ""
    private var original = ""
    // The id after "wave:"; it can be replaced when the server returns an accepted fork.
    private var session = ""
    private var unavailable = ""
    // Holds "entry|contextRevision" from the last applied fetch, so a repeat request for the same
    // item and revision does nothing.
    private var prepared = ""
    // Once set, all requests stop until a recovered or revised request, or cancel(), clears it.
    private var exhausted = false
    // -1 means no revision has been captured; otherwise it holds the contextRevision that the
    // current request state was built against.
    private var requestRevision = -1L

    // Full reset, used whenever the context or identity no longer matches the stored session.
    fun cancel() {
        job?.cancel()
        job = null
        key = ""
        original = ""
        session = ""
        exhausted = false
        unavailable = ""
        prepared = ""
        requestRevision = -1L
        waiting(false)
    }

    // Unlike cancel(), keeps the session and reports waiting(true); only a recovered or revised
    // request clears exhausted.
    fun block() {
        job?.cancel()
        job = null
        exhausted = true
        waiting(true)
    }

    // Keeps session and prepared, so resuming on the same item and revision does not fetch again.
    fun pause() {
        job?.cancel()
        job = null
        waiting(false)
    }

    fun unavailable() {
        val context = queue.playbackContext
        if (!context.startsWith("wave:") || !player.playWhenReady) return
        val identity = identity()
        if (key != identity || context != "wave:$session") {
            cancel()
            key = identity
            original = context
            session = context.removePrefix("wave:")
        }
        // Remembered so the coroutine can skip this item once new tracks exist, if no next item is
        // available now.
        unavailable = AvailablePlayer.entry(player.currentMediaItem)
        Log.d("VeyroPlayback", "Wave source unavailable: session=$session, index=${queue.logicalIndex}")
        // With a next item available, skip right away; otherwise unavailable stays set for the
        // refill to handle.
        if (player.hasNextMediaItem()) {
            player.seekToNextMediaItem()
            player.prepare()
            unavailable = ""
        }
        prepared = ""
        exhausted = false
        request(recovered = true)
    }

    fun request(recovered: Boolean = false) {
        val context = queue.playbackContext
        if (!context.startsWith("wave:")) {
            cancel()
            return
        }
        if (!player.playWhenReady) {
            pause()
            return
        }
        val current = identity()
        // Resets when the identity changed, or when the context is neither the captured original
        // nor the current (possibly forked) session.
        if (key != current ||
            (context != original && context != "wave:$session")
        ) {
            cancel()
            key = current
            original = context
            session = context.substringAfter("wave:")
        } else if (job?.isActive == true) {
            // An active job for the same revision is kept; a newer revision restarts it.
            if (requestRevision == queue.contextRevision) return
            job?.cancel()
            job = null
        }
        // Example: requestRevision 4 with contextRevision 5 gives revised true, which clears
        // exhausted and skips the three-track check below.
        val revised = requestRevision >= 0 && requestRevision != queue.contextRevision
        if (recovered || revised) {
            exhausted = false
            prepared = ""
        }
        if (requestRevision < 0) requestRevision = queue.contextRevision
        if (exhausted || !online()) return
        // Manually queued items do not count. For example, logicalIndex 2 with seven items, one of
        // them manual, leaves three visible items ahead, so no fetch happens.
        val visible = queue.source.drop(queue.logicalIndex + 1)
            .filterNot { it.mediaMetadata.extras?.getBoolean("queue_manual") == true }
        if (visible.size >= 3 && !revised) return
        val state = "${AvailablePlayer.entry(player.currentMediaItem)}|${queue.contextRevision}"
        if (prepared == state) return
        // Snapshots the coroutine compares against to detect that the queue moved on during the
        // fetch.
        val owner = key
        val contextAtStart = original
        var contextRevisionAtStart = queue.contextRevision
        requestRevision = contextRevisionAtStart
        val logicalIndexAtStart = queue.logicalIndex
        val activeJob = scope.launch(start = CoroutineStart.LAZY) {
            Log.d("VeyroPlayback", "Wave refill started: session=$session, queue=${queue.source.size}, index=${queue.logicalIndex}")
            // Shared counter for pending retries and network-failure retries
            var attempt = 0
            while (true) {
                // Checked on every pass, including after retry sleeps.
                if (!isActive || !player.playWhenReady || identity() != owner) return@launch
                val ownSource = queue.source.drop(queue.logicalIndex + 1)
                    .filterNot { it.mediaMetadata.extras?.getBoolean("queue_manual") == true }
                val ownEntries = ownSource.map { AvailablePlayer.entry(it) }.toSet()
                try {
                    val payload = fetch(
                        session,
                        ownSource.map(MediaItem::mediaId).take(50),
                        player.currentMediaItem?.mediaId.orEmpty()
                    )
                    ensureActive()
                    val currentContext = queue.playbackContext
                    // The reply is dropped if the identity, revision, play state or context
                    // changed while fetch was suspended.
                    if (identity() != owner || key != owner || queue.contextRevision != contextRevisionAtStart || !player.playWhenReady ||
                        (currentContext != contextAtStart && currentContext != "wave:$session")
                    ) return@launch
                    // The server may fork the session; only accept a well-formed fork of the current one
                    val returnedSession = payload.getString("session_id")
                    // A different session id is accepted only when forked_from names the current
                    // session and the id is 16 lowercase hex characters.
                    if (returnedSession != session &&
                        (payload.optString("forked_from") != session || !returnedSession.matches(Regex("[a-f0-9]{16}")))
                    ) throw IllegalArgumentException("Invalid wave session")
                    // Queue items tagged with the old session are remapped, and the revision
                    // snapshots are re-read so the later staleness checks compare against the
                    // post-remap value.
                    if (returnedSession != session) {
                        queue.remapGeneratorSession("wave", session, returnedSession)
                        session = returnedSession
                        original = "wave:$session"
                        contextRevisionAtStart = queue.contextRevision
                        requestRevision = contextRevisionAtStart
                    }
                    // Skip tracks that were already played since the request started
                    val startedEntries = queue.source.take(queue.logicalIndex + 1).drop(logicalIndexAtStart)
                        .map(MediaItem::mediaId).toSet()
                    val returned = MusicTrack.list(payload.getJSONArray("tracks"))
                        .filterNot { it.ref in startedEntries }
                    session = returnedSession
                    exhausted = false
                    prepared = "${AvailablePlayer.entry(player.currentMediaItem)}|${queue.contextRevision}"
                    // Empty pending replies are polled up to three times, at 1 s, 3 s and 10 s;
                    // prepared is cleared so a new request is not blocked meanwhile.
                    if (returned.isEmpty() && payload.optBoolean("pending") && attempt < 3) {
                        prepared = ""
                        sleep(longArrayOf(1_000, 3_000, 10_000)[attempt])
                        attempt++
                        continue
                    }
                    if (returned.isEmpty()) {
                        // If the reply is still pending after the polls, exhausted stays false and
                        // a later request can try again; otherwise the old automatic entries are
                        // removed.
                        exhausted = !payload.optBoolean("pending")
                        if (exhausted) {
                            queue.replaceRecommendations(ownEntries, emptyList())
                        }
                        waiting(false)
                        return@launch
                    }
                    // Replaces the previously visible automatic entries, tagging the new items
                    // with the current item's owner and base extras.
                    queue.replaceRecommendations(ownEntries, returned.map {
                        it.item(
                            player.currentMediaItem?.mediaMetadata?.extras?.getString("owner").orEmpty(),
                            player.currentMediaItem?.mediaMetadata?.extras?.getString("base").orEmpty(),
                            "wave:$session"
                        )
                    })
                    // Playback that ended, or an item marked unavailable, advances now that the
                    // new tracks exist.
                    if (player.playbackState == Player.STATE_ENDED ||
                        AvailablePlayer.entry(player.currentMediaItem) == unavailable
                    ) {
                        if (player.hasNextMediaItem()) {
                            player.seekToNextMediaItem()
                            player.prepare()
                            unavailable = ""
                        }
                    }
                    Log.d(
                        "VeyroPlayback",
                        "Wave refill applied: session=$session, tracks=${returned.map(MusicTrack::ref)}, queue=${queue.source.size}, index=${queue.logicalIndex}"
                    )
                    waiting(false)
                    return@launch
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (identity() != owner || key != owner || queue.contextRevision != contextRevisionAtStart || !player.playWhenReady) return@launch
                    // A 404 ends the wave without calling failure.
                    if (error is Api.HttpFailure && error.status == 404) {
                        exhausted = true
                        waiting(false)
                        return@launch
                    }
                    Log.w("VeyroPlayback", "Wave refill failed: type=${error::class.java.simpleName}, status=${(error as? Api.HttpFailure)?.status ?: 0}")
                    failure(error)
                    waiting(true)
                    // Network failures retry at most twice and wait for the larger of the backoff
                    // and Retry-After; for example, retryAfterMillis 5000 at attempt 0 waits 5000
                    // ms. Pending polls share attempt, so they use up these retries. Any other error
                    // sets exhausted and leaves waiting true.
                    if (StreamResume.networkFailure(error, false) && attempt < 2 && online()) {
                        sleep(maxOf(longArrayOf(1_000, 3_000, 10_000)[attempt], (error as? Api.HttpFailure)?.retryAfterMillis ?: 0L))
                        attempt++
                    } else {
                        exhausted = true
                        return@launch
                    }
                }
            }
        }
        // Assigned before start, so the job field already refers to this coroutine when it begins
        // running.
        job = activeJob
        activeJob.start()
    }
}
