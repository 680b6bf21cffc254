/*
 * Draws one row of the playback queue and lets the user play, remove, open options for or
 * drag-reorder that track. One instance is called for each lazy-list item with that item's index.
 * Every row reads the same PlayerUi snapshot and calls into the same MusicViewModel. All rows
 * share the drag state (dragging, y, edge), so one grabbed row owns it at a time, and every drag
 * start resets both offsets. While dragging, each slot change calls move and then
 * savePlaylistNow, and the end of the gesture saves once more.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Bundles what a queue row needs so the list can call it like a composable function. items and
 * ui.entryIds are read by the same index, and current.value is treated as the grabbed row's present
 * position in the list.
 */
internal class QueueItemContent(
    private val items: List<MusicTrack>,
    private val ui: PlayerUi,
    private val model: MusicViewModel,
    private val upLabel: String,
    private val downLabel: String,
    private val account: Account?,
    private val onMore: (MusicTrack) -> Unit,
    private val list: LazyListState,
    private val current: State<Int?>,
    private val dragging: MutableState<String?>,
    private val y: MutableFloatState,
    private val edge: MutableFloatState,
) {
    /**
     * Runs for each list position; index picks the track, its entry id, the playing highlight and
     * the target of play, remove and move calls.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // getOrNull gives null when entryIds is shorter than items, so such a row matches neither
        // unavailableEntries nor manual and stays clickable.
        val entry = ui.entryIds.getOrNull(index)
        // The row at ui.index is the one playing: subtle tint + "Now playing" label.
        val playing = index == ui.index
        // Only the tap-to-play click is disabled for unavailable entries; the more, remove and
        // drag controls stay active. The semantics block adds accessibility move actions that
        // QueueMove builds from the up/down labels, the model and this index.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (playing) {
                        // The background comes after clip, so the 12% primary tint fills only the
                        // 12dp rounded shape.
                        MaterialTheme.colorScheme
                            .primary
                            .copy(alpha = 0.12f)
                    } else {
                        Color.Transparent
                    },
                )
                .clickable(enabled = entry !in ui.unavailableEntries) {
                    // Tap plays the queue row by its index.
                    model.queueAt(index)
                }
                .padding(start = 8.dp, top = 6.dp, bottom = 6.dp)
                .semantics { customActions = QueueMove(upLabel, downLabel, model, index) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(
                account,
                track.cover,
                model,
                Modifier.size(48.dp),
            )
            // weight(1f) gives the text column all the width left after the 48dp cover and the
            // icon buttons, so those keep their size.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                if (playing) {
                    Text(
                        stringResource(R.string.now_playing),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title keeps to one ellipsized line and takes the spare width, which
                    // holds ExplicitBadge at the end of the line.
                    Text(
                        track.title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    ExplicitBadge(track.explicit)
                }
                Text(
                    track.artistLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Entries unavailable offline stay visible but disabled,
                // with an explanation.
                if (entry in ui.unavailableEntries) {
                    Text(
                        stringResource(R.string.unavailable_offline),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Small label on rows the user added by hand.
                if (entry in ui.manual) {
                    Text(
                        stringResource(R.string.manually_queued),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
            // A smart shuffle recommendation is kept (and liked) or hidden.
            if (track.smart?.recommended == true) {
                IconButton(onClick = { model.smartReaction(track, true) }) {
                    Icon(Icons.Default.FavoriteBorder, contentDescription = stringResource(R.string.liked_songs))
                }
                IconButton(onClick = { model.smartReaction(track, false) }) {
                    Icon(Icons.Default.VisibilityOff, contentDescription = stringResource(R.string.smart_hide))
                }
            }
            // Passes this row's track to the caller's onMore handler; nothing in the model changes
            // here.
            IconButton(onClick = { onMore(track) }) {
                Icon(Icons.Default.MoreVert, contentDescription = null)
            }
            // Removal is by queue position, not by entry id.
            IconButton(onClick = { model.remove(index) }) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.remove_queue))
            }
            // Drag handle: long-press to grab THIS row; while grabbed, the
            // pointer Y maps to a row index via averaged item height and
            // live-swaps.
            val dragHandle =
                Modifier
                    .size(48.dp)
                    .pointerInput(entry) {
                        // Starting on long press leaves plain swipes to the list's scrolling, and
                        // the pointerInput key restarts this detector when the row shows a
                        // different entry. Position math: with cur 3, avgH 60 and y 95, raw is 3 +
                        // 95/60 ≈ 4.58, so the target is 5 and move(3, 5) runs. edge then
                        // becomes -120, so a later y of 100 gives 5 - 20/60 ≈ 4.67, still 5.
                        // Nothing moves again until the pointer passes the next midpoint.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                dragging.value = entry
                                y.floatValue = 0f
                                edge.floatValue = 0f
                            },
                            onDragEnd = {
                                dragging.value = null
                                // Gesture finished: save the live order now.
                                model.savePlaylistNow()
                            },
                            onDragCancel = { dragging.value = null },
                            onDrag = { change, amount ->
                                change.consume()
                                // Edge auto-scroll for long sets: near the
                                // viewport top/bottom, nudge the list each move.
                                val vh = list.layoutInfo.viewportSize.height
                                val py = change.position.y
                                val nudge =
                                    when {
                                        // When the viewport has no measured height yet, the list
                                        // does not scroll at all instead of being split into
                                        // bands.
                                        vh <= 0 -> 0f
                                        // The bands use integer division by five: with a 1000px
                                        // viewport, pointer Y above 1000 - 200 = 800 scrolls the
                                        // list forward 28px on every move event.
                                        py > vh - vh / 5 -> 28f
                                        // The top band mirrors the bottom one: Y below 200 scrolls
                                        // back 28px per event. The scroll shift is not added to y;
                                        // the index math sees only drag deltas and edge.
                                        py < vh / 5 -> -28f
                                        else -> 0f
                                    }
                                if (nudge != 0f) list.dispatchRawDelta(nudge)
                                y.floatValue += amount.y
                                val cur = current.value ?: return@detectDragGesturesAfterLongPress
                                val info = list.layoutInfo
                                val visible = info.visibleItemsInfo
                                if (visible.isEmpty()) return@detectDragGesturesAfterLongPress
                                // Round (not floor) so the trigger sits at the
                                // slot's midpoint, which keeps the row from
                                // wobbling between two slots.
                                val avgH = visible.sumOf { it.size } / visible.size.toFloat()
                                val raw = cur + (edge.floatValue + y.floatValue) / avgH.coerceAtLeast(1f)
                                val target = kotlin.math.round(raw).toInt().coerceIn(0, info.totalItemsCount - 1)
                                if (target == cur) return@detectDragGesturesAfterLongPress
                                model.move(cur, target)
                                // Positions persist as they change, so a process
                                // death mid-reorder loses at most the gesture in flight.
                                model.savePlaylistNow()
                                // Compensate for the slots the row just moved so
                                // the pointer keeps mapping to the same position.
                                edge.floatValue += (cur - target) * avgH
                            },
                        )
                    }
                    .padding(12.dp) // ~48dp touch target
            // The drag modifier sits on the icon itself, so only the handle can start a reorder.
            // The padding inside the 48dp size leaves a 24dp drawn icon while the touch area stays
            // 48dp.
            Icon(
                Icons.Default.DragHandle,
                contentDescription = stringResource(R.string.reorder_hint),
                modifier = dragHandle,
            )
        }
    }
}
