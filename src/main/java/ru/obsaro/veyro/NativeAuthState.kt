/*
 * Immutable snapshot of the sign-in flow; busy is true only in the discovering, starting,
 * exchanging and verifying phases.
 */
package ru.obsaro.veyro

data class NativeAuthState(
    val phase: AuthPhase = AuthPhase.IDLE,
    val options: AuthOptions? = null,
    val error: String = "",
    val browserHelp: AuthBrowser.Outcome? = null
) {
    val busy
        get() = phase in setOf(
            AuthPhase.DISCOVERING,
            AuthPhase.STARTING,
            AuthPhase.EXCHANGING,
            AuthPhase.VERIFYING
        )
}
