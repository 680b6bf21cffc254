/*
 * Draws the lyrics icon for the full player. It is tinted primary while the lyricsOpen State holds
 * true and onSurfaceVariant otherwise.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

@Composable
internal fun FullPlayerLyricsIcon(lyricsOpen: State<Boolean>) {
    val description = stringResource(R.string.lyrics)
    // Reading lyricsOpen.value here subscribes this composable to the State, so it recomposes
    // whenever the flag flips.
    val tint = if (lyricsOpen.value) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(
        imageVector = Icons.Default.Lyrics,
        contentDescription = description,
        tint = tint,
    )
}
