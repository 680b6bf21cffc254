/*
 * Pairs the current owner, or empty when there is none, with its file version, or zero.
 */
package ru.obsaro.veyro

internal suspend fun ownerVersionCombiner(
    state: HubSessionState,
    versions: Map<String, StoreInvalidation.Version>
): Pair<String, Long> {
    val owner = state.account?.owner.orEmpty()
    return owner to (versions[owner]?.files ?: 0L)
}
