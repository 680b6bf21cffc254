/*
 * Turns the state of a media Player into one PlayerUi value that is published through a StateFlow.
 * playerState reads the controller, refreshes cached copies of the player's items and play order
 * only when the item count, the shuffle flag or the forced-refresh argument says they are stale,
 * and builds a base snapshot from them. When a logical list of entries exists, from
 * AvailablePlayer.source or logicalItems, it then lays that list out in display order, marks
 * entries the player does not hold, and overrides the current item, position and manual set. The
 * caches are shared between calls, so each call depends on what the previous call stored.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Reference to the logical list that displayedPairs was built from; compared by identity to
     * decide whether a rebuild is needed.
     */
    private var displayedSource: Any? = null
    private var localSource: Any? = null
    /**
     * Entry id and track pairs in display order; displayedIndex maps each id to its position in
     * this list, and with duplicate ids the last position wins.
     */
    private var displayedPairs: List<Pair<String, MusicTrack>> = emptyList()
    private var displayedIndex: Map<String, Int> = emptyMap()
    /**
     * The raw caches hold player items in player index order; rawOrder holds player indices in
     * play order and is used to index into rawTracks and rawIds.
     */
    private var rawTracks: List<MusicTrack> = emptyList()
    private var rawIds: List<String> = emptyList()
    private var rawManual: Set<String> = emptySet()
    private var rawOrder: List<Int> = emptyList()
    private var rawShuffle = false
    private var localItems: List<Pair<String, MusicTrack>> = emptyList()
    private val _player = MutableStateFlow(PlayerUi())
    val player: StateFlow<PlayerUi> = _player.asStateFlow()

    private var controller: Player? = null
    /**
     * Last smart_error already shown, so the same error is reported once until it clears.
     */
    private var smartErrorSeen = ""

    private fun playerState(refreshQueue: Boolean = false) {
        val c = controller ?: return
        val item = c.currentMediaItem
        val owner = item?.mediaMetadata?.extras?.getString("owner")
        val active = ui.value.account?.owner
        // An item tagged with another account's owner blanks the whole UI instead of showing that
        // account's queue.
        if (!owner.isNullOrBlank() && owner != active) {
            _player.value = PlayerUi()
            return
        }
        if (c is MediaController)
            requestSnapshot(c, c.playlistMetadata.extras?.getLong("queue_revision", 0) ?: 0)
        val error = c.playlistMetadata.extras?.getString("smart_error").orEmpty()
        if (error.isBlank()) smartErrorSeen = ""
        else if (error != smartErrorSeen) {
            smartErrorSeen = error
            message(error)
        }
        val old = _player.value
        // The caches are rebuilt only when forced or when the item count changes; a change that
        // keeps the same count needs refreshQueue = true.
        val raw = refreshQueue || c.mediaItemCount != rawTracks.size
        val order = raw || c.shuffleModeEnabled != rawShuffle
        if (raw) {
            val items = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }
            rawTracks = items.map { MusicTrack.from(it)!! }
            rawIds = items.map(AvailablePlayer.Companion::entry)
            rawManual = items.filter { it.mediaMetadata.extras?.getBoolean("queue_manual") == true }
                .map(AvailablePlayer.Companion::entry).toSet()
        }
        if (order) {
            rawOrder = AvailablePlayer.order(c)
            rawShuffle = c.shuffleModeEnabled
        }
        // With order [2, 0, 1], the tracks are listed as player items 2, 0, 1.
        val tracks = if (order) rawOrder.map(rawTracks::get)
        else if (logicalItems.isEmpty() && c !is AvailablePlayer) old.queue
        else rawTracks
        val ids = if (order) rawOrder.map(rawIds::get) else rawIds
        val manual = rawManual
        val currentTrack = item?.let { MusicTrack.from(it) }
        val physical = c.currentMediaItemIndex
        // Play-order position of the current item. With rawOrder [2, 0, 1] and physical index 0
        // this gives 1, and an index that is not found gives -1, which becomes 0.
        val currentPosition = rawOrder.indexOf(physical).coerceAtLeast(0)
        // paused is true only while play is requested and playback is stuck on an error or has
        // ended with the waiting flag set.
        val pause = if (c.playWhenReady)
            c.playerError != null || (c.playbackState == Player.STATE_ENDED &&
                c.playlistMetadata.extras?.getBoolean("waiting") == true)
        else false
        // Indices outside the player's range, including the negative value returned when there is
        // no next item, leave next null.
        val nextIndex = c.nextMediaItemIndex.takeIf { it in 0 until c.mediaItemCount }
        val ui1 = PlayerUi(
            current = currentTrack,
            queue = tracks,
            currentIndex = currentPosition,
            playing = c.playWhenReady,
            position = c.currentPosition.coerceAtLeast(0),
            duration = c.duration.coerceAtLeast(0),
            buffering = c.playbackState == Player.STATE_BUFFERING,
            shuffle = c.shuffleModeEnabled,
            repeat = c.repeatMode,
            context = item?.mediaMetadata?.extras?.getString("context").orEmpty(),
            queueOrder = rawOrder,
            entryIds = ids,
            queueManual = manual,
            paused = pause,
            next = nextIndex?.let { MusicTrack.from(c.getMediaItemAt(it)) },
            loading = c.playlistMetadata.extras?.getBoolean("smart_loading") == true,
            sourceTitle = item?.mediaMetadata?.extras?.getString("source_title").orEmpty(),
        )
        val extras = c.playlistMetadata.extras
        val sleep = extras?.getLong("sleep_until") ?: 0
        val local = c is AvailablePlayer
        val source = if (local) (c as AvailablePlayer).source else logicalItems
        val pairs = if (local) {
            // The local pair list is rebuilt only when the source list is a different object.
            if (localSource !== (c as AvailablePlayer).source) {
                localSource = (c as AvailablePlayer).source
                localItems = (c as AvailablePlayer).source.map { AvailablePlayer.entry(it) to MusicTrack.from(it)!! }
            }
            localItems
        } else logicalItems
        // Without logical entries the base snapshot from the player is final.
        if (pairs.isEmpty()) {
            _player.value = ui1.copy(sleepUntil = sleep)
            return
        }
        val changed = raw || order || displayedSource !== source
        if (changed) {
            val physicalIds = (0 until c.mediaItemCount).map { AvailablePlayer.entry(c.getMediaItemAt(it)) }.toSet()
            val byId = pairs.toMap()
            // Shuffled: follow the player's play order, then append entries the player does not hold.
            displayedPairs = if (c.shuffleModeEnabled) {
                // Example: rawOrder [1, 0] over player entries a and b, with pairs a, b, c, gives
                // b, a and then c appended.
                val shuffled = rawOrder.map { AvailablePlayer.entry(c.getMediaItemAt(it)) }
                    .mapNotNull { id -> byId[id]?.let { id to it } }
                shuffled + pairs.filter { it.first !in physicalIds }
            } else pairs
            displayedSource = source
            displayedIndex = displayedPairs.mapIndexed { index, item -> item.first to index }.toMap()
        }
        val queue = displayedPairs
        // Only read when changed is true, so the empty set is never used.
        val present = if (changed) (0 until c.mediaItemCount).map { AvailablePlayer.entry(c.getMediaItemAt(it)) }.toSet()
            else emptySet()
        // A current item with a blank entry id falls back to the logical index, which defaults to
        // 0.
        val currentLogical = AvailablePlayer.entry(c.currentMediaItem).ifBlank {
            pairs.getOrNull(
                if (c is AvailablePlayer) (c as AvailablePlayer).logicalIndex
                else extras?.getInt("logical_index") ?: 0
            )?.first.orEmpty()
        }
        // An id missing from the displayed queue selects position 0.
        val currentIndex = displayedIndex[currentLogical] ?: 0
        // Queue, entry ids and unavailable entries are reused from the previous snapshot unless
        // the displayed layout was rebuilt.
        _player.value = ui1.copy(
            current = queue.getOrNull(currentIndex)?.second,
            queue = if (changed) queue.map { it.second } else old.queue,
            currentIndex = currentIndex,
            entryIds = if (changed) queue.map { it.first } else old.entryIds,
            queueManual = if (local) (c as AvailablePlayer).source.filter {
                it.mediaMetadata.extras?.getBoolean("queue_manual") == true
            }.map(AvailablePlayer.Companion::entry).toSet() else logicalManual,
            position = if (local) (c as AvailablePlayer).logicalPosition
            else if (c.mediaItemCount == 0) extras?.getLong("logical_position") ?: 0 else ui1.position,
            unavailableEntries = if (changed) queue.filter { it.first !in present }.map { it.first }.toSet()
                else old.unavailableEntries,
            sleepUntil = sleep,
        )
    }
}
