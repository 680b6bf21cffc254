/*
 * Runs native sign-in as a set of guarded steps: discovery, then either a browser round trip
 * (start, callback, exchange) or a local login, each ending in verifyAndInstall. Every step takes
 * a fresh value of serial, and async work drops its result once serial has moved on, so cancel or
 * a newer step makes older work harmless. A browser transaction survives restarts because it is
 * persisted as a PendingAuth record. It is bound to an attempt counter in shared preferences,
 * which advance bumps with a compare-and-write. The restored deferred gates the entry points until
 * init has decided whether the stored record is still usable.
 */
package ru.obsaro.veyro

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Coordinates native sign-in: discovery, browser SSO, local login and session install. */
internal class NativeAuthCoordinator(
    context: Context,
    private val scope: CoroutineScope,
    internal val sessions: AuthSessions = HubSessionManager.get(context),
    internal val transport: AuthTransport = AuthHttp,
    internal val secrets: EncryptedAuthStore = EncryptedAuthStore(context),
    private val installed: (Account) -> Unit
) {
    internal val app = context.applicationContext
    private val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    internal val mutable = MutableStateFlow(NativeAuthState())
    val state: StateFlow<NativeAuthState> = mutable
    internal val browser = MutableStateFlow<AuthBrowserRequest?>(null)
    val browserRequest: StateFlow<AuthBrowserRequest?> = browser
    /**
     * Incremented by every operation and by cancel; in-flight coroutines compare their captured
     * value with it to detect that they were superseded.
     */
    internal var serial = 0L
    internal var pending: PendingAuth? = null
    private var job: Job? = null
    private var expiry: Job? = null
    /**
     * Completed once init has finished restoring, whether or not a stored transaction was adopted.
     */
    private val restored = CompletableDeferred<Unit>()
    /**
     * Counter value this instance last reserved, or -1 before any reservation; erase only deletes
     * the stored record while this still matches preferences.
     */
    private var ownedAttempt = -1L

    /**
     * Passing expected makes the bump conditional on the counter still holding that value; a -1
     * result leaves ownedAttempt untouched.
     */
    private fun nextAttempt(expected: Long? = null) = advance(prefs, expected).also { next ->
        if (next >= 0L) ownedAttempt = next
    }

    internal fun base() = BuildConfig.SERVER_URL

    init {
        // Restore a stored transaction only if nothing else has started meanwhile.
        scope.launch {
            val stored = withContext(Dispatchers.IO) { readPendingAuth() }
            if (stored != null && valid(stored)) {
                // A zero serial means no discover, start, local or cancel ran while loading.
                // Otherwise the record is retired by advancing past its attempt, which then lets
                // erase delete it.
                if (serial == 0L) {
                    pending = stored
                    ownedAttempt = stored.attempt
                    mutable.value = NativeAuthState(AuthPhase.WAITING_FOR_BROWSER)
                    armExpiry(stored)
                } else {
                    nextAttempt(stored.attempt)
                    erase()
                }
            }
            restored.complete(Unit)
        }
    }

    /**
     * A pending transaction counts only if it targets the current server and redirect, predates no
     * session change, still holds the latest attempt counter and has not reached its deadline.
     */
    internal fun valid(value: PendingAuth) =
        value.base == base() &&
            value.redirect == BuildConfig.AUTH_REDIRECT_URI &&
            value.generation == sessions.generation() &&
            value.attempt == prefs.getLong("auth_transaction_generation", 0) &&
            System.currentTimeMillis() < value.deadline

    internal fun armExpiry(value: PendingAuth) {
        expiry?.cancel()
        expiry = scope.launch { expireAuth(value) }
    }

    internal fun erase() {
        expiry?.cancel(); expiry = null
        // Clears in-memory state first, so the UI drops any browser request even when the
        // persisted record is left in place.
        pending = null; browser.value = null
        // The stored transaction is only removed while this instance still owns the current attempt.
        if (ownedAttempt >= 0 && ownedAttempt == prefs.getLong("auth_transaction_generation", 0)) secrets.delete("pending")
    }

    /** Discovers the server's sign-in options once the stored transaction has been restored. */
    fun discover() {
        // Calls arriving before restore finishes are replayed after it, so a restored transaction
        // is never overwritten by a new discovery.
        if (!restored.isCompleted) {
            scope.launch {
                restored.await()
                discover()
            }
            return
        }
        // A still-valid pending transaction means the user is mid-sign-in, so discovery is
        // skipped. A stale one is discarded before starting over.
        pending?.let { existing ->
            if (valid(existing)) return
            erase()
        }
        if (mutable.value.busy) return
        val origin = base()
        val discovery = ++serial
        mutable.value = NativeAuthState(AuthPhase.DISCOVERING)
        job = scope.launch {
            discover(discovery, origin)
        }
    }

    /** Starts one SSO transaction using the discovered options. */
    fun start() {
        val discovered = state.value.options
        // Requires completed discovery and refuses to overlap a running operation or an existing
        // transaction.
        if (discovered == null || state.value.busy || pending != null) return
        val origin = base()
        val operation = ++serial
        val generation = sessions.generation()
        // Reserves a new attempt number unconditionally; this also invalidates any other
        // transaction still tied to the previous number.
        val attempt = nextAttempt()
        val verifier = AuthProtocol.random()
        val clientState = AuthProtocol.random()
        mutable.value = state.value.copy(
            phase = AuthPhase.STARTING,
            error = ""
        )
        job = scope.launch {
            startAuth(
                discovered, origin, operation,
                generation, verifier, clientState, attempt
            )
        }
    }

    fun browserOpened(id: String) {
        if (browser.value?.id == id) browser.value = null
    }

    fun browserOutcome(id: String, outcome: AuthBrowser.Outcome) {
        // Only updates help for the transaction currently awaited; LAUNCHED clears the hint, any
        // other outcome is kept for the UI to act on.
        if (pending?.transaction == id && state.value.phase == AuthPhase.WAITING_FOR_BROWSER) {
            mutable.value = state.value.copy(
                browserHelp = outcome.takeUnless { it == AuthBrowser.Outcome.LAUNCHED }
            )
        }
    }

    /** Re-issues the browser request for the pending transaction. */
    fun retryBrowser(externalConfirmed: Boolean = false) {
        val active = pending ?: return
        if (state.value.phase != AuthPhase.WAITING_FOR_BROWSER) return
        if (!valid(active)) {
            cancel(); return
        }
        // An external-browser retry is honored only after the last outcome asked for that
        // confirmation.
        if (externalConfirmed && state.value.browserHelp != AuthBrowser.Outcome.CONFIRM_EXTERNAL) return
        mutable.value = state.value.copy(browserHelp = null)
        browser.value = AuthBrowserRequest(
            active.transaction,
            AuthProtocol.authorization(
                active.base,
                "${active.base}/api/auth/native/authorize?transaction=${active.transaction}",
                active.transaction
            ),
            active.redirect,
            externalConfirmed
        )
    }

    fun browserResult(resultCode: Int, uri: String?) {
        if (!restored.isCompleted) {
            scope.launch {
                restored.await()
                browserResult(resultCode, uri)
            }
            return
        }
        if (state.value.phase != AuthPhase.WAITING_FOR_BROWSER) return
        // A successful result hands the redirect to callback, a user cancel aborts the
        // transaction, and anything else keeps waiting but shows a return failure.
        when {
            resultCode == Activity.RESULT_OK && uri != null -> callback(uri)
            resultCode == Activity.RESULT_CANCELED -> cancel()
            else -> mutable.value = state.value.copy(
                error = app.getString(R.string.auth_return_failed),
                browserHelp = AuthBrowser.Outcome.UNAVAILABLE
            )
        }
    }

    /** Handles the browser redirect for the pending transaction. */
    fun callback(uri: String) {
        if (!restored.isCompleted) {
            scope.launch {
                restored.await()
                callback(uri)
            }
            return
        }
        val active = pending ?: return
        if (state.value.phase != AuthPhase.WAITING_FOR_BROWSER) return
        // A transaction invalidated by a session change, a newer attempt or its deadline is
        // cancelled and reported as stale rather than exchanged.
        if (!valid(active)) {
            cancel()
            mutable.value = state.value.copy(
                phase = AuthPhase.FAILED,
                error = app.getString(R.string.auth_stale)
            )
            return
        }
        val received = try {
            AuthProtocol.callback(uri, active, System.currentTimeMillis())
        } catch (rejected: AuthRejected) {
            cancel()
            mutable.value = state.value.copy(
                phase = AuthPhase.FAILED,
                error = when (rejected.reason) {
                    "identity_provider_unavailable" ->
                        app.getString(R.string.auth_provider_unavailable)

                    "identity_not_linked" -> app.getString(R.string.auth_not_linked)
                    "authorization_cancelled" -> app.getString(R.string.auth_cancelled)
                    "native_transaction_expired" -> app.getString(R.string.auth_expired)
                    else -> app.getString(R.string.auth_sso_failed)
                }
            )
            return
        } catch (error: Exception) {
            return
        }
        val operation = ++serial
        mutable.value = state.value.copy(phase = AuthPhase.EXCHANGING, browserHelp = null)
        browser.value = null
        // Consumes the attempt with a compare-and-write, so a redirect can be exchanged only while
        // its attempt is still the latest. For example, with the counter at 7 and active.attempt 7
        // it writes 8; if another reservation already moved it to 8, the result is -1 and the
        // exchange does not start.
        val attempt = nextAttempt(active.attempt)
        if (attempt < 0L) return
        expiry?.cancel()
        pending = null
        // The record is deleted before the exchange begins, so a restart cannot replay the same
        // redirect.
        secrets.delete("pending")
        job = scope.launch {
            completeCallback(active, operation, attempt, received)
        }
    }

    /** Signs in with a local account when the server allows it. */
    fun local(username: String, password: String) {
        val options = state.value.options ?: return
        // Local login is refused when the server reports it as none, or while a browser
        // transaction is open.
        if (state.value.busy || pending != null || options.local == "none") return
        val origin = base()
        val generation = sessions.generation()
        val attempt = nextAttempt()
        val operation = ++serial
        mutable.value = state.value.copy(phase = AuthPhase.VERIFYING, error = "")
        job = scope.launch {
            runLocalAuth(
                origin, operation, generation, attempt, username,
                password
            )
        }
    }

    /** Confirms the candidate session belongs to the expected user, then installs it. */
    internal suspend fun verifyAndInstall(
        operation: Long,
        origin: String,
        token: String,
        lifetime: Long,
        generation: Long,
        user: Long,
        attempt: Long
    ) {
        // Drops the result if a newer operation, a server change or a session change happened
        // since this one started.
        if (operation != serial || origin != base() || generation != sessions.generation()) return
        mutable.value = state.value.copy(phase = AuthPhase.VERIFYING)
        val me = withContext(Dispatchers.IO) { transport.request(origin, "/api/auth/me", null, "hm_session=$token").value }
        val verifiedUser = me.getLong("id")
        // The token must resolve to the same positive user id that the exchange or login reported,
        // otherwise require throws.
        require(verifiedUser == user && verifiedUser > 0) { "Candidate session identity mismatch" }
        val candidate = Account(
            origin, Identity.key("$origin|$verifiedUser"), verifiedUser,
            me.optString("display_name").takeIf { it.isNotBlank() && it != "null" } ?: me.getString("username")
        )
        // Staleness is checked again after the network call, and install itself may refuse based
        // on generation and attempt. The failure message is shown only if this operation is still
        // current.
        if (
            operation != serial ||
            origin != base() ||
            !withContext(Dispatchers.IO) { sessions.install(origin, token, lifetime, candidate, generation, attempt) }
        ) {
            if (operation == serial) {
                mutable.value = state.value.copy(
                    phase = AuthPhase.FAILED,
                    error = app.getString(R.string.auth_account_changed)
                )
            }
            return
        }
        mutable.value = state.value.copy(phase = AuthPhase.COMPLETE, error = "")
        installed(candidate)
    }

    fun cancel() {
        val cancelled = pending
        // Advances the counter only while this instance still owns it; for example, ownedAttempt 5
        // with preferences at 5 becomes 6, so the erase below sees 6 equal to 6 and deletes the
        // stored record.
        ownedAttempt.takeIf { it >= 0 }?.let(::nextAttempt)
        serial++
        job?.cancel()
        erase()
        mutable.value = NativeAuthState(AuthPhase.IDLE)
        val transaction = cancelled ?: return
        // The server is told to drop the transaction in the background, and any failure of that
        // request is ignored.
        scope.launch(Dispatchers.IO) {
            runCatching {
                transport.request(
                    transaction.base,
                    "/api/auth/native/cancel",
                    JSONObject()
                        .put("transaction", transaction.transaction)
                        .put("code_verifier", transaction.verifier),
                    ""
                )
            }
        }
    }

    companion object {
        /** Serializes the compare-and-write of the stored attempt counter. */
        @Synchronized
        private fun advance(prefs: SharedPreferences, expected: Long?): Long {
            val current = prefs.getLong("auth_transaction_generation", 0)
            if (expected != null && expected != current) return -1
            return (current + 1).also {
                // commit writes synchronously, so the new value is on disk before the reserved
                // number is used; a failed write throws instead of returning an unpersisted
                // number.
                check(prefs.edit().putLong("auth_transaction_generation", it).commit()) {
                    "Unable to persist authentication generation"
                }
            }
        }
    }
}
