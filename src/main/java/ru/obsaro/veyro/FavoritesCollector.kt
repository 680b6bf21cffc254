/*
 * For each emitted account, favorites are reloaded and cached liked pages are evicted; a null
 * account is ignored.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector

private class FavoritesCollector(
    private val model: MusicViewModel,
) : FlowCollector<Pair<Account?, Long>> {
    override suspend fun emit(value: Pair<Account?, Long>) {
        val (account, _) = value
        if (account == null) return
        model.loadFavorites(account)
        // Drop cached "liked" pages so they are reloaded with the new favorites.
        model.pages.entries.removeAll { (_, page) -> page.collection == "liked" }
        // The cache was just dropped, so a visible liked page in the foreground is reloaded now.
        if (HubConnection.isForeground() && model.ui.value.page.collection == "liked") {
            model.loadCurrent()
        }
    }
}
