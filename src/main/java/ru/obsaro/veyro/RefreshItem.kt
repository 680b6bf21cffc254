/*
 * Renders a lazy-list text button that forwards every tap to the view model's refresh.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class RefreshItem(private val model: MusicViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        // The method reference is bound to the model given at construction.
        TextButton(onClick = model::refresh) {
            Text(
                text = "Обновить",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
