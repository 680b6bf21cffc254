/*
 * Picks the top bar title. Detail pages show their page title, non-first tabs show their name from
 * titles, and the first tab shows the brand logo.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class NativeMusicAppTitle(private val detail: Boolean, private val titles: List<String>, private val ui: State<MusicUi>) { @Composable operator fun invoke() {
    // titles must hold an entry for every tab index above zero, or this lookup fails.
    if (detail || ui.value.tab != 0) Text(if (detail) ui.value.page.title else titles[ui.value.tab], fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    else BrandLogo(Modifier.width(130.dp).height(30.dp))
}}
