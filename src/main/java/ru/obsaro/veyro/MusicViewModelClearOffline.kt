/*
 * Deletes every stored collection of the account, one at a time by its id.
 */
package ru.obsaro.veyro

import android.app.Application

internal suspend fun MusicViewModel.clearOfflineCollections(account: Account) {
        Store(getApplication<Application>()).use {
            val collections = it.collections(account.owner)
            // An empty collections array runs the loop zero times.
            for (index in 0 until collections.length())
                it.deleteCollection(
                    account.owner,
                    collections.getJSONObject(index).getString("id")
                )
        }
    }
