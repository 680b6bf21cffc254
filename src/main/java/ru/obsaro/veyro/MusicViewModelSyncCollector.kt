/*
 * On each sync emission, whose value is ignored, reloads favorites and drops cached frequent and
 * liked lists, then refreshes the visible view.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector

internal class MusicViewModelSyncCollector(private val model: MusicViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val account = model.ui.value.account ?: return
        model.loadFavorites(account)
        model.repository.invalidateFrequent(account.owner)
        model.repository.invalidateLiked(account.owner)
        // The liked page wins over tab 0, which wins over the category match.
        if (HubConnection.isForeground()) if (model.ui.value.page.collection == "liked") model.loadCurrent() else if (model.ui.value.tab == 0) model.refreshFrequent() else if (model.ui.value.category == "Часто слушаю") model.loadCurrent()
    }
}
