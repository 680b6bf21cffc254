/*
 * Draws the compact sticky header row for a content list: a one-line title plus play, shuffle and
 * download buttons wired to the view model. Whether it shows follows the shared compact state,
 * which is read on every composition.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

internal class ContentScreenStickyHeader(private val compact: State<Boolean>, private val likedRoot: Boolean, private val ui: MusicUi, private val model: MusicViewModel, private val sourceTracks: List<MusicTrack>) {
    @Composable operator fun invoke(itemScope: LazyItemScope, index: Int) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Reading compact.value here subscribes this composition to the state, so the row
            // appears or vanishes as it flips; when it is false, the Box stays empty.
            if (compact.value) Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take the leftover width and push the buttons to the
                // end; the liked-songs root shows a fixed string instead of the page title.
                Text(if (likedRoot) stringResource(R.string.liked_songs) else ui.page.title, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                // All three buttons are disabled when sourceTracks is empty; play still labels the
                // queue with ui.page.title, even on the liked root.
                IconButton(onClick = { model.play(sourceTracks, sourceTitle = ui.page.title) }, enabled = sourceTracks.isNotEmpty()) { Icon(Icons.Rounded.PlayArrow, contentDescription = stringResource(R.string.play)) }
                IconButton(onClick = { model.playShuffled(sourceTracks) }, enabled = sourceTracks.isNotEmpty()) { Icon(Icons.Rounded.Shuffle, contentDescription = stringResource(R.string.shuffle)) }
                IconButton(onClick = { model.download() }, enabled = sourceTracks.isNotEmpty()) { Icon(Icons.Rounded.Download, contentDescription = stringResource(R.string.download_all)) }
            }
        }
    }
}
