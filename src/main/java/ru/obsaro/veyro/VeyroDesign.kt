/*
 * Shared brand colours, screen padding and card radius; the theme reads Accent and Purple.
 */
package ru.obsaro.veyro

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object VeyroDesign {
  val Accent: Color = Color(0xFF39D0FF)
  val Purple: Color = Color(0xFF7B5CFF)

  val ScreenPadding: Dp = 20.dp
  val CardRadius: Dp = 16.dp
}
