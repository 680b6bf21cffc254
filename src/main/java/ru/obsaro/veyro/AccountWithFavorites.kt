/*
 * Pairs an account with its owner's favorites counter; a missing owner or map entry yields 0.
 */
package ru.obsaro.veyro

private fun accountWithFavorites(
    account: Account?,
    versions: Map<String, StoreInvalidation.Version>,
): Pair<Account?, Long> {
    val user = account?.owner
    val favorites = user?.let { versions[it]?.favorites ?: 0L } ?: 0L
    return Pair(account, favorites)
}
