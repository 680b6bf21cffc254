/*
 * Renders one list item that switches a track list between normal and multi-select modes, using
 * mutable states owned by the caller. Outside selection mode it shows only a button that turns the
 * mode on. Inside the mode it shows the selected count, select-all and done controls, and the
 * actions that use the selection. Because selecting, selected and bulkPicker are shared states,
 * any write here recomposes every other reader.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

class SelectionBarContent(private val selecting: MutableState<Boolean>, private val selected: MutableState<Set<String>>, private val sourceKeys: List<String>, private val model: MusicViewModel, private val ui: MusicUi, private val selectedTracks: List<MusicTrack>, private val bulkPicker: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() { if (!selecting.value) {
                        TextButton(onClick = { selecting.value = true }) { Text(stringResource(R.string.select_tracks)) }
                    } else {
                        Column {
                            Text(stringResource(R.string.selected_count, selected.value.size))
                            Row {
                                // Select-all replaces the set with every key in sourceKeys, so
                                // keys a, b, a give a count of 2.
                                TextButton(onClick = { selected.value = sourceKeys.toSet() }) { Text(stringResource(R.string.select_all)) }
                                // The set is cleared before the mode closes, so the next selection
                                // starts empty.
                                TextButton(onClick = { selected.value = emptySet(); selecting.value = false }) { Text(stringResource(R.string.done)) }
                            }
                            Row {
                                val singles = stringResource(R.string.single_tracks)
                                // The download takes the selectedTracks list passed in, not the
                                // keys in selected.
                                TextButton(onClick = { model.download(MusicPage(singles, selectedTracks, collection = "singles")) }, enabled = selected.value.isNotEmpty()) { Text(stringResource(R.string.download_singles_from_selection)) }
                                // Only opens the picker and needs both a selection and a
                                // connection.
                                TextButton(onClick = { bulkPicker.value = true }, enabled = selected.value.isNotEmpty() && !ui.offline) { Text(stringResource(R.string.add_playlist)) }
                            }
                        }
                    } }
}
