/*
 * Builds the composable row for the card at an index, keeping its play and delete actions stable
 * across recompositions.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CardItemContent(
    private val items: List<MusicCard>,
    private val account: Account,
    private val model: MusicViewModel,
    private val onDelete: (MusicCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cardItem = items[index]
        // Because it is keyed on model and card, the same action object survives recomposition
        // until either of them changes.
        val playAction = remember(model, cardItem) { PlayCardAction(model, cardItem) }
        val deleteAction = remember(onDelete, cardItem) { DeleteCardAction(onDelete, cardItem) }
        CardRow(cardItem, account, model, playAction, deleteAction)
    }
}
