/*
 * Keeps this device's playback queue and progress in step with a remote resume service for
 * whichever account owner() returns. Reads fetch server state, check it against the last accepted
 * base in merge, persist it, and hand it to the player through apply when nothing local is
 * pending. Writes turn the latest local snapshot into a select, queue or progress packet, persist
 * it and send it. All fields are plain vars shared by coroutines on the given scope; reset bumps
 * epoch so that jobs started for an older account see current() fail and stop.
 */
package ru.obsaro.veyro

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 * owner returns the active account id, and a blank value means no account, so reads and plays do
 * nothing; send defaults to Api.request and its returned string is parsed as a JSON object.
 */
internal class ResumeSync(
    internal val app: Context,
    internal val scope: CoroutineScope,
    internal val owner: () -> String,
    private val busyPlayer: () -> Boolean,
    private val apply: (QueueSnapshot) -> Unit,
    private val remap: (JSONObject, JSONObject) -> Unit = { _, _ -> },
    private val send: (String, String, String, String?, Map<String, String>) -> String = { base, path, method, body, headers ->
        Api.request(base, path, method, body, headers)
    }
) {
    // Last server state accepted by merge, with session, queue and progress objects; once set, its
    // queue always carries tracks and original_order.
    private var base: JSONObject? = null
    // Copy of the most recent snapshot given to changed; flush builds new packets from it.
    private var latest: JSONObject? = null
    private var dirty = false
    // Counts local mutations and user plays; refresh applies a read only if this did not move
    // while the read ran.
    private var revision = 0L
    private var selecting = false
    // Generation sent in a /select body; refresh fills it in when userPlay ran before any base
    // existed.
    private var selectionGeneration: Long? = null
    internal val sessionId = UUID.randomUUID().toString()
    // Increases by one per built packet, first raised to the server's sequence when this session
    // owns playback.
    private var sequence = 0L
    private var account = ""
    private var snapshotRevision = 0L
    private var applying = false
    private var timer: Job? = null
    private var reading: Job? = null
    private var writing: Job? = null
    private var readAgain = false
    // Bumped by reset; each job captures it, and current() rejects its results once it differs.
    private var epoch = 0L
    private var lastSent = 0L
    // Unacknowledged write as path and body; it is persisted under resume_pending and resent until
    // acknowledged or dropped on a 409.
    private var packet: Pair<String, JSONObject>? = null
    // Snapshot revision the packet was built from; a restored packet gets -1 so it never matches
    // after its acknowledgement.
    private var packetRevision = 0L
    private var packetSelection = false
    // Queue revision last saved in full; -1 forces the next checkpoint to rewrite the whole
    // snapshot.
    private var cachedQueueRevision = -1L
    // Consecutive failed reads; reset to zero by a successful merge.
    internal var readFailures = 0
    // Client for the long-lived event stream: no redirects, no automatic retry, and a 70 second
    // read timeout.
    private val eventsHttp = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(70, TimeUnit.SECONDS).build()
    fun getSessionId() = sessionId
    init {
        scope.launch {
            // collectLatest cancels the previous round, including an open event call, whenever
            // visibility, connectivity or session state changes; distinctUntilChanged drops
            // repeated triples.
            combine(HubConnection.visible, HubConnection.online, HubSessionManager.get(app).state) { visible, online, state -> Triple(visible, online, state) }.distinctUntilChanged().collectLatest {
                (visible, online, state) ->
                // The service's owner follows the same session state; yielding lets its switch run
                // first, so a round started by a sign-in already finds the new owner.
                yield()
                val expected = owner()
                if (expected.isNotBlank()) {
                    // An account switch runs reset, which refreshes by itself; otherwise a read
                    // happens only while online.
                    if (account != expected) reset() else if (online) refresh()
                    // The loop reconnects a broken event stream after a growing wait, until the
                    // next state change ends this round.
                    if (visible && online) ResumeLoop(this@ResumeSync, scope).run(Triple(true, expected, state.generation))
                }
            }
        }
    }
    // Suspends while ResumeEventCallback reads the stream, until it ends or fails. Cancelling the
    // coroutine cancels the call.
    internal suspend fun events(lease: HubSessionSnapshot, ticket: HubConnection.Request, expected: String) = suspendCancellableCoroutine<Unit> { continuation ->
        val request = Request.Builder().url(lease.base.trimEnd('/') + "/api/events").header("Accept", "text/event-stream")
        for ((name, value) in lease.headers()) request.header(name, value); val call = eventsHttp.newCall(request.build())
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(ResumeEventCallback(continuation, this, lease, expected, ticket))
    }

    // True when the session in base names this instance's sessionId, meaning this device holds
    // playback.
    private fun owns() = base?.optJSONObject("session")?.optString("session_id") == sessionId
    private fun current(expected: String, version: Long) = owner() == expected && account == expected && epoch == version
    // Bumps epoch first so any running job fails its later current() checks, clears all state and
    // jobs, then loads the saved versions, fence and pending records on the IO dispatcher before
    // refreshing.
    fun reset() {
        epoch++; account = owner(); revision = 0; snapshotRevision = 0; sequence = 0; base = null; latest = null; dirty = false
        selecting = false; selectionGeneration = null; packet = null; cachedQueueRevision = -1; readFailures = 0; reading?.cancel(); writing?.cancel(); timer?.cancel()
        reading = null; writing = null; timer = null; readAgain = false; val expected = account; val version = epoch
        scope.launch {
            val restored = withContext(Dispatchers.IO) {
                Store(app).use { store ->
                    listOf("resume_versions", "resume_fence", "resume_pending").map { key ->
                        store.load(expected, key)?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                    }
                }
            }; if (!current(expected, version)) return@launch
            // Restores only if no read has set base meanwhile; the fence lacks tracks, so merge
            // accepts it only at the saved queue revision and copies the tracks over.
            if (base == null && restored[0]?.has("session") == true) {
                base = merge(restored[0]!!)
                cachedQueueRevision =
                    base?.getJSONObject("queue")?.getLong("revision") ?: -1
                restored[1]?.let { saved -> merge(saved)?.let { base = it } }
            }; restored[2]?.let { saved ->
                if (base != null) { packet = saved.getString("path") to saved.getJSONObject("body"); packetRevision = -1; packetSelection = saved.getString("path") == "/select"; dirty = true }
            }; refresh()
        }
    }
    // Always rewrites the fence (base without tracks and original_order) and the pending packet,
    // or an empty string when there is none. The full snapshot is saved only when the queue
    // revision moved: with cached revision 5 and base revision 6 all three keys are written, and
    // at 6 again only two.
    private suspend fun checkpoint(expected: String, version: Long) {
        val checkpoint = base ?: return
        val queueRevision = checkpoint.getJSONObject("queue").getLong("revision")
        // the full snapshot is only rewritten when the queue revision moved
        val queueChanged = queueRevision != cachedQueueRevision
        val fence =
            JSONObject(checkpoint.toString()).also {
                it.getJSONObject("queue").remove("tracks"); it.getJSONObject("queue").remove("original_order")
            }; withContext(Dispatchers.IO) { if (!current(expected, version)) return@withContext;
                Store(app).use { if (queueChanged) it.save(expected, "resume_versions", checkpoint.toString()); it.save(expected, "resume_fence", fence.toString())
                    it.save(expected, "resume_pending", packet?.let { JSONObject().put("path", it.first).put("body", it.second).toString() }.orEmpty()) } }
        if (current(expected, version)) cachedQueueRevision = queueRevision
    }
    // Ignored during apply and remap, so the player's own reaction to a server update never counts
    // as a user edit.
    fun localMutation() { if (!applying) revision++ }
    // The snapshot is copied, so later edits to the caller's object do not reach latest. Example:
    // sent 4000 ms ago, a non-immediate change waits 6000 ms; sent 12000 ms ago, it waits 0.
    fun changed(snapshot: JSONObject, immediate: Boolean, debounceMs: Long = 0) {
        latest = JSONObject(snapshot.toString()); if (applying) return; snapshotRevision++
        // non-immediate changes are sent at most once every 10 seconds
        if (selecting || owns()) { dirty = true; schedule(if (immediate) debounceMs else (10000 - (SystemClock.elapsedRealtime() - lastSent)).coerceAtLeast(0)) }
    }
    // Claims playback for this device through a /select packet; offline with no base there is
    // nothing to build from, so it returns.
    fun userPlay() {
        if (owner().isBlank()) return; if (account != owner()) reset(); if (!HubConnection.online.value && base == null) return
        selecting = true; selectionGeneration = base?.getJSONObject("session")?.getLong("generation"); dirty = true; revision++
        if (base == null) refresh() else schedule(0)
    }
    // Only one timer exists; each call cancels the pending flush and starts a new delay.
    private fun schedule(delayMs: Long) { timer?.cancel(); timer = scope.launch { delay(delayMs); flush() } }
    // GET when there is no body, POST for /select, PUT otherwise. An account change or stale
    // ticket, seen before or after the call, raises CancellationException so callers rethrow it
    // instead of counting a failure; started and finished bracket every attempt.
    private suspend fun request(path: String, body: JSONObject?, expected: String): JSONObject = withContext(Dispatchers.IO) {
        val lease = HubSessionManager.get(app).require(BuildConfig.SERVER_URL, expected)
        val request = HubConnection.ticket(app, lease);
        if (owner() != expected || !HubConnection.current(request)) throw CancellationException("Account changed"); HubConnection.started()
        try { JSONObject(send(BuildConfig.SERVER_URL, "/api/resume$path", if (body == null) "GET" else if (path == "/select") "POST" else "PUT", body?.toString(), lease.headers()))
                .also { if (owner() != expected || !HubConnection.current(request)) throw CancellationException("Account changed"); HubConnection.success(request) } }
        catch (error: Exception) { HubConnection.failed(request, error); throw error } finally { HubConnection.finished() }
    }
    // Returns null for a reply without a session, with queue and progress revisions that disagree,
    // or with a generation or revision older than base. A reply without tracks borrows them from
    // base only at the same queue revision: base at 7 with a trackless reply at 8 gives null.
    private fun merge(remote: JSONObject): JSONObject? {
        if (!remote.has("session")) return null; val queue = remote.getJSONObject("queue")
        val progress = remote.getJSONObject("progress"); if (queue.getLong("revision") != progress.getLong("queue_revision")) return null;
        base?.let { local ->
            if (remote.getJSONObject("session").getLong("generation") < local.getJSONObject("session").getLong("generation") || queue.getLong("revision") < local.getJSONObject("queue").getLong("revision") || progress.getLong("revision") < local.getJSONObject("progress").getLong("revision")) return null
            if (!queue.has("tracks")) { if (queue.getLong("revision") != local.getJSONObject("queue").getLong("revision")) return null;
                queue.put("tracks", local.getJSONObject("queue").getJSONArray("tracks")); queue.put("original_order", local.getJSONObject("queue").getJSONArray("original_order")) }
        }; if (!queue.has("tracks")) return null; QueueSnapshot.fromRemote(remote); return remote
    }
    // Only the job of the current epoch clears reading; a refresh asked for during the read runs
    // now.
    private fun finishRead(expected: String, version: Long) {
        if (current(expected, version)) {
            reading = null
            if (readAgain) {
                readAgain = false
                refresh()
            }
        }
    }

    // At most one read runs; extra calls set readAgain. A known base sends its queue revision as a
    // query parameter.
    fun refresh() { if (owner().isBlank()) return; if (account != owner()) { reset(); return }; if (reading?.isActive == true) { readAgain = true; return }; val expected = account; val version = epoch; val observedRevision = revision; reading = scope.launch { try { val path = base?.let { "?queue_revision=${it.getJSONObject("queue").getLong("revision")}" }.orEmpty(); val response = request(path, null, expected)
            if (!current(expected, version)) return@launch; val merged = merge(response) ?: return@launch; base = merged
            readFailures = 0; checkpoint(expected, version); if (!current(expected, version)) return@launch; if (selecting && selectionGeneration == null) selectionGeneration = merged.getJSONObject("session").getLong("generation")
            // apply runs only when the player is idle, no selection or packet is pending, and no
            // local mutation happened during the read; applying mutes localMutation meanwhile.
            // Afterwards a write is scheduled if this device selects, owns or has a packet.
            if (!busyPlayer() && !selecting && packet == null && observedRevision == revision) { applying = true; try { apply(QueueSnapshot.fromRemote(merged)) } finally { applying = false } }; if (selecting || owns() || packet != null) schedule(0) } catch (error: CancellationException) { throw error } catch (_: Exception) {
                            if (base == null) { selecting = false; selectionGeneration = null }
                            // Retries while the counter was 0, 1 or 2, so at most three immediate
                            // rereads follow a failure.
                            if (current(expected, version) && readFailures++ < 3) { timer?.cancel(); timer =
                                scope.launch { refresh() } }
                        } finally { finishRead(expected, version) } } }
    // Returns early when offline with a packet waiting, while a write runs, when nothing is dirty,
    // without a base, or with no packet and no snapshot or no right to write. A pending packet is
    // resent unchanged; otherwise a new one is built.
    internal fun flush() { if(!HubConnection.online.value && packet != null || writing?.isActive == true || !dirty || base == null || packet == null && (latest == null || !selecting && !owns())) return; val expected = account; val version = epoch; writing = scope.launch { try { val origin = base ?: return@launch
            var currentPacket = packet; if (currentPacket == null) { val state = latest; if (state != null) {
            // current_entry_id comes from the track at index, or is empty for an empty queue.
            val tracks = encodeTracks(state.getJSONArray("tracks")); val index = state.getInt("index"); val progress = origin.getJSONObject("progress"); val queue = origin.getJSONObject("queue"); val update = JSONObject().put("expected_revision", progress.getLong("revision")).put("queue_revision", queue.getLong("revision")).put("index", index).put("position_ms", state.getLong("position_ms")).put("shuffle", state.getBoolean("shuffle")).put("repeat", state.getInt("repeat")).put("current_entry_id", if (tracks.length() > 0) tracks.getJSONObject(index).getString("entry_id") else "")
            // The queue counts as changed if the encoded tracks, context or original order differ
            // from base; progress changes on a selection, a queue change, or any differing
            // progress field in a non-empty queue.
            val queueChanged = tracks.toString() != encodeTracks(queue.getJSONArray("tracks")).toString() || state.getString("context") != queue.getString("context") || state.getJSONArray("original_order").toString() != queue.getJSONArray("original_order").toString(); val progressChanged = selecting || queueChanged || tracks.length() != 0 && listOf("index","position_ms","shuffle","repeat","current_entry_id").any{update.opt(it) != progress.opt(it)}
            if (!progressChanged) dirty = false else { if (owns()) sequence = max(sequence, origin.getJSONObject("session").getLong("sequence")); val body = JSONObject().put("session_id", sessionId).put("generation",if(selecting && selectionGeneration != null) selectionGeneration!! else origin.getJSONObject("session").getLong("generation")).put("sequence",++sequence)
            // Select and queue writes carry the full queue with the progress nested; a progress
            // write flattens the progress fields into the body.
            val path = if (selecting) "/select" else if (queueChanged) "/queue" else "/progress"; if (selecting || queueChanged) { body.put("expected_revision",queue.getLong("revision")).put("tracks",tracks).put("context",state.getString("context")).put("original_order",state.getJSONArray("original_order")).put("progress",update); if (selecting) body.put("client_type","android") } else for (key in update.keys()) body.put(key, update.get(key))
            // The packet is stored before sending so the checkpoint below persists it.
            currentPacket = path to body; packet = currentPacket; packetRevision = snapshotRevision; packetSelection = selecting } } }
            val pending = currentPacket
            // Offline, the packet stays stored and the write is retried later.
            if (pending != null) { checkpoint(expected, version); if (!current(expected, version) || !HubConnection.online.value) return@launch
            val remote = request(pending.first, pending.second, expected); if (!current(expected, version)) return@launch
            // An unusable acknowledgement rereads and throws, leaving the packet for a retry. On
            // success the packet is cleared, a selection ends only for this session's own /select,
            // and dirty stays set only if changes arrived after the packet was built.
            val merged = merge(remote); if (merged == null) { refresh(); throw IOException("Invalid Resume acknowledgement") }; base = merged; if (merged.getJSONObject("session").optString("session_id") == pending.second.getString("session_id")) { applying = true; try { remap(merged, pending.second) } finally { applying = false } }; packet = null; lastSent = SystemClock.elapsedRealtime(); if (packetSelection && pending.second.getString("session_id") == sessionId) { selecting = false; selectionGeneration = null }; dirty = snapshotRevision != packetRevision && (owns() || selecting); checkpoint(expected, version)
            // a packet restored from another session is followed by a fresh read
            if (pending.second.getString("session_id") != sessionId) refresh() } } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // a conflict drops the pending packet and rereads the server state
                if (current(expected, version) && error is Api.HttpFailure && error.status == 409) { packet = null; selecting = false; selectionGeneration = null; dirty = false; checkpoint(expected, version); refresh() } } finally { finishWrite(expected, version) } } }
    // Changes that arrived while a write ran get a new flush once it ends.
    private fun finishWrite(expected: String, version: Long) {
        if (current(expected, version)) {
            writing = null
            if (dirty && packet == null && (selecting || owns())) schedule(0)
        }
    }

    companion object {
        /**
         * Turns stored tracks into the wire form used for sending and for change detection: drops
         * offline_state and keeps at most 30 artist credits as three parallel arrays of equal
         * length. A credit with catalogRef "nd:42" and no ndId gives artist_refs null and
         * nd_artist_ids "42".
         */
        internal fun encodeTracks(array: JSONArray) =
            JSONArray().also { tracks ->
                repeat(array.length()) { index ->
                    val track = MusicTrack.parse(
                        array.getJSONObject(index)
                    )
                    val value = track.json()
                    value.remove("offline_state")
                    val credits = track.artistCredits()
                        .take(30)
                    value.put(
                        "artists",
                        JSONArray(credits.map { it.name })
                    )
                    value.put(
                        "artist_refs",
                        JSONArray(credits.map { credit -> credit.catalogRef?.takeIf { !it.startsWith("nd:") } })
                    )
                    value.put(
                        "nd_artist_ids",
                        JSONArray(credits.map { credit ->
                            credit.ndId?.takeIf { it.isNotBlank() }
                                ?: credit.catalogRef?.takeIf { it.startsWith("nd:") }?.removePrefix("nd:")
                        })
                    )
                    // These keys are always present, null if absent, so two encodings of the same
                    // track compare equal in flush.
                    listOf(
                        "smart",
                        "explicit",
                        "wave_session"
                    )
                        .forEach {
                            if (!value.has(it)) value.put(
                                it,
                                JSONObject.NULL
                            )
                        }
                    tracks.put(value)
                }
            }
    }
}
