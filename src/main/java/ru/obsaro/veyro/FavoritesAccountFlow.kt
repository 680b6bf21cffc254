/*
 * Maps a MusicUi flow to its accounts; each collect runs one upstream collection through
 * FavoritesAccountCollector.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FavoritesAccountFlow(
    private val upstream: Flow<MusicUi>,
) : Flow<Account?> {
    override suspend fun collect(collector: FlowCollector<Account?>) {
        upstream.collect(FavoritesAccountCollector(collector))
    }
}
