/*
 * Sends the favorite body to native sync, then stores the liked ids locally as a JSON array string
 * under favorites.
 */
package ru.obsaro.veyro

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MusicViewModel.saveLikedFavorites(account: Account, body: JSONObject, liked: Set<String>) {
        NativeSync.favorite(getApplication<Application>(), account.owner, body)
        Store(getApplication<Application>()).use {
            it.save(account.owner, "favorites", JSONArray(liked.toList()).toString())
        }
    }
