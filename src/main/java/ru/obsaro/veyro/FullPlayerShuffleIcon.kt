/*
 * Draws the shuffle icon for the full player. It is tinted primary only while ui.shuffle is true
 * and onSurfaceVariant otherwise.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun FullPlayerShuffleIcon(ui: PlayerUi) {
    // The description is the same in both states, so only the tint tells them apart.
    val description = stringResource(R.string.shuffle)
    val tint = if (ui.shuffle) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(
        imageVector = Icons.Default.Shuffle,
        contentDescription = description,
        tint = tint,
    )
}
