/*
 * Shows CollectionHeader as a list item and passes the card, UI state and view model through
 * unchanged.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CollectionHeaderContent(private val detail: MusicCard, private val ui: MusicUi, private val model: MusicViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CollectionHeader(detail, ui, model)
    }
}
