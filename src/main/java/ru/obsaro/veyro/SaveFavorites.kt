/*
 * Saves the liked set, combined with the account's pending favorite changes, as a JSON array under
 * favorites.
 */
package ru.obsaro.veyro

import android.app.Application

import org.json.JSONArray

suspend fun saveFavorites(model: MusicViewModel, account: Account, liked: Set<String>) {
    model.getApplication<Application>().let { app ->
        Store(app).use { db ->
            db.save(account.owner, "favorites", JSONArray(FavoriteIdentity.pending(liked, db.favoriteChanges(account.owner)).toList()).toString())
        }
    }
}
