/*
 * Signs in with a username and password: the request runs on the IO dispatcher, the session cookie
 * is taken from the response, and verifyAndInstall receives it with the returned account id and
 * the caller's generation and attempt.
 */
package ru.obsaro.veyro

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeAuthCoordinator.runLocalAuth(
    origin: String,
    id: Long,
    generation: Long,
    attempt: Long,
    username: String,
    password: String
) {
    try {
        val response = withContext(Dispatchers.IO) { requestLogin(origin, username, password) }
        val (cookieName, cookieValue) = AuthHttp.sessionCookie(origin, response.cookies)
        verifyAndInstall(
            id,
            origin,
            cookieName,
            cookieValue,
            generation,
            response.value.getLong("id"),
            attempt
        )
    } catch (error: CancellationException) {
        // Rethrown so cancellation stops the coroutine rather than showing up as a failed sign-in.
        throw error
    } catch (failure: Exception) {
        // Only report the failure if no newer attempt has started meanwhile.
        if (id == serial) {
            mutable.value = state.value.copy(
                phase = AuthPhase.FAILED,
                error = app.getString(R.string.auth_local_failed)
            )
        }
    }
}
