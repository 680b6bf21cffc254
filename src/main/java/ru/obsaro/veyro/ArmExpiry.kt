/*
 * Fails a pending login with a timeout message once its deadline passes, but only if it is still
 * the current one.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay

internal suspend fun NativeAuthCoordinator.expireAuth(value: PendingAuth) {
    // A deadline already in the past gives a zero delay, so the check runs at once.
    delay((value.deadline - System.currentTimeMillis()).coerceAtLeast(0))
    // Identity check: if the pending login has been replaced, the state is left untouched.
    if (pending === value) {
        // The pending login has expired: stop this coroutine and report the timeout.
        currentCoroutineContext().cancel()
        mutable.value = NativeAuthState(
            phase = AuthPhase.FAILED,
            error = app.getString(R.string.auth_timeout)
        )
    }
}
