/*
 * Draws the single-line collection filter field as one lazy-list item. The field and its trailing
 * clear button share one MutableState<String>: typing writes it through onValueChange, clearing
 * resets it to empty, and either change recomposes both.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchFieldItem(
    private val collectionQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each edit is stored in collectionQuery exactly as typed, with no trimming, so the query
        // can keep leading or trailing spaces.
        OutlinedTextField(
            collectionQuery.value,
            {
                collectionQuery.value = it
             },
            Modifier.fillMaxWidth(),
            placeholder = { 
                Text("Filter this list")
             },
            leadingIcon = { 
                Icon(Icons.Default.Search, null)
             },
            trailingIcon = { SearchIconButton(collectionQuery)() },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
    }
}
