/*
 * Pushes locally queued listening events and favorite mutations to the server, then pulls recent
 * plays back into the local Store. schedule enqueues a unique background job that ends up calling
 * flush. flush gets a session and request ticket, brackets the work with HubConnection.started and
 * finished, and hands off to flushCurrent, which uploads events, then favorites, then calls
 * refreshRecent. The recent* fields are shared throttle state guarded by the object lock. After
 * each network call the code checks HubConnection.current again, so results that belong to a
 * superseded session are dropped.
 */
package ru.obsaro.veyro

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

object NativeSync {
    /**
     * Throttle memo for refreshRecent: the owner|generation key, elapsed-realtime stamp and
     * application context of the last successful merge, written only after the merge succeeds so a
     * failed refresh is not throttled.
     */
    private var recentKey = ""
    private var recentAt = 0L
    private var recentApp: Context? = null

    @JvmStatic
    fun schedule(context: Context) {
        val manager = WorkManager.getInstance(context)
        // When login is needed nothing is enqueued at all.
        if (HubConnection.needsLogin()) return
        // With KEEP an already queued or running "native-sync" job wins and this call does
        // nothing; the job waits for a network, starts after 10 seconds and backs off
        // exponentially from 30 seconds.
        manager.enqueueUniqueWork(
            "native-sync",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(NativeSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(10, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    /**
     * Shares the object lock with flush, so the call from flushCurrent re-enters the lock it
     * already holds.
     */
    @Synchronized
    fun refreshRecent(context: Context, request: HubConnection.Request, force: Boolean = false, send: (String, String, String, String?, Map<String, String>) -> String = Api::request) {
        // For example, owner "a" at session generation 3 gives "a|3"; a new generation gives a new
        // key and so bypasses the throttle.
        val key = request.owner + "|" + request.session.generation
        if (!HubConnection.current(request)) return
        // Skip when the same account and session were refreshed less than 30 seconds ago
        if (!force && recentApp === context.applicationContext && recentKey == key &&
            SystemClock.elapsedRealtime() - recentAt < 30_000
        ) return
        // A non-JSON body or a missing "tracks" array throws here, and the exception propagates
        // with the throttle state unchanged.
        val response = JSONObject(send(request.base, "/api/plays/recent?limit=30", "GET", null, request.session.headers()))
        val tracks = response.getJSONArray("tracks")
        // Checked again after the network call so tracks fetched for a session replaced in the
        // meantime are not merged.
        if (!HubConnection.current(request)) return
        // Each track is tagged as server-originated before the merge.
        for (index in 0 until tracks.length()) tracks.getJSONObject(index).put("server", true)
        Store(context).use { it.mergeRecent(request.owner, tracks) }
        recentApp = context.applicationContext
        recentKey = key
        recentAt = SystemClock.elapsedRealtime()
    }

    /**
     * Reports queued work for the signed-in owner; with a blank owner it returns false without
     * opening the Store.
     */
    fun hasPending(context: Context): Boolean {
        val owner = context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("owner", "") ?: ""
        if (owner.isBlank()) return false
        Store(context).use {
            return it.events(owner).length() > 0 || it.favorites(owner).length() > 0
        }
    }

    /**
     * Hands the mutation body to the Store under this owner; flushCurrent later reads
     * favorites(owner) and posts each one.
     */
    fun favorite(context: Context, owner: String, body: JSONObject) =
        Store(context).use { it.favorite(owner, body) }

    @JvmStatic
    @Synchronized
    fun flush(context: Context, send: (String, String, String, String?, Map<String, String>) -> String = Api::request) {
        val owner = context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("owner", "") ?: ""
        if (owner.isBlank()) return
        // The session is always required for the fixed base address, whatever the ticket later
        // holds.
        val session = HubSessionManager.get(context).require(BuildConfig.SERVER_URL, owner)
        val request = HubConnection.ticket(context, session)
        // The finally block keeps started and finished balanced; a failure is reported through
        // failed and rethrown so the worker can classify it.
        HubConnection.started()
        try {
            flushCurrent(context, send, request)
        } catch (failure: Exception) {
            HubConnection.failed(request, failure)
            throw failure
        } finally {
            HubConnection.finished()
        }
    }

    private fun flushCurrent(context: Context, send: (String, String, String, String?, Map<String, String>) -> String, request: HubConnection.Request) {
        val preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        // A blank owner, a stale request or a pending login returns before any network call and
        // before success is reported.
        val owner = request.owner.takeIf {
            it.isNotBlank() && HubConnection.current(request) && !HubConnection.needsLogin()
        } ?: return
        val base = request.base
        val headers = mapOf("Cookie" to request.cookie)
        val expectedUser = request.session.userId
        var listeningChanged = false
        HubConnection.success(request)
        Store(context).use { store ->
        // Upload queued listening events in at most five batches
        for (attempt in 0 until 5) {
            // Stops if the owner stored in preferences changed mid-flush or the base differs from
            // the fixed address.
            if (owner != preferences.getString("owner", "") ||
                base != BuildConfig.SERVER_URL
            ) return
            // The queue is reread on every pass, so after an acknowledgement the next pass sends
            // what is left; anything beyond five batches stays queued and hasPending reports it.
            val events = store.events(owner)
            if (events.length() == 0) break
            val response = JSONObject(send(base, "/api/plays/events", "POST", JSONObject()
                .put("expected_user_id", expectedUser)
                .put("events", events).toString(), headers))
            if (!HubConnection.current(request)) return
            val confirmed = EventAcknowledgement.confirmed(events, response)
            // An IOException here leaves the whole batch unacknowledged, and the worker treats it
            // as retryable.
            if (confirmed.length() != events.length()) throw IOException("Incomplete event batch acknowledgement")
            val rejected = response.getJSONArray("rejected").length()
            // Rejected events are only logged; nothing here requeues them.
            if (rejected > 0) Log.w("VeyroSync", "Permanently rejected listening events: count=$rejected")
            store.acknowledgeEvents(owner, confirmed)
            // Any uploaded start or finish event sets the force flag for refreshRecent, bypassing
            // its 30-second throttle.
            listeningChanged = listeningChanged || (0 until events.length()).any { index ->
                val kind = events.getJSONObject(index).optString("kind")
                kind == "start" || kind == "finish"
            }
            if (HubConnection.current(request)) HubConnection.contentChanged()
        }
        // The favorites list is read once, after the event loop.
        val favorites = store.favorites(owner)
        for (index in 0 until favorites.length()) {
            if (owner != preferences.getString("owner", "")) return
            try {
                val response = JSONObject(send(base, "/api/star", "POST",
                    favorites.getJSONObject(index).toString(), headers))
                // An answer without ok == true throws InvalidPayload, which is not an HttpFailure
                // and so ends the flush.
                if (response.opt("ok") != true) throw Api.InvalidPayload()
            } catch (rejected: Api.HttpFailure) {
                // These statuses mean the server will never accept the mutation, so it is dropped
                if (rejected.status !in setOf(400, 404, 422)) throw rejected
                Log.w("VeyroSync", "Permanently rejected favorite mutation: status=${rejected.status}")
            }
            if (!HubConnection.current(request)) return
            // Removed by event_id only after success or a permanent rejection; a thrown failure
            // leaves this item and all later ones queued.
            store.ackFavorite(owner, favorites.getJSONObject(index).getString("event_id"))
        }
        if (favorites.length() > 0 && HubConnection.current(request)) HubConnection.contentChanged()
        // Reached only when both stages finished without an early return.
        refreshRecent(context, request, listeningChanged, send)
    } }
}
