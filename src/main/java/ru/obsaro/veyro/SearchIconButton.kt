/*
 * Supplies the trailing clear button for the collection filter, reading and writing the same query
 * state as the field, so clearing empties the field's text.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchIconButton(
    private val collectionQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The clear button is only shown while the filter has text
        if (collectionQuery.value.isNotBlank()) {
            // A query made only of spaces counts as blank, so no clear button appears even though
            // the field still shows those spaces.
            IconButton(
                { 
                    collectionQuery.value = ""
                 },
            ) {
                Icon(Icons.Default.Close, null)
            }
        }
    }
}
