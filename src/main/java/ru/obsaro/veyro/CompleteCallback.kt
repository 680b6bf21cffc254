/*
 * Trades an authorization code for a session on the IO dispatcher, checks the reply and passes it
 * to verifyAndInstall; any failure marks a still-current attempt as FAILED.
 */
package ru.obsaro.veyro

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeAuthCoordinator.completeCallback(
    auth: PendingAuth,
    id: Long,
    activationAttempt: Long,
    code: String
) {
    try {
        val result = withContext(Dispatchers.IO) { exchangeCode(auth, code) }
        val serverUrl = result.getString("server_url")
        // The reply must name the same server the login started with, and the hm_session cookie.
        require(serverUrl == auth.base && result.getString("cookie_name") == "hm_session") {
            "Invalid session handoff"
        }
        val session = result.getString("session")
        val expiresIn = result.getLong("expires_in")
        // The session must be 16 to 256 URL-safe characters and the expiry must be positive. For
        // example, a 10-character token is rejected.
        require(Regex("[A-Za-z0-9_-]{16,256}").matches(session) && expiresIn > 0) {
            "Invalid session credential"
        }
        verifyAndInstall(
            id,
            auth.base,
            session,
            expiresIn,
            auth.generation,
            result.getJSONObject("user").getLong("id"),
            activationAttempt
        )
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed login.
        throw error
    } catch (_: Exception) {
        if (id == serial) {
            mutable.value = state.value.copy(
                phase = AuthPhase.FAILED,
                error = app.getString(R.string.auth_incomplete)
            )
        }
    }
}
