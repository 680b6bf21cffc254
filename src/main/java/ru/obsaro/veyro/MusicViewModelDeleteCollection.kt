/*
 * Removes one collection, found by the card's id, from the account's local store.
 */
package ru.obsaro.veyro

import android.app.Application

internal suspend fun MusicViewModel.deleteCollectionFromStore(account: Account, card: MusicCard) {
        Store(getApplication<Application>()).use {
            it.deleteCollection(account.owner, card.id)
        }
    }
