/*
 * Draws the full player's repeat icon from the integer mode in ui.repeat. Mode 1 means repeat one,
 * mode 2 means repeat all, and other values mean off.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.media3.common.Player

@Composable
internal fun FullPlayerRepeatIcon(ui: PlayerUi) {
    val description = stringResource(
        when (ui.repeat) {
            Player.REPEAT_MODE_ONE -> R.string.repeat_one
            Player.REPEAT_MODE_ALL -> R.string.repeat_all
            else -> R.string.repeat_off
        }
    )
    // Any nonzero mode is tinted primary, not just 1 and 2.
    val tint = if (ui.repeat != Player.REPEAT_MODE_OFF) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(
        imageVector = if (ui.repeat == Player.REPEAT_MODE_ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
        contentDescription = description,
        tint = tint,
    )
}
