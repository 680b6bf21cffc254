/*
 * Lets a list row be long-pressed and dragged to a new position. On start it stores the row id in
 * dragging and sets y to the row's vertical centre. Each drag step shifts y, sets edge to -1, 1 or
 * 0 when y is within 64 pixels of the viewport top or bottom, and asks the model to move the entry
 * to the visible row under y. End and cancel both clear dragging and reset edge; end also makes
 * one last move.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragReorderHandler(
    private val id: String,
    private val list: LazyListState,
    private val dragging: MutableState<String?>,
    private val y: MutableFloatState,
    private val model: MusicViewModel,
    private val current: State<PlayerUi>,
    private val edge: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The model is asked to move on every drag step, so from is looked up again in entryIds
        // each time to follow the dragged id to its new index. An id that is not found gives -1,
        // and then no move is made.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                dragging.value = id
                val item = list.layoutInfo.visibleItemsInfo.find { info -> info.key == id }
                y.floatValue = item?.let { info -> info.offset + info.size / 2f } ?: 0f
            },
            onDragEnd = {
                val from = current.value.entryIds.indexOf(dragging.value)
                val to = list.layoutInfo.visibleItemsInfo
                    .firstOrNull { info -> y.floatValue >= info.offset && y.floatValue < info.offset + info.size }
                    ?.index
                if (from >= 0 && to != null && to != from) model.move(from, to)
                dragging.value = null
                edge.floatValue = 0f
            },
            onDragCancel = {
                dragging.value = null
                edge.floatValue = 0f
            },
            onDrag = { change, amount ->
                change.consume()
                y.floatValue += amount.y
                val guard = 64
                val t = list.layoutInfo.viewportStartOffset
                val b = list.layoutInfo.viewportEndOffset
                // -1 near the top of the viewport, 1 near the bottom, 0 otherwise
                edge.floatValue = when {
                    // Example: with viewportStartOffset 0 and viewportEndOffset 1000, y 40 gives
                    // -1, y 970 gives 1 and y 500 gives 0.
                    y.floatValue < t + guard -> -1f
                    y.floatValue > b - guard -> 1f
                    else -> 0f
                }
                val from = current.value.entryIds.indexOf(dragging.value)
                val to = list.layoutInfo.visibleItemsInfo
                    .firstOrNull { info -> y.floatValue >= info.offset && y.floatValue < info.offset + info.size }
                    ?.index
                if (from >= 0 && to != null && to != from) model.move(from, to)
            },
        )
    }
}
