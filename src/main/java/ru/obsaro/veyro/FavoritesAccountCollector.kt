/*
 * Adapts a MusicUi collector into one that forwards only each state's account downstream.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesAccountCollector(
    private val downstream: FlowCollector<Account?>,
) : FlowCollector<MusicUi> {
    override suspend fun emit(value: MusicUi) { downstream.emit(value.account) }
}
