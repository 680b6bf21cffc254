/*
 * Forwards only the account of each MusicUi state to the wrapped collector.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadsAccountCollector(
    private val downstream: FlowCollector<Account?>,
) : FlowCollector<MusicUi> {
    override suspend fun emit(value: MusicUi) { downstream.emit(value.account) }
}
