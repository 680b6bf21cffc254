/*
 * Renders one filter chip for the category at a given lazy-list index, and marks it selected when
 * the shared UI state's category equals that entry.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class CategoryChipItem(
    private val items: List<String>,
    private val model: MusicViewModel,
    private val uiState: State<MusicUi>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Selection is recomputed on every recomposition from the current UI state, so duplicate
        // entries in the list would both show as selected.
        val selected = uiState.value.category == category
        FilterChip(
            selected,
            remember(model, category) { CategoryClickAction(model, category) },
            { FilterChipLabel(category) },
        )
    }
}
