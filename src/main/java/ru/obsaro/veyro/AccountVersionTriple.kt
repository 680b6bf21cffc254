/*
 * Bundles the flag, the account and the owner's version: an owner without an entry gets a default
 * Version, and no owner gives null.
 */
package ru.obsaro.veyro

private fun accountVersionTriple(
    enabled: Boolean,
    account: Account?,
    versions: Map<String, StoreInvalidation.Version>,
): Triple<Boolean, Account?, StoreInvalidation.Version?> {
    val user = account?.owner
    val version = user?.let { versions[it] ?: StoreInvalidation.Version() }
    return Triple(enabled, account, version)
}
