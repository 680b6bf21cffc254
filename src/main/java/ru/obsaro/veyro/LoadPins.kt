/*
 * Loads the account's pinned playlist ids as a set.
 */
package ru.obsaro.veyro

import org.json.JSONArray

internal suspend fun MusicViewModel.loadStoredPins(account: Account): Set<String> {
    // The store is closed right after the read. A failure while loading or parsing yields an empty
    // set.
    val values = runCatching { Store(getApplication()).use { it.load(account.owner, "pinned_playlists") } }
        .mapCatching { JSONArray(it) }
        .getOrElse { JSONArray() }
    return (0 until values.length()).map { values.getString(it) }.toSet()
}
