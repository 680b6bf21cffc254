/*
 * Renders one sort choice as a text button that writes its index into the shared sort state.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class SortOptionButton(
    private val sort: MutableIntState,
    private val options: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The currently selected option is shown disabled
        TextButton(
            { 
                // Storing the index recomposes every option; tapping index 2 while 0 is selected
                // enables 0 and disables 2.
                sort.intValue = index
             },
            enabled = sort.intValue != index,
        ) {
            SortOptionText(options, index)(this)
        }
    }
}
