/*
 * Mirrors the authentication phase into the login prompt flag: complete hides it, waiting for the
 * browser shows it, and any other phase leaves it unchanged.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private suspend fun syncLoginPrompt(
    authentication: State<NativeAuthState>,
    login: MutableState<Boolean>,
) {
    if (authentication.value.phase == AuthPhase.COMPLETE) {
        login.value = false
    } else if (authentication.value.phase == AuthPhase.WAITING_FOR_BROWSER) {
        login.value = true
    }
}
