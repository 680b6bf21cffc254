/*
 * Toggles one key in a shared selection set, removing it when present and adding it otherwise; the
 * checked flag does not affect the result.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState

private class SelectionToggleHandler(
    private val selectionKey: String,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        selected.value = if (selected.value.contains(selectionKey)) {
            selected.value - selectionKey
        } else {
            selected.value + selectionKey
        }
    }
}

// The handler for one row's selection checkbox.
internal fun toggleSelection(selectionKey: String, selected: MutableState<Set<String>>): (Boolean) -> Unit =
    SelectionToggleHandler(selectionKey, selected)
