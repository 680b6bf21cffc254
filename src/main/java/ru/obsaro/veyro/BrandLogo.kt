/*
 * Draws the brand in the top bar as the app name in heavy type with the brand gradient. The
 * drawable logo is vector XML that Compose cannot paint here, so the name stands for it.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
fun BrandLogo(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleLarge.copy(
                brush = Brush.linearGradient(listOf(VeyroDesign.Accent, VeyroDesign.Purple)),
            ),
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}
