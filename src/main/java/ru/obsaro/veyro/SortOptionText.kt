/*
 * Shows the label at the given index of options on one line; an index outside the list throws when
 * composed.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SortOptionText(
    private val options: List<String>,
    private val index: Int,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(options.get(index), maxLines = 1)
    }
}
