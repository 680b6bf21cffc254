/*
 * Keeps the signed-in Hub account and its session token, with identity in shared preferences and
 * the token record in encrypted storage, both tied to a rising auth generation. Construction
 * normalizes the stored server setting, publishes a cached state, then restores the token on an IO
 * coroutine; require and verify block until that restore ends. verify checks the token with the
 * server, and concurrent callers of one generation share a single request. install, reject and
 * logout each advance the generation, so snapshots taken earlier stop counting as current.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.Context
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Single authority for Hub identity, session generation, verification, and persistence. */
class HubSessionManager internal constructor(
    context: Context,
    private val storage: EncryptedAuthStore = EncryptedAuthStore(context),
    private val transport: AuthTransport = AuthHttp,
) : AuthSessions {
    private val app = context.applicationContext as Application
    private val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutable: MutableStateFlow<HubSessionState>
    val state: StateFlow<HubSessionState>
    /**
     * Completed when restore ends, even if it throws, so require and verify never wait on it
     * forever.
     */
    private val loaded = CompletableFuture<Unit>()
    private var credential: HubSessionSnapshot? = null
    private var verification: CompletableFuture<HubSessionSnapshot>? = null
    /**
     * Generation under which the future in verification was started; -1 until the first
     * verification begins.
     */
    private var verificationGeneration = -1L

    init {
        val configuredBase = prefs.getString("server", DEFAULT_BASE)
        val cleanup = prefs.edit().remove("server")
        // A missing key reads as the built-in base and changes nothing; any other stored server
        // wipes the session and pending records and the cached identity, and advances both
        // generations.
        if (configuredBase != DEFAULT_BASE) {
            storage.delete("session")
            storage.delete("pending")
            cleanup.putLong("auth_generation", generation() + 1L)
                .putLong("auth_transaction_generation", prefs.getLong("auth_transaction_generation", 0L) + 1L)
                .remove("owner").remove("user_id").remove("username")
        }
        // The server key is removed in every case, so this wipe happens at most once per stored
        // value; a failed commit aborts construction.
        check(cleanup.commit()) { "Unable to normalize Hub configuration" }
        // The first state reflects only preferences; restore may later downgrade it to
        // REAUTHENTICATION_REQUIRED.
        mutable = MutableStateFlow(HubSessionState(
            account(), generation(), if (account() == null) HubSessionStatus.UNAUTHENTICATED else HubSessionStatus.CACHED_ACCOUNT,
        ))
        state = mutable
        scope.launch { try { restore() } finally { loaded.complete(Unit) } }
    }

    private fun account(): Account? {
        val id = prefs.getLong("user_id", 0L)
        val owner = prefs.getString("owner", "").orEmpty()
        // Identity counts only when the stored owner equals the key derived from base and id, so a
        // partly cleared or mismatched set yields null.
        return if (id > 0 && owner == Identity.key("$DEFAULT_BASE|$id"))
            Account(DEFAULT_BASE, owner, id, prefs.getString("username", "").orEmpty()) else null
    }

    override fun generation() = prefs.getLong("auth_generation", 0L)

    private fun restore() {
        // The encrypted read happens outside the lock; only matching and state updates hold it.
        val raw = storage.read("session")
        synchronized(this) {
            val account = account()
            // Any parse or validation failure is swallowed by runCatching, leaving credential null
            // so the check below reports reauthentication required.
            if (raw != null && account != null) runCatching {
                val record = JSONObject(raw)
                val expectedGeneration = generation()
                // A record from another account or an older generation is ignored.
                if (record.getString("base") == account.base && record.getLong("id") == account.id &&
                    record.getString("owner") == account.owner && record.getLong("generation") == expectedGeneration
                ) {
                    val token = record.getString("token")
                    require(validToken(token))
                    val expiresAt = record.getLong("expires_at")
                    if (expiresAt > System.currentTimeMillis())
                        // Restored credentials are unverified, so the first verify contacts the
                        // server.
                        credential = HubSessionSnapshot(account.base, account.owner, account.id, account.name,
                            generation(), token, expiresAt, false, this)
                    else mutable.value = HubSessionState(account, generation(), HubSessionStatus.REAUTHENTICATION_REQUIRED)
                }
            }
            if (account != null && credential == null) mutable.value =
                HubSessionState(account, generation(), HubSessionStatus.REAUTHENTICATION_REQUIRED)
        }
    }

    @Synchronized fun snapshot(): HubSessionSnapshot {
        val account = account()
        val candidate = credential
        // Falls back to a tokenless placeholder with expiresAt 0, for example when the credential
        // expired a second ago or the generation moved on.
        return if (candidate != null && candidate.base == DEFAULT_BASE && candidate.owner == account?.owner &&
            candidate.generation == generation() && candidate.expiresAt > System.currentTimeMillis()) candidate else HubSessionSnapshot(
            DEFAULT_BASE, account?.owner.orEmpty(), account?.id ?: 0L, account?.name.orEmpty(),
            generation(), "", 0L, false, this,
        )
    }

    /**
     * A tokenless snapshot stays current until the generation or owner changes; one with a token
     * only while it matches the held credential.
     */
    @Synchronized fun current(value: HubSessionSnapshot) = value.manager === this && value.generation == generation() &&
        value.base == DEFAULT_BASE && value.owner == prefs.getString("owner", "").orEmpty() &&
        (value.token.isEmpty() || value.token == credential?.token)

    @Throws(IOException::class)
    fun require(base: String, owner: String? = null, force: Boolean = false): HubSessionSnapshot {
        // Blocks until the startup restore has finished.
        loaded.get()
        if (base != DEFAULT_BASE) throw Api.LoginRequired()
        owner?.let { requestedOwner ->
            if (requestedOwner != account()?.owner) throw Api.LoginRequired()
        }
        val snapshot = verify(force)
        // Checked again because install, reject or logout may have changed the generation during
        // the network call.
        if (snapshot.base != base || owner != null && snapshot.owner != owner || !current(snapshot)) throw Api.LoginRequired()
        return snapshot
    }

    fun verify(force: Boolean = false): HubSessionSnapshot {
        loaded.get()
        val candidate: HubSessionSnapshot
        val own: CompletableFuture<HubSessionSnapshot>
        val leader: Boolean
        synchronized(this) {
            // Lock-held checks come first: a missing, stale or expired credential fails before any
            // request, and expiry also rejects it.
            candidate = credential ?: throw Api.LoginRequired()
            if (!currentCandidate(candidate)) throw Api.LoginRequired()
            if (candidate.expiresAt <= System.currentTimeMillis()) {
                reject(candidate)
                throw Api.LoginRequired()
            }
            if (candidate.verified && !force) return candidate
            val active = verification
            // Join an in-flight verification of this generation unless a forced check finds it already finished.
            if (active != null && verificationGeneration == generation() && !(force && active.isDone)) {
                own = active
                leader = false
            } else {
                own = CompletableFuture()
                verification = own
                verificationGeneration = generation()
                leader = true
            }
        }
        if (leader) {
            try {
                // The network call runs outside the lock so other callers are not blocked.
                val payload = transport.request(candidate.base, "/api/auth/me", null, candidate.cookie).value
                if (payload.getLong("id") != candidate.userId) throw Api.LoginRequired()
                val account = Account(candidate.base, candidate.owner, candidate.userId,
                    payload.optString("display_name").let { if (it.isBlank() || it == "null") payload.optString("username", candidate.name) else it })
                synchronized(this) {
                    // If the session changed meanwhile, the server answer is discarded and callers
                    // get LoginRequired.
                    if (!currentCandidate(candidate)) throw Api.LoginRequired()
                    val produced = HubSessionSnapshot(candidate.base, candidate.owner, candidate.userId, account.name,
                        generation(), candidate.token, candidate.expiresAt, true, this)
                    credential = produced
                    mutable.value = HubSessionState(account, generation(), HubSessionStatus.VERIFIED)
                    own.complete(produced)
                }
            } catch (error: Exception) {
                // Only LoginRequired rejects the session, advancing the generation.
                if (error is Api.LoginRequired) reject(candidate)
                // Server errors of 500 and above, 408, 429 and I/O errors count as transient; for
                // those the failed future stays in verification, so later unforced callers of this
                // generation get the same error until verify(true) starts a new request.
                val transient = when (error) {
                    is Api.HttpFailure -> error.status >= 500 || error.status in setOf(408, 429)
                    is Api.InvalidPayload -> false
                    else -> error is IOException
                }
                if (!transient) synchronized(this) {
                    if (verification === own) verification = null
                }
                own.completeExceptionally(error)
            }
        }
        try {
            return own.get()
        } catch (error: ExecutionException) {
            // Unwraps the shared failure; a non-Exception cause becomes LoginRequired.
            throw error.cause as? Exception ?: Api.LoginRequired()
        }
    }

    /**
     * Stricter than current: the snapshot must be the very credential object held now.
     */
    private fun currentCandidate(value: HubSessionSnapshot) = value.generation == generation() &&
        value.base == DEFAULT_BASE && value.owner == prefs.getString("owner", "") && value === credential

    @Synchronized override fun install(
        base: String, token: String, seconds: Long, account: Account, expected: Long, attempt: Long?,
    ): Boolean {
        // Stale or mismatched installs return false rather than throw; malformed input throws
        // below.
        if (expected != generation() || base != DEFAULT_BASE) return false
        if (attempt != null && attempt != prefs.getLong("auth_transaction_generation", 0L)) return false
        require(validToken(token) && account.id > 0 && account.base == base &&
            account.owner == Identity.key("$base|${account.id}") && seconds > 0) { "Invalid session installation" }
        val nextGeneration = expected + 1L
        // Overflow throws ArithmeticException; 3600 seconds gives now plus 3,600,000 ms.
        val expiresAt = Math.addExact(System.currentTimeMillis(), Math.multiplyExact(seconds, 1000L))
        val record = JSONObject().put("base", base).put("owner", account.owner).put("id", account.id)
            .put("name", account.name).put("generation", nextGeneration)
            .put("token", token).put("expires_at", expiresAt)
        // Kept so a refused install can restore the prior record.
        val previous = storage.read("session")
        storage.write("session", record.toString())
        // Conditions are checked again after the write; if they no longer hold, the prior record
        // is restored or the new one deleted.
        if (expected != generation() || base != DEFAULT_BASE || attempt != null && attempt != prefs.getLong("auth_transaction_generation", 0L)) {
            if (previous == null) storage.delete("session") else storage.write("session", previous)
            return false
        }
        // The identity is committed after the token record, with the generation moving to expected
        // plus one.
        check(prefs.edit().putLong("auth_generation", nextGeneration).putString("owner", account.owner)
            .putLong("user_id", account.id).putString("username", account.name).commit()) { "Unable to persist session identity" }
        credential = HubSessionSnapshot(base, account.owner, account.id, account.name, nextGeneration, token, expiresAt, true, this)
        // Drops any shared verification so no caller joins one from the old generation.
        verification = null
        mutable.value = HubSessionState(account, nextGeneration, HubSessionStatus.VERIFIED)
        return true
    }

    @Synchronized fun reject(value: HubSessionSnapshot) {
        // Stale snapshots are ignored, so an old failure cannot end a newer session.
        if (!currentCandidate(value) && !current(value)) return
        val account = account()
        credential = null
        verification = null
        // The account identity is kept, so state shows reauthentication for the same user.
        prefs.edit().putLong("auth_generation", generation() + 1L).commit()
        storage.delete("session")
        mutable.value = HubSessionState(account, generation(), HubSessionStatus.REAUTHENTICATION_REQUIRED)
    }

    /**
     * Returns the session being ended, or a placeholder, before clearing everything.
     */
    @Synchronized fun logout(): HubSessionSnapshot = (credential ?: snapshot()).also {
        credential = null
        verification = null
        prefs.edit().putLong("auth_generation", generation() + 1L)
            .remove("owner").remove("user_id").remove("username").commit()
        storage.delete("session")
        mutable.value = HubSessionState(null, generation(), HubSessionStatus.UNAUTHENTICATED)
    }

    companion object {
        private const val DEFAULT_BASE = BuildConfig.SERVER_URL
        @Volatile private var instance: HubSessionManager? = null

        @JvmStatic @Synchronized
        internal fun initialize(
            context: Context,
            storage: EncryptedAuthStore = EncryptedAuthStore(context),
            transport: AuthTransport = AuthHttp,
        ) = HubSessionManager(context, storage, transport).also { instance = it }
        /**
         * A cached instance is reused only for the same application context; otherwise a new one
         * replaces it.
         */
        @JvmStatic @Synchronized fun get(context: Context) = instance?.takeIf { it.app === context.applicationContext }
            ?: initialize(context)
        /**
         * Throws instead of creating one, so it needs an earlier initialize or get.
         */
        @JvmStatic fun active() = instance ?: throw Api.LoginRequired()
        /**
         * Accepts 16 to 256 letters, digits, underscores or hyphens.
         */
        private fun validToken(value: String) = Regex("[A-Za-z0-9_-]{16,256}").matches(value)
    }
}
