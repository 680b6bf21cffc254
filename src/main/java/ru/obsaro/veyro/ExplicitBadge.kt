/*
 * Marks explicit tracks with a small boxed "E"; false or unknown (null) shows nothing.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws nothing unless explicit is exactly true; both null and false return before any layout.
 */
@Composable
fun ExplicitBadge(explicit: Boolean?) {
    if (explicit != true) return
    // The outer padding spaces the badge from the title before it, and the inner padding sits
    // inside the rounded fill.
    Box(
        Modifier
            .padding(start = 6.dp)
            .background(MaterialTheme.colorScheme.onSurfaceVariant, RoundedCornerShape(3.dp))
            .padding(horizontal = 4.dp),
    ) {
        // The colors are reversed from normal text, with a surface-colored letter on an
        // onSurfaceVariant fill.
        Text("E", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.surface)
    }
}
