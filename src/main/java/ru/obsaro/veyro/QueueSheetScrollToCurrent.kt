package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates a queue list to the current track's row and does nothing when the queue is empty.
 */
internal suspend fun queueSheetScrollToCurrent(ui: PlayerUi, list: LazyListState) {
    if (ui.queue.isNotEmpty()) {
        // Clamping keeps the target valid, so index 7 in a 5-item queue scrolls to 4.
        val index = ui.index.coerceIn(ui.queue.indices)
        list.animateScrollToItem(index)
    }
}
