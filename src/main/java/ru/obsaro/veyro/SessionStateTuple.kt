/*
 * Packs the online flag, two ids and the session generation into one comparable event value.
 */
package ru.obsaro.veyro

internal class SessionStateTuple {
    operator fun invoke(
        online: Boolean,
        network: Long,
        credential: Long,
        state: HubSessionState,
    ): Pair<Triple<Boolean, Long, Long>, Long> =
        Triple(online, network, credential) to state.generation
}
