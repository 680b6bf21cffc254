/*
 * The playback queue: a header with a close button, the title and a clear button (asked first),
 * then one QueueItemContent row per queued track, keyed by entry id. On opening, the list scrolls
 * to the playing row. The rows share one drag state; current is the grabbed entry's present index
 * in the latest player state, or null while nothing is grabbed.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun QueueSheet(
    ui: PlayerUi,
    account: Account?,
    model: MusicViewModel,
    onClose: () -> Unit,
    onTrackMenu: (MusicTrack) -> Unit,
) {
    val list = rememberLazyListState()
    val latest = rememberUpdatedState(ui)
    val dragging = remember { mutableStateOf<String?>(null) }
    val y = remember { mutableFloatStateOf(0f) }
    val edge = remember { mutableFloatStateOf(0f) }
    val current = remember {
        derivedStateOf { dragging.value?.let { id -> latest.value.entryIds.indexOf(id).takeIf { it >= 0 } } }
    }
    var confirmClear by remember { mutableStateOf(false) }
    // Keyed on emptiness, so the scroll runs once the queue has arrived and not on every change.
    LaunchedEffect(ui.queue.isEmpty()) { queueSheetScrollToCurrent(ui, list) }
    val row = QueueItemContent(
        ui.queue,
        ui,
        model,
        stringResource(R.string.move_up),
        stringResource(R.string.move_down),
        account,
        onTrackMenu,
        list,
        current,
        dragging,
        y,
        edge,
    )
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) { CollapsePlayerIcon() }
            Text(
                stringResource(R.string.playback_queue),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            if (ui.queue.isNotEmpty()) {
                TextButton(onClick = { confirmClear = true }) { Text(stringResource(R.string.clear_queue)) }
            }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp), state = list) {
            items(
                ui.queue.size,
                key = { index -> ui.entryIds.getOrNull(index)?.takeIf { it.isNotBlank() } ?: index },
            ) { index -> row(this, index) }
        }
    }
    if (confirmClear) {
        ConfirmRemoval(
            title = stringResource(R.string.clear_queue_question),
            detail = stringResource(R.string.clear_queue_detail),
            onDismiss = { confirmClear = false },
            onConfirm = {
                confirmClear = false
                model.clearQueue()
                onClose()
            },
            confirm = stringResource(R.string.clear_queue),
        )
    }
}
