/*
 * Mirrors the authentication phase into the login prompt flag: complete hides it, waiting for the
 * browser shows it, and any other phase leaves it unchanged.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun syncLoginPrompt(
    authentication: State<NativeAuthState>,
    login: MutableState<Boolean>,
) {
    if (authentication.value.phase == AuthPhase.COMPLETE) {
        login.value = false
    } else if (authentication.value.phase == AuthPhase.WAITING_FOR_BROWSER) {
        login.value = true
    }
}

/** Runs syncLoginPrompt over the root screen's auth state and sign-in sheet flag. */
internal suspend fun authEffect(auth: NativeAuthState, menuOpen: Boolean, onMenuOpenChange: (Boolean) -> Unit) {
    syncLoginPrompt(CallbackState(auth), CallbackState(menuOpen, onMenuOpenChange))
}
