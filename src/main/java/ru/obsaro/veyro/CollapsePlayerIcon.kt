/*
 * Draws the filled down-arrow icon, using the collapse_player string as its accessibility
 * description; the object is called like a composable function.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object CollapsePlayerIcon {
  @Composable
  operator fun invoke() {
    Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.collapse_player))
  }
}
