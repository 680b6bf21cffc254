/*
 * Builds the row for the card at an index with only a remembered play action and no delete
 * handler.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CardItemContentNoDelete(
    private val items: List<MusicCard>,
    private val account: Account,
    private val model: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cardItem = items[index]
        // The action is recreated only when the model or the card at this index changes.
        val playAction = remember(model, cardItem) { PlayCardAltAction(model, cardItem) }
        // onDelete is left at its default
        CardRow(cardItem, account, model, playAction)
    }
}
