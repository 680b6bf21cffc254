/*
 * Each emission cancels the pending tick, and true posts a new one ten seconds later.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector

internal class TickToggleCollector(private val service: PlaybackService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.handler.removeCallbacks(service.tick)
        if (value) service.handler.postDelayed(service.tick, 10_000)
    }
}
