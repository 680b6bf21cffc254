/*
 * Builds the failed-section label by turning the problem key into a section name and formatting it
 * into the failure message, with a retry action delegated to the view model.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

// Row shown in place of a section that failed to load, with a button to retry it.
@Composable
fun LazyItemScope.ProblemSectionItem(problem: String,
    model: MusicViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any key not listed, including an empty string, falls back to the tracks label; for
        // example "home" shows the albums label.
        val sectionRes = when (problem) {
            "mix" -> R.string.daily_mix
            "home" -> R.string.albums
            "catalog" -> R.string.catalog_source
            "playlists" -> R.string.playlists
            else -> R.string.tracks
        }
        // The weight of 1 lets the message take the leftover width, keeping the button at the
        // row's end.
        Text(stringResource(R.string.section_failed, stringResource(sectionRes)),
            modifier = Modifier.weight(1f))
        // The retry call passes no section, so the problem key does not reach the view model.
        TextButton(onClick = model::refresh,
            content = { Text(stringResource(R.string.try_again)) })
    }
}
