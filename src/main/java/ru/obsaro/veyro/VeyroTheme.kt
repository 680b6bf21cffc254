/*
 * Wraps app content in Material 3 with a fixed dark colour scheme, custom text styles and rounded
 * shapes. `dark` only switches the background between black and the default dark tone. Content is
 * placed on a Surface, so screens inherit the background and text colour without setting them.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dark Material 3 theme; `dark` switches the background to pure black. */
@Composable
fun VeyroTheme(dark: Boolean = false, content: @Composable () -> Unit) {
  // Always a dark scheme, whatever `dark` is. Roles not named here keep the library's dark
  // defaults.
  val scheme = darkColorScheme(
    primary = VeyroDesign.Accent,
    onPrimary = Color(0xFF0B0D14),
    primaryContainer = VeyroDesign.Purple,
    onPrimaryContainer = Color.Black,
    secondary = Color(0xFFD2A5FF),
    onSecondary = Color(0xFF28143D),
    background = if (dark) Color.Black else Color(0xFF0B0D14),
    onBackground = Color(0xFFF5F3FA),
    surface = Color(0xFF1C2130),
    onSurface = Color(0xFFF5F3FA),
    surfaceVariant = Color(0xFF2B3142),
    onSurfaceVariant = Color(0xFFA7A2B4),
    error = Color(0xFFEF6674),
    outline = Color(0xFF756D85),
    outlineVariant = Color(0xFF394155),
  )
  // Styles left out, such as displayLarge or labelSmall, keep Material's default values.
  val typography = Typography(
    headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
  )
  // The small and extraSmall shapes stay at their defaults. The large radius of 16dp equals
  // VeyroDesign.CardRadius.
  MaterialTheme(
    colorScheme = scheme,
    shapes = Shapes(
      medium = RoundedCornerShape(12.dp),
      large = RoundedCornerShape(VeyroDesign.CardRadius),
      extraLarge = RoundedCornerShape(20.dp),
    ),
    typography = typography,
  ) {
    // It reads MaterialTheme inside the provider, so it gets the scheme built above; content text
    // then defaults to onBackground.
    Surface(color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground, content = content)
  }
}
