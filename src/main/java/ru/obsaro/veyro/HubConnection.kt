/*
 * Tracks whether the hub server can be reached and publishes that as state flows for the rest of
 * the app. Platform network callbacks, activity visibility, preference and session changes, and
 * per-request outcomes all feed one HubRecovery policy under this object's lock. Every change ends
 * in publish(), which derives online and status from the policy and schedules a main-thread
 * wake-up that probes the server when the policy's delay reaches zero. start() must run before
 * network, lifecycle or session events arrive, and stop() undoes all of it.
 */
package ru.obsaro.veyro

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object HubConnection {
    /**
     * Binds the policy ticket issued at call time to the session snapshot used for the call, so
     * later outcomes can be matched to the session they belong to; toString never prints the
     * cookie or owner.
     */
    class Request internal constructor(internal val ticket: HubRecovery.Ticket, internal val session: HubSessionSnapshot) {
        val base get() = session.base
        val cookie get() = session.cookie
        val owner get() = session.owner
        override fun toString() = "HubRequest(redacted)"
    }
    enum class Status { ONLINE, OFFLINE, SERVER_UNAVAILABLE, LOGIN_REQUIRED }

    private var initialized = false
    private var app: Application? = null
    private var preferences: SharedPreferences? = null
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var lifecycleCallback: Application.ActivityLifecycleCallbacks? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts true so nothing reports offline before the first publish; stop() resets it to true as
     * well.
     */
    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online
    /**
     * Incremented only when a success follows a pending source failure; collectors watch the count
     * changing, not its value.
     */
    private val _confirmations = MutableStateFlow(0L)
    val confirmations: StateFlow<Long> = _confirmations
    /**
     * Bumped each time the tracked network identity changes, including the change to the empty
     * string on loss.
     */
    private val _networkChanges = MutableStateFlow(0L)
    val networkChanges: StateFlow<Long> = _networkChanges
    /**
     * Empty means no network is tracked yet, which lets onCapabilitiesChanged accept any network.
     */
    private var networkIdentity = ""
    private val _status = MutableStateFlow(Status.ONLINE)
    val status: StateFlow<Status> = _status
    // Set after a source failure; the next successful response for a ticket confirms the source again.
    private var sourcePending = false
    private var policy = HubRecovery()
    /**
     * Number of requests in flight; while above zero, publish() schedules no wake-up and check()
     * will not probe.
     */
    private var requests = 0
    private var probing = false
    private var foreground = false
    private var streaming = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    private var wakeAt = 0L
    private var wakeScheduled = false
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible
    private val revisions = MutableStateFlow(0L)
    val contentRevision: StateFlow<Long> = revisions
    @Synchronized fun contentChanged() { revisions.value += 1 }
    private fun now() = SystemClock.elapsedRealtime()
    /**
     * Runs on the main looper; clears the flag first so a publish() inside check() can schedule
     * the next wake-up.
     */
    private val wake = Runnable {
        synchronized(this) { wakeScheduled = false; check() }
    }

    @Synchronized fun start(context: Context) {
        val application = context.applicationContext as Application
        // Repeated calls with the same application do nothing; a different application tears down
        // the old registrations first.
        if (initialized && app === application) return
        if (initialized) stop()
        initialized = true
        app = application
        preferences = application.getSharedPreferences("app", Context.MODE_PRIVATE)
        // Only an "owner" change rebuilds the session key from preferences; other keys are
        // ignored.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "owner") synchronized(this) { session(); publish() }
        }.also { preferences?.registerOnSharedPreferenceChangeListener(it) }
        session()
        // Follow the active session and its verification status.
        scope.launch {
            HubSessionManager.get(application).state.collect { session ->
                synchronized(this@HubConnection) {
                    // The key joins base, owner and generation with "|"; with no account it falls
                    // back to the fixed default base and an empty owner.
                    policy.session("${session.account?.base ?: BuildConfig.SERVER_URL}|${session.account?.owner.orEmpty()}|${session.generation}")
                    // REAUTHENTICATION_REQUIRED marks login needed on the current ticket, VERIFIED
                    // counts as a success, and other statuses only update the session key.
                    if (session.status == HubSessionStatus.REAUTHENTICATION_REQUIRED) policy.auth(policy.ticket()) else if (session.status == HubSessionStatus.VERIFIED) policy.success(policy.ticket())
                    publish()
                }
            }
        }
        val manager = application.getSystemService(ConnectivityManager::class.java)
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Any newly available network from this registration becomes the tracked one,
            // replacing the previous identity.
            override fun onAvailable(network: Network) { synchronized(this@HubConnection) { if (networkCallback === this) network(true, network.toString()) } }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Only the current (or a first) network is taken, so onLost of an older network
                // cannot turn off its replacement.
                synchronized(this@HubConnection) {
                    if (networkCallback === this && (networkIdentity.isEmpty() || networkIdentity == network.toString())) {
                        network(true, network.toString())
                    }
                }
            }
            // A loss only counts for the tracked network; an older network lost after its
            // replacement arrived changes nothing.
            override fun onLost(network: Network) { synchronized(this@HubConnection) { if (networkCallback === this && networkIdentity == network.toString()) network(false, "") } }
        }.also { manager?.registerDefaultNetworkCallback(it) }
        // Seeds state from the current active network instead of waiting for the first callback.
        refreshNetwork()
        lifecycleCallback = object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) { started++; foreground(true) }
            // Counts started activities: with two started and one stopped, started is 1 and the
            // app stays foreground; the floor at zero stops an extra stop from going negative.
            override fun onActivityStopped(activity: Activity) { started = (started - 1).coerceAtLeast(0); if (started == 0) foreground(false) }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityDestroyed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        }.also { application.registerActivityLifecycleCallbacks(it) }
    }

    @Synchronized fun stop() {
        networkCallback?.let { runCatching { app?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } }
        lifecycleCallback?.let { app?.unregisterActivityLifecycleCallbacks(it) }
        listener?.let { preferences?.unregisterOnSharedPreferenceChangeListener(it) }
        // Cancels only the children, so the scope stays usable for a later start().
        scope.coroutineContext.cancelChildren()
        handler.removeCallbacks(wake)
        networkCallback = null
        lifecycleCallback = null
        listener = null
        preferences = null
        app = null
        initialized = false
        sourcePending = false
        networkIdentity = ""
        requests = 0
        probing = false
        wakeScheduled = false
        foreground = false
        streaming = false
        _visible.value = false
        // A fresh policy drops the old session, ticket and backoff state.
        policy = HubRecovery()
        _online.value = true
        _status.value = Status.ONLINE
    }

    private fun network(physical: Boolean, identity: String) {
        if (networkIdentity != identity) {
            networkIdentity = identity
            _networkChanges.value += 1
        }
        // The policy is told on every call, even when the identity is unchanged, together with the
        // current time.
        policy.network(physical, identity, now())
        publish()
    }
    private fun refreshNetwork() {
        val activeNetwork = app?.getSystemService(ConnectivityManager::class.java)?.activeNetwork
        network(activeNetwork != null, activeNetwork?.toString().orEmpty())
    }

    private fun session() {
        // Does nothing before start() or after stop(), because preferences is null then.
        val sharedPreferences = preferences ?: return
        policy.session("${BuildConfig.SERVER_URL}|${sharedPreferences.getString("owner", "").orEmpty()}|${sharedPreferences.getLong("auth_generation", 0L)}")
    }
    fun ticket(context: Context): Request = ticket(context, HubSessionManager.get(context).snapshot())

    fun ticket(context: Context, snapshot: HubSessionSnapshot): Request = synchronized(this) {
        val manager = HubSessionManager.get(context)
        // The policy session moves only when the snapshot comes from the current manager and is
        // still current; otherwise the ticket is issued under the existing session.
        if (snapshot.manager === manager && manager.current(snapshot)) policy.session("${snapshot.base}|${snapshot.owner}|${snapshot.generation}")
        return@synchronized Request(policy.ticket(), snapshot)
    }
    /**
     * True only if the ticket is still valid in the policy, the snapshot's manager is the active
     * one, and that manager still considers the snapshot current.
     */
    fun current(request: Request): Boolean = synchronized(this) {
        policy.current(request.ticket) &&
            request.session.manager === HubSessionManager.active() &&
            request.session.manager.current(request.session)
    }

    /** Asks the hub whether it answers; the outcome feeds the policy like any other request's. */
    private fun probe(application: Application, request: Request) {
        try {
            Api.request(request.base, "/healthz", "GET", null, emptyMap())
            success(request)
        } catch (error: Exception) {
            failed(request, error)
        }
    }

    @Synchronized fun started() { requests++; publish() }
    @Synchronized fun finished() { requests = (requests - 1).coerceAtLeast(0); publish() }
    /**
     * Outcomes for stale requests are dropped; a bump happens only when the policy accepts the
     * success while a source failure is pending.
     */
    @Synchronized fun success(request: Request) {
        if (current(request)) {
            if (policy.success(request.ticket) && sourcePending) {
                sourcePending = false
                _confirmations.value += 1
            }
            publish()
        }
    }
    @Synchronized fun failed(request: Request, error: Throwable) {
        // Cancellation is ignored, so an aborted call never counts as success or failure.
        if (error is CancellationException || !current(request)) return
        when (error) {
            is Api.LoginRequired -> policy.auth(request.ticket)
            is Api.HttpFailure -> if (error.status >= 500 || error.status in setOf(408, 429)) {
                policy.failure(request.ticket, now(), error.retryAfterMillis)
            } else policy.success(request.ticket)
            // A malformed response still shows that the server was reached.
            is Api.InvalidPayload -> policy.success(request.ticket)
            is IOException -> policy.failure(request.ticket, now())
            else -> policy.success(request.ticket)
        }
        publish()
    }
    /**
     * Errors that are neither a login demand nor a network failure leave the policy untouched but
     * still publish.
     */
    @Synchronized fun sourceFailed(request: Request, error: Throwable) {
        if (!current(request)) return
        if (error is Api.LoginRequired) policy.auth(request.ticket)
        else if (StreamResume.networkFailure(error, false)) {
            sourcePending = true
            policy.sourceFailure(request.ticket, now(), (error as? Api.HttpFailure)?.retryAfterMillis ?: 0L)
        }
        publish()
    }
    /**
     * Only the change from hidden to visible refreshes the network and resumes recovery; repeated
     * true calls only republish.
     */
    @Synchronized fun foreground(value: Boolean) { if (value && !foreground) { if (initialized) refreshNetwork(); policy.resume(now()) }; foreground = value; _visible.value = value; publish() }
    @Synchronized fun retryPlayback() { retry() }
    @Synchronized fun retry() {
        // Resynchronize the network state before resuming recovery.
        if (initialized) refreshNetwork()
        policy.resume(now())
        publish()
    }
    @Synchronized fun playbackDemand(value: Boolean) { streaming = value; publish() }
    @Synchronized fun isForeground() = foreground
    @Synchronized fun needsLogin() = policy.loginRequired
    /**
     * Probing needs a physical link and no pending login, and either a reachable server or a
     * backoff that is already due.
     */
    fun canProbe(): Boolean = synchronized(this) { policy.physical && !policy.loginRequired && (policy.reachable || policy.delay(now()) == 0L) }

    private fun publish() {
        val previous = _online.value
        _online.value = policy.online
        // No physical link means offline; a required login is reported before server reachability.
        _status.value = when {
            !policy.physical -> Status.OFFLINE
            policy.loginRequired -> Status.LOGIN_REQUIRED
            !policy.reachable -> Status.SERVER_UNAVAILABLE
            else -> Status.ONLINE
        }
        // Recovery is wanted only while the app is visible or playback is streaming.
        policy.demand(foreground || streaming)
        // A null delay means no wake-up: a probe or request in flight will republish when it ends.
        val delay = if (probing || requests > 0) null else policy.delay(now())
        if (delay == null) {
            // Cancel any pending wake-up so a stale callback cannot probe.
            if (wakeScheduled) handler.removeCallbacks(wake)
            wakeScheduled = false
        } else {
            // With a delay of 5000 at time 1000 the target is 6000; republishing at 2000 with
            // delay 4000 gives the same target and keeps the existing callback.
            val target = now() + delay
            // Publishing the same boundary again does not reschedule the wake-up.
            if (!wakeScheduled || target != wakeAt) { handler.removeCallbacks(wake); wakeScheduled = true; wakeAt = target; handler.postDelayed(wake, delay) }
        }
        // Runs only on a false-to-true change of online, so staying online triggers nothing.
        if (!previous && _online.value) app?.let { application ->
            // Back online with a signed-in owner: resume sync and any already queued downloads.
            val owner = preferences?.getString("owner", "")
            if (!owner.isNullOrBlank()) {
                scope.launch {
                    // Bails out if stop() or a restart with another application happened since
                    // launch.
                    if (!isActive || app !== application) return@launch
                    if (isForeground() || NativeSync.hasPending(application)) {
                        NativeSync.schedule(application)
                    }
                    if (!isActive || app !== application) return@launch
                    // Reads the owner again at this point, since it may have changed since the
                    // check above.
                    val queued = Store(application).use { store ->
                        val currentOwner = application.getSharedPreferences("app", Context.MODE_PRIVATE)
                            .getString("owner", "")
                        store.songs(currentOwner.orEmpty()).any { it.state == "queued" }
                    }
                    if (queued) DownloadWorker.resume(application)
                }
            }
        }
    }
    private fun check() {
        // Probes only when nothing is in flight and the policy delay is exactly zero.
        if (probing || requests > 0 || policy.delay(now()) != 0L) return
        val application = app ?: return
        // Issuing a ticket also refreshes the policy session from the current snapshot; without an
        // owner no probe runs.
        val request = ticket(application)
        if (request.owner.isBlank()) return
        // Set before launching so a second wake-up cannot start a parallel probe.
        probing = true
        scope.launch {
            try {
                probe(application, request)
            } finally {
                // Clearing the flag and publishing lets the next wake-up be scheduled from the
                // probe's outcome.
                synchronized(this@HubConnection) { probing = false; publish() }
            }
        }
    }
    /**
     * Feeds a fixed identity to the policy without going through network() or bumping
     * networkChanges.
     */
    @Synchronized internal fun connectionChanged(connected: Boolean) { policy.network(connected, if (connected) "test" else "", now()); publish() }
    /**
     * Both record the outcome against the policy's current ticket rather than a request's ticket.
     */
    @Synchronized fun success() { policy.success(policy.ticket()); publish() }
    @Synchronized fun failure() { policy.failure(policy.ticket(), now()); publish() }
}
