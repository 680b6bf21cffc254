/*
 * The app's icon set: names the Material icons the screens draw.
 */
package ru.obsaro.veyro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.graphics.vector.ImageVector

object VeyroIcons {
    val MoreVert: ImageVector get() = Icons.Default.MoreVert
}
