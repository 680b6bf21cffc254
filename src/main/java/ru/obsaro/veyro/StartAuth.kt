/*
 * Starts a browser sign-in: after validating the redirect, it opens a server transaction, checks
 * the reply, stores it as the pending authorization, arms its expiry and publishes a browser
 * request. After each await the attempt is checked again, so a stale result is dropped.
 */
package ru.obsaro.veyro

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeAuthCoordinator.startAuth(
    options: AuthOptions,
    origin: String,
    id: Long,
    generation: Long,
    verifier: String,
    clientState: String,
    attempt: Long
) {
    try {
        AuthProtocol.redirect(options.redirect)
        val value = withContext(Dispatchers.IO) {
            requestTransaction(origin, options, clientState, verifier)
        }
        // The reply must name the same origin that was requested; otherwise the attempt fails.
        require(value.getString("server_url") == origin) { "Cross-server native transaction" }
        val transaction = value.getString("transaction")
        val url = AuthProtocol.authorization(origin, value.getString("authorization_url"), transaction)
        val expires = value.getLong("expires_in")
        // The lifetime is in seconds and must be from 1 to 600, so for example 300 gives a
        // deadline 300000 ms from now in the pending record.
        require(expires in 1..600) { "Invalid transaction lifetime" }
        // Drop the result if the attempt, server or session changed while waiting.
        if (id != serial || origin != base() || generation != sessions.generation()) return
        val pending = PendingAuth(
            origin,
            options.redirect,
            transaction,
            verifier,
            clientState,
            System.currentTimeMillis() + expires * 1000,
            generation,
            attempt
        )
        val stored = withContext(Dispatchers.IO) { writePending(pending) }
        // Storing can lose to a newer attempt; a current attempt is told it was replaced, while a
        // stale one exits silently.
        if (!stored || id != serial || !valid(pending)) {
            if (id == serial) mutable.value = state.value.copy(
                phase = AuthPhase.FAILED,
                error = app.getString(R.string.auth_replaced)
            )
            return
        }
        this@startAuth.pending = pending
        armExpiry(pending)
        mutable.value = state.value.copy(phase = AuthPhase.WAITING_FOR_BROWSER)
        browser.value = AuthBrowserRequest(transaction, url, pending.redirect)
    } catch (error: CancellationException) {
        throw error
    } catch (failure: Exception) {
        if (id == serial) {
            erase()
            mutable.value = state.value.copy(
                phase = AuthPhase.FAILED,
                error = app.getString(R.string.auth_start_failed)
            )
        }
    }
}
