/*
 * Shows a horizontally scrolling row of fixed-width cards inside one lazy list item. Each card
 * shows a cover, a title of up to two lines and an optional one-line detail. Tapping anywhere in a
 * card's column passes that card to the view model's open. The account and model are passed on to
 * Cover unchanged.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class CardRowItem(
    private val cards: List<MusicCard>,
    private val model: MusicViewModel,
    private val account: Account,
) {
    @Composable
    fun LazyItemScope.Content() {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each key is built as kind + id, and Compose requires item keys to be unique within
            // the row, so two cards that produce the same result would clash.
            items(
                items = cards,
                key = { it.kind + it.id },
            ) { card ->
                Column(
                    Modifier
                        .width(144.dp)
                        .clickable { model.open(card) },
                ) {
                    // The cover is a 144 dp square that matches the column width, so the image and
                    // text share the same edges.
                    Cover(account, card.cover, model, Modifier.size(144.dp))
                    Text(
                        text = card.title,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // The detail line is left out when detail is empty or only whitespace,
                    // so a value of "  " shows nothing.
                    card.detail.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
