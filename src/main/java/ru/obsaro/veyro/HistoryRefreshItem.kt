/*
 * Renders a lazy-list text button with a fixed label that calls the view model's refreshHistory
 * each time it is tapped.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class HistoryRefreshItem(private val model: MusicViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        TextButton(onClick = { model.refreshHistory() }) {
            Text("Обновить историю", style = MaterialTheme.typography.labelLarge)
        }
    }
}
