/*
 * Draws the vertical three-dot menu icon, using the track_actions string as its accessibility
 * description; the object is called as a composable.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object TrackActionsIcon {
  @Composable
  operator fun invoke() {
    Icon(Icons.Default.MoreVert, stringResource(R.string.track_actions))
  }
}
