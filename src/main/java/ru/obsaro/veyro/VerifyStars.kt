/*
 * Fetches the server's starred list and passes it, with the account's stored favorite changes, to
 * FavoriteIdentity.pending.
 */
package ru.obsaro.veyro

import android.app.Application

import org.json.JSONObject

suspend fun verifyStars(account: Account, request: HubConnection.Request, model: MusicViewModel): Set<String>? {
    // Any failure in network, parsing or store returns null.
    return runCatching {
        val live = JSONObject(
            Api.request(account.base, "/api/starred", "GET", null, mapOf("Cookie" to request.cookie))
        )
        Store(model.getApplication<Application>()).use { db ->
            FavoriteIdentity.pending(FavoriteIdentity.server(live), db.favoriteChanges(account.owner))
        }
    }.getOrNull()
}
