/*
 * Shows a back arrow only on detail pages, which returns to the current tab.
 */
package ru.obsaro.veyro

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NativeMusicAppBackButton(private val detail: Boolean, private val model: MusicViewModel) { @Composable operator fun invoke() {
    if (detail) IconButton(model::backToTab) { backIcon() }
}}
