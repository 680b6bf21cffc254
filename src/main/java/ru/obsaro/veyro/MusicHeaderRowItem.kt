/*
 * Builds the header row shown above a track list in a lazy list: a title on the left, then a
 * play-all button and a download-all button. The title is the category label when the UI is on tab
 * 2, and the generic tracks string otherwise. Play-all hands the whole list to the model with the
 * page title as playback context, while download asks the model to download. Both click lambdas
 * are remembered, so recomposition reuses them until their keys change.
 * Smart shuffle sits between the two buttons where the hub offers it.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class MusicHeaderRowItem(
    private val ui: MusicUi,
    private val model: MusicViewModel,
    private val tracks: List<MusicTrack>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.run {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
            ) {
                val title = if (ui.tab == 2) categoryLabel(ui.category) else stringResource(R.string.tracks)
                // weight(1f) lets the title take all width the two icon buttons leave, which
                // pushes the buttons to the row's end.
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // Keyed on model, tracks and ui, so a new track list or UI state builds a fresh
                // lambda instead of playing a stale list or title.
                val onClick = remember(model, tracks, ui) {
                    { model.play(tracks, context = ui.page.title); Unit }
                }
                IconButton(
                    onClick = onClick
                ) {
                    Icon(
                        Icons.Rounded.PlayArrow,
                        contentDescription = stringResource(R.string.play_all)
                    )
                }
                SmartShuffleButton(ui, model)
                // Keyed only on model, because download takes nothing from this row.
                val onDownload = remember(model) {
                    { model.download() }
                }
                IconButton(
                    onClick = onDownload
                ) {
                    Icon(
                        Icons.Rounded.Download,
                        contentDescription = stringResource(R.string.download_all)
                    )
                }
            }
        }
    }
}
