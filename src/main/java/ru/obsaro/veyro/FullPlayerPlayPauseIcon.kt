/*
 * Draws the full player's play/pause icon at 40 dp, showing Pause while ui.playing is true and
 * PlayArrow otherwise.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun FullPlayerPlayPauseIcon(ui: PlayerUi) {
    Icon(
        imageVector = if (ui.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = stringResource(if (ui.playing) R.string.pause else R.string.play),
        modifier = Modifier.size(40.dp),
    )
}
