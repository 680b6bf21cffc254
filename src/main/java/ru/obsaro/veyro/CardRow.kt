/*
 * Draws one card of a vertical list: cover, title, detail line and, for stored collections, the
 * download progress. A tap calls play; with a delete callback a remove button ends the row.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The pin mark is read from model.ui.value while the row composes, not passed in like the other
 * inputs, so only the card, account, model and callbacks come from the caller.
 */
@Composable
fun CardRow(
    card: MusicCard,
    account: Account?,
    model: MusicViewModel,
    play: () -> Unit,
    delete: (() -> Unit)? = null,
) {
    // The whole row takes the tap and calls play; the delete IconButton handles its own click, so
    // removing does not also start playback.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = play).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(account, card.cover, model, Modifier.size(56.dp))
        // Weight 1f gives the text column whatever width is left after the fixed 56 dp cover and
        // the optional delete button.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize while the pin
                // icon stays right after it; a short title keeps its own width instead of pushing
                // the icon to the end.
                Text(
                    card.title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the card id is checked here, not its kind.
                if (card.id in model.ui.value.pinned) {
                    Icon(Icons.Default.PushPin, contentDescription = null, modifier = Modifier.padding(start = 6.dp).size(14.dp))
                }
            }
            // A blank detail line falls back to the owner line for shared cards: detail "" with
            // shared true and ownerName "Ann" shows shared_owner filled with "Ann"; with no owner
            // name the fallback is "" and the Text below is skipped.
            val detail = card.detail.ifBlank { if (card.shared && card.ownerName.isNotBlank()) stringResource(R.string.shared_owner, card.ownerName) else "" }
            if (detail.isNotBlank()) {
                Text(
                    detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Stored collections show how many of their tracks are ready until all of them are.
            if (card.kind == "offline" && card.total > 0 && card.ready < card.total) {
                // total > 0 keeps the division defined, and the bar disappears once ready reaches
                // total: ready 3 of total 12 draws 3f / 12 = 0.25.
                LinearProgressIndicator(
                    progress = { card.ready.toFloat() / card.total },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
            }
        }
        // The remove button exists only when the caller passes a delete callback; without one the
        // text column takes its width.
        if (delete != null) {
            IconButton(onClick = delete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.remove_collection))
            }
        }
    }
}
