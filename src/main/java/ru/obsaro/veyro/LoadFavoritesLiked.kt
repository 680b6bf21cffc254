/*
 * Reads the account's stored favorite ids and passes them, with the store's recorded favorite
 * changes, to FavoriteIdentity.pending.
 */
package ru.obsaro.veyro

import org.json.JSONArray

internal suspend fun MusicViewModel.loadLiked(account: Account): Set<String> = Store(getApplication()).use { store ->
    val values = runCatching { JSONArray(store.load(account.owner, "favorites")) }.getOrElse { JSONArray() }
    FavoriteIdentity.pending(
        (0 until values.length()).map { values.optString(it) }.toSet(),
        store.favoriteChanges(account.owner),
    )
}
