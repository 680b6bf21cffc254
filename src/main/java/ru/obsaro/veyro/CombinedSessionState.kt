/*
 * Builds ResumeLoop's input: enabled-and-ready flag, account owner or empty string, session
 * generation.
 */
package ru.obsaro.veyro

class CombinedSessionState {
    fun combine(
        enabled: Boolean,
        ready: Boolean,
        state: HubSessionState,
    ): Triple<Boolean, String, Long> {
        return Triple(enabled && ready, state.account?.owner ?: "", state.generation)
    }
}
