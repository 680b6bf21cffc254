/*
 * Sets semantics on one queue row, giving it two custom accessibility actions that move that row
 * up or down through the view model.
 */
package ru.obsaro.veyro

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

private class QueueItemSemantics(
    private val upLabel: String,
    private val downLabel: String,
    private val model: MusicViewModel,
    private val index: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The labels arrive as ready strings, so this class does no resource lookup itself.
        semantics.customActions = QueueMove(upLabel, downLabel, model, index)
    }
}

/** The two move actions of one queue row, for a row that sets its own semantics block. */
internal fun QueueMove(
    upLabel: String,
    downLabel: String,
    model: MusicViewModel,
    index: Int,
): List<CustomAccessibilityAction> = listOf(
    CustomAccessibilityAction(upLabel, MoveUpAction(model, index)),
    CustomAccessibilityAction(downLabel, MoveDownAction(model, index)),
)
