/*
 * Draws the music queue icon, which is auto-mirrored for right-to-left layouts, using the queue
 * string as its accessibility description; the object is called as a composable.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object QueueIcon {
  @Composable
  operator fun invoke() {
    Icon(Icons.AutoMirrored.Filled.QueueMusic, stringResource(R.string.queue))
  }
}
