/*
 * Keeps a logical queue, `source`, apart from the items loaded into the wrapped Media3 player,
 * which holds only the entries that can play now. Every item carries a unique entry id in its
 * metadata extras, and that id, not an index, links source items to loaded items, shuffle slots,
 * the undo record and remapped generator sessions. Each edit changes `source` first and then calls
 * reconcile, which inserts, moves and removes loaded items to match the playable subset, picks a
 * replacement when the current item drops out and rebuilds the shuffle order. Seeks and playback
 * calls bump contextRevision and report through the intent and selection callbacks, and changed
 * fires after queue edits.
 */
package ru.obsaro.veyro

import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder.DefaultShuffleOrder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The callbacks are used as follows: intent gets each requested play-when-ready value, selection
 * runs on every seek and stop, shuffle runs before each shuffle-mode request that is not ignored,
 * and changed runs after the queue is edited.
 */
class AvailablePlayer(
    private val raw: Player,
    private val intent: (Boolean) -> Unit = {},
    private val selection: () -> Unit = {},
    private val shuffle: () -> Unit = {},
    private val changed: () -> Unit,
) : ForwardingPlayer(raw) {
    companion object {
        private const val QUEUE_ENTRY_KEY = "queue_entry_id"

        /**
         * Scans from the clamped start to the end, then, only if wrap is set, from 0 up to just
         * before the start; it returns null for size 0 or when nothing is available. Example: size
         * 5, index 3, only 1 available gives null without wrap and 1 with wrap; index 9 is clamped
         * to 4.
         */
        fun nextAvailable(size: Int, index: Int, wrap: Boolean, available: (Int) -> Boolean): Int? {
            if (size == 0) return null
            val start = index.coerceIn(0, size - 1)
            for (candidate in start until size) if (available(candidate)) return candidate
            // Only wrap around to the items before the start when repeating or shuffling.
            if (wrap) for (candidate in 0 until start) if (available(candidate)) return candidate
            return null
        }

        /**
         * Lists window indices in play order. An empty timeline falls back to 0 until count.
         * Otherwise the walk uses REPEAT_MODE_OFF, so it stops at the last window instead of
         * looping, and take(count) bounds it.
         */
        fun order(player: Player) = player.currentTimeline.let { timeline ->
            if (timeline.isEmpty) (0 until player.mediaItemCount).toList()
            else generateSequence(timeline.getFirstWindowIndex(player.shuffleModeEnabled)) {
                timeline.getNextWindowIndex(it, Player.REPEAT_MODE_OFF, player.shuffleModeEnabled)
            }.takeWhile { it != C.INDEX_UNSET }.take(player.mediaItemCount).toList()
        }

        /**
         * Gives "" when the item, its extras or the key is missing; callers treat a blank id as
         * untagged.
         */
        fun entry(item: MediaItem?) = item?.mediaMetadata?.extras?.getString(QUEUE_ENTRY_KEY).orEmpty()

        /**
         * Builds a new Bundle from the existing extras, so the passed item's bundle is not written
         * to and its other keys are kept.
         */
        fun tagged(item: MediaItem, id: String) = item.buildUpon()
            .setMediaMetadata(
                item.mediaMetadata.buildUpon()
                    .setExtras(Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                        putString(QUEUE_ENTRY_KEY, id)
                    })
                    .build()
            ).build()
    }

    // The logical queue in user order. It includes items that are not loaded because they cannot
    // play now.
    var source = emptyList<MediaItem>()
        private set
    // Raised by seeks, shuffle changes and queue edits and never reset, so a listener can tell
    // whether the context moved since its last read.
    var contextRevision = 0L
        private set

    // Taken from the first item's "context" extra in setMediaItems, "queue" when absent;
    // remapGenerators can rewrite it.
    var playbackContext = "queue"
        private set
    // Entry ids in the order before smart ordering; kept only while some source track has smart
    // data.
    private var originalEntries = emptyList<String>()
    // The last known shuffle traversal as entry ids, reapplied by applyTraversal and kept stable
    // by playbackSource.
    private var traversalEntries = emptyList<String>()

    // Puts the remembered entries first, then the remaining source entries in source order; ids no
    // longer in source drop out. Example: original [a,b,c], source [c,d,a] gives keys [a,b,c,d]
    // and the result [a,c,d].
    fun originalSource(): List<MediaItem> {
        if (originalEntries.isEmpty()) return source
        val byEntry = source.associateBy(::entry)
        return (originalEntries + byEntry.keys).distinct().mapNotNull(byEntry::get)
    }

    fun restoreOriginalOrder(entries: List<String>) {
        // The given entries are ignored unless a current source track has smart data.
        originalEntries = if (source.any { MusicTrack.from(it)?.smart != null }) entries else emptyList()
    }

    // Returns source in play order and refreshes traversalEntries; with shuffle off the traversal
    // is forgotten and plain source order is returned.
    fun playbackSource(): List<MediaItem> {
        if (!raw.shuffleModeEnabled) {
            traversalEntries = emptyList(); return source
        }
        val byEntry = source.associateBy(::entry)
        val playback = order(raw).map { entry(raw.getMediaItemAt(it)) }
        val current = playback.filter { it in byEntry }
        val currentSet = current.toSet()
        // The iterator is shared with the mapNotNull below, so each loaded entry fills one known
        // slot, and the loaded entries left over are appended after that.
        val loaded = current.iterator()
        // Entries still in the player take the slots of the known traversal in the player's order.
        traversalEntries = (traversalEntries
            .filter { it in byEntry }
            .mapNotNull { if (it !in currentSet) it else if (loaded.hasNext()) loaded.next() else null } +
                loaded.asSequence().toList() + byEntry.keys).distinct()
        // Example: traversal [a,b,c], source [a,b,c,d], loaded play order [c,a,d] with b unloaded:
        // a takes c, b keeps its slot, c takes a, d follows, so the result is [c,b,a,d].
        return traversalEntries.mapNotNull(byEntry::get)
    }

    // Sets the context even when the traversal cannot be applied now.
    fun restoreTraversal(entries: List<String>, context: String) {
        playbackContext = context; traversalEntries = entries; applyTraversal()
    }

    private fun applyTraversal() {
        // Needs shuffle on, an ExoPlayer for setShuffleOrder, and a stored traversal.
        if (!raw.shuffleModeEnabled || raw !is ExoPlayer || traversalEntries.isEmpty()) return
        val byEntry = (0 until raw.mediaItemCount).associateBy { entry(raw.getMediaItemAt(it)) }
        val order = traversalEntries.mapNotNull(byEntry::get)
        // The order is set only when every loaded item was matched, so the array covers every
        // loaded index.
        if (order.size == raw.mediaItemCount) {
            raw.setShuffleOrder(DefaultShuffleOrder(order.toIntArray(), 0))
        }
    }

    // Source index of the logical current item. logicalIndex uses it when the loaded current item
    // is not in source.
    private var desired = 0
    // Entry id that reconcile keeps loaded even when it is not playable; "" when nothing is held.
    private var held = ""
    // Position saved when everything was unloaded. logicalPosition reports it, and it is reused
    // when the same logical item is chosen again.
    private var heldPosition = 0L
    // Undo snapshot: the removed item, its neighbours' ids in source order and in play order, and
    // its source index; a missing neighbour is "".
    private data class Removed(
        val item: MediaItem,
        val before: String,
        val after: String,
        val index: Int,
        val playBefore: String,
        val playAfter: String,
    )
    // Only the latest removal can be undone; any new list, reset or clear drops it.
    private var removed: Removed? = null
    // True only inside restore, so setMediaItems with no playable start still replaces source and
    // unloads the player.
    private var restoringSource = false

    fun holdCurrent() {
        held = entry(raw.currentMediaItem)
    }

    // Reconciles only when asked and something was actually held.
    fun releaseHeld(update: Boolean = false) {
        val had = held.isNotEmpty(); held = ""
        if (update && had) reconcile()
    }

    // Every seek first calls selected, so the revision and the selection callback come before the
    // player moves.
    override fun seekToNextMediaItem() { selected(); super.seekToNextMediaItem() }
    override fun seekToPreviousMediaItem() { selected(); super.seekToPreviousMediaItem() }
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) { selected(); super.seekTo(mediaItemIndex, positionMs) }
    override fun seekTo(positionMs: Long) { selected(); super.seekTo(positionMs) }
    override fun seekToNext() { selected(); super.seekToNext() }
    override fun seekToPrevious() { selected(); super.seekToPrevious() }
    override fun seekToDefaultPosition() { selected(); super.seekToDefaultPosition() }
    override fun seekToDefaultPosition(mediaItemIndex: Int) { selected(); super.seekToDefaultPosition(mediaItemIndex) }
    override fun seekBack() { selected(); super.seekBack() }
    override fun seekForward() { selected(); super.seekForward() }
    private fun selected() { contextRevision++; selection() }
    // Play-when-ready is cleared through super before stopping, so this does not call intent a
    // second time.
    override fun stop() { selected(); intent(false); super.setPlayWhenReady(false); super.stop() }
    override fun pause() { intent(false); super.pause() }
    override fun play() { intent(true); super.play() }
    override fun setPlayWhenReady(value: Boolean) { intent(value); super.setPlayWhenReady(value) }
    // Reports heldPosition while nothing is loaded, otherwise the player's position clamped at 0.
    val logicalPosition: Long get() =
        if (raw.mediaItemCount == 0) heldPosition else raw.currentPosition.coerceAtLeast(0)

    // The try/finally clears the flag even when setMediaItems throws.
    fun restore(items: List<MediaItem>, index: Int, position: Long) {
        restoringSource = true
        try { setMediaItems(items, index, position) } finally { restoringSource = false }
    }

    // Throws IllegalArgumentException for an id not in source. The play-order neighbours come from
    // the loaded order.
    fun removeEntry(id: String) {
        val oldIndex = source.indexOfFirst { entry(it) == id }
        require(oldIndex >= 0) { "Unknown queue entry" }
        val playback = order(raw).map { entry(raw.getMediaItemAt(it)) }
        // rawIndex is -1 when the entry is not loaded; getOrNull(-2) then gives "", and the takeIf
        // stops playback[0] from being recorded as playAfter.
        val rawIndex = playback.indexOf(id)
        removed = Removed(
            source[oldIndex], source.getOrNull(oldIndex - 1)?.let(::entry).orEmpty(),
            source.getOrNull(oldIndex + 1)?.let(::entry).orEmpty(),
            oldIndex, playback.getOrNull(rawIndex - 1).orEmpty(),
            rawIndex.takeIf { it >= 0 }?.let { playback.getOrNull(it + 1) }.orEmpty(),
        )
        // reconcile(false) lets a removed current item go even if it is buffering; desired is
        // first moved to the current item's source index after the removal, so a removed current
        // item is followed by the one after it.
        desired = source.take(logicalIndex).count { entry(it) != id }
        source = source.filterIndexed { index, _ -> index != oldIndex }; contextRevision++; reconcile(false)
        // reconcile returns early on an empty source without unloading, so the player is cleared
        // here.
        if (source.isEmpty()) super.clearMediaItems()
        changed()
    }

    // Does nothing when there is no record, the id does not match it, or the entry is already back
    // in source.
    fun undoEntry(id: String) {
        val removed = removed ?: return
        if (entry(removed.item) != id || source.any { entry(it) == id }) return
        val updated = source.toMutableList()
        val after = updated.indexOfFirst { entry(it) == removed.after }
        val before = updated.indexOfFirst { entry(it) == removed.before }
        // Goes before the old next neighbour, else after the old previous one, else at the old
        // index clamped to the list. Example: [a,b,c] with b removed is now [a,c]; c is at 1, so b
        // returns to 1.
        val index = when {
            after >= 0 -> after
            before >= 0 -> before + 1
            else -> removed.index.coerceIn(0, updated.size)
        }
        updated.add(index, removed.item)
        source = updated
        this.removed = null
        contextRevision++
        reconcile()
        // After reconcile the item is loaded if it can play; it is put back between its former
        // play-order neighbours, or at the end when neither is loaded.
        if (raw.shuffleModeEnabled && raw is ExoPlayer) {
            val byEntry = (0 until raw.mediaItemCount)
                .associateBy { entry(raw.getMediaItemAt(it)) }
            val restored = byEntry[id]
            if (restored != null) {
                val playback = order(raw).filterNot { it == restored }.toMutableList()
                // A missing neighbour looks up null, which matches no index, so indexOfFirst gives
                // -1.
                val after = playback.indexOfFirst { it == byEntry[removed.playAfter] }
                val before = playback.indexOfFirst { it == byEntry[removed.playBefore] }
                playback.add(when {
                    after >= 0 -> after
                    before >= 0 -> before + 1
                    else -> playback.size
                }, restored)
                raw.setShuffleOrder(DefaultShuffleOrder(playback.toIntArray(), System.nanoTime()))
            }
        }
        changed()
    }

    // Searches only the loaded items, so an entry that is in source but not playable throws
    // IllegalArgumentException. The seek goes through the override, so selection fires.
    fun selectEntry(id: String) {
        val index = (0 until raw.mediaItemCount).firstOrNull {
            entry(raw.getMediaItemAt(it)) == id
        } ?: throw IllegalArgumentException("Queue entry is unavailable")
        seekTo(index, 0)
        prepare()
        play()
    }

    // Finds the loaded current item's position in source; if it is absent, falls back to desired
    // clamped to the source range, which is 0 for an empty source.
    val logicalIndex: Int
        get() {
            val current = entry(raw.currentMediaItem)
            return source.indexOfFirst { entry(it) == current }.takeIf { it >= 0 }
                ?: desired.coerceIn(0, (source.size - 1).coerceAtLeast(0))
        }

    private var online = true
    private var local: (MediaItem) -> Boolean = { true }
    // Entry ids rejected by rejectCurrent. They are cleared when going back online, on clears and
    // on a new list whose start can play.
    private val failed = mutableSetOf<String>()
    // Keeps an existing id only if it is non-blank and unused earlier in the batch, otherwise
    // assigns a random UUID. Example: ids [x, x, ""] become x and two new UUIDs.
    private fun tags(items: List<MediaItem>): List<MediaItem> {
        val used = mutableSetOf<String>()
        return items.map { item ->
            val id = entry(item).takeIf { it.isNotBlank() && it !in used } ?: UUID.randomUUID().toString()
            used += id; tagged(item, id)
        }
    }

    // Going from offline to online forgets earlier failures before reconciling with the new rules.
    fun availability(online: Boolean, local: (MediaItem) -> Boolean) {
        if (online && !this.online) failed.clear()
        this.online = online
        this.local = local
        reconcile()
    }

    // An item can play if it has not failed and the device is online or the local check accepts
    // it.
    private fun playable(item: MediaItem) = entry(item) !in failed && (online || local(item))

    // Marks the current entry failed, optionally updates the availability rules, and reconciles
    // without keeping a buffering item; returns reconcile's result.
    fun rejectCurrent(
        online: Boolean = this.online,
        local: (MediaItem) -> Boolean = this.local,
    ): Boolean { failed += entry(raw.currentMediaItem); this.online = online; this.local = local; return reconcile(false) }

    // Moving past the end wraps only with repeat-all or shuffle.
    private fun choose(index: Int, items: List<MediaItem>): Int? {
        val wrap = raw.repeatMode == Player.REPEAT_MODE_ALL || raw.shuffleModeEnabled
        return nextAvailable(items.size, index, wrap) { playable(items[it]) }
    }

    // Builds a snapshot of source with entry ids, copies it, changes sessions equal to old into
    // next for the given kind, renames a "$kind:$old" context, and passes both to remapGenerators
    // as the sent and remote queues.
    fun remapGeneratorSession(kind: String, old: String, next: String): Boolean {
        val current = JSONArray(source.map { item ->
            (MusicTrack.from(item)?.json() ?: JSONObject()).put("entry_id", entry(item))
        })
        // The string round trip makes a separate copy, so edits to replay leave current as it was
        // sent.
        val replay = JSONArray(current.toString())
        for (index in 0 until replay.length()) {
            val track = replay.getJSONObject(index)
            if (kind == "wave" && track.optString("wave_session") == old)
                track.put("wave_session", next)
            if (kind == "smart" && track.optJSONObject("smart")?.optString("session") == old)
                track.getJSONObject("smart").put("session", next)
        }
        val stored = if (playbackContext == "$kind:$old") "$kind:$next" else playbackContext
        val remote = JSONObject().put("queue", JSONObject().put("tracks", replay).put("context", stored))
        return remapGenerators(remote, JSONObject().put("tracks", current).put("context", playbackContext))
    }

    // Matches tracks by entry_id. A missing queue, tracks array, entry_id or ref makes org.json
    // throw. Returns false when no item and no context changed.
    fun remapGenerators(remote: JSONObject, sent: JSONObject): Boolean {
        val old = sent.optJSONArray("tracks") ?: return false
        val remoteTracks = remote.getJSONObject("queue").getJSONArray("tracks")
        val before = (0 until old.length()).associate { old.getJSONObject(it).getString("entry_id") to old.getJSONObject(it) }
        val after = (0 until remoteTracks.length()).associate { remoteTracks.getJSONObject(it).getString("entry_id") to remoteTracks.getJSONObject(it) }
        // The remote context is adopted only if the local context still equals the one that was
        // sent.
        val context = if (playbackContext == sent.optString("context")) remote.getJSONObject("queue").getString("context") else playbackContext
        var changed = context != playbackContext
        source = source.map { item ->
            val id = entry(item)
            val sentTrack = before[id] ?: return@map item
            val remoteTrack = after[id] ?: return@map item
            val track = MusicTrack.from(item) ?: return@map item
            // The ref must agree in the item, the sent track and the remote track, otherwise the
            // item is left as it is.
            if (sentTrack.getString("ref") != track.ref || remoteTrack.getString("ref") != track.ref) return@map item
            val oldTrack = MusicTrack.parse(sentTrack)
            val newTrack = MusicTrack.parse(remoteTrack)
            // Sessions are only moved when the item still carries the session that was sent.
            val waveSession = if (track.waveSession == oldTrack.waveSession) newTrack.waveSession else track.waveSession
            val smart = track.smart?.let { local ->
                if (local.session == oldTrack.smart?.session) local.copy(session = newTrack.smart?.session ?: local.session) else local
            }
            // Items with no session or context change are kept as they are, so loaded items are
            // not replaced without need.
            if (waveSession == track.waveSession && smart == track.smart && context == playbackContext) item else {
                changed = true
                val extras = Bundle(item.mediaMetadata.extras)
                extras.putString("track", track.copy(waveSession = waveSession, smart = smart).json().toString())
                // The item's own context follows the queue context when it matched the sent one;
                // otherwise "smart:<old session>" is renamed to the new smart session.
                if (extras.getString("context") == sent.optString("context")) extras.putString("context", context)
                else if (oldTrack.smart?.let { extras.getString("context") == "smart:${it.session}" } == true && smart != null) extras.putString("context", "smart:${smart.session}")
                // The new tag combines the entry id, context and both sessions.
                item.buildUpon().setTag("resume:$id:$context:$waveSession:${smart?.session.orEmpty()}")
                    .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build()).build()
            }
        }
        if (!changed) return false
        playbackContext = context
        contextRevision++
        val replacement = source.associateBy(::entry)
        // Changed loaded items are replaced on raw directly, skipping this class's
        // replaceMediaItems, which removes and re-adds through source.
        for (index in 0 until raw.mediaItemCount) {
            val loaded = raw.getMediaItemAt(index)
            val id = entry(loaded)
            replacement[id]?.takeIf { it != loaded }?.let { raw.replaceMediaItem(index, it) }
        }
        return true
    }

    // Unlike clearMediaItems, this stops the wrapped player and does not call intent.
    fun reset() {
        originalEntries = emptyList()
        playbackContext = "queue"
        traversalEntries = emptyList()
        contextRevision++
        held = ""
        heldPosition = 0
        desired = 0
        removed = null
        failed.clear()
        source = emptyList()
        raw.stop()
        super.clearMediaItems()
        changed()
    }

    // Returns false when source is empty, nothing can be loaded, or nothing playable remains; true
    // once the loaded items match.
    fun reconcile(keepBuffered: Boolean = true): Boolean {
        if (source.isEmpty()) {
            return false
        }
        // Called for its side effect: traversalEntries is updated from the play order before the
        // loaded items change.
        playbackSource()
        // Snapshot of the play order by id, used below to keep the shuffle order after edits.
        val shuffled = if (raw.shuffleModeEnabled) {
            order(raw).map { entry(raw.getMediaItemAt(it)) }
        } else emptyList()
        val current = entry(raw.currentMediaItem)
        val logical = logicalIndex
        desired = logical
        // A buffering or ready item that should be playing counts as buffered; keepBuffered false
        // turns this off.
        val buffered = keepBuffered && raw.playWhenReady &&
            raw.playbackState in setOf(Player.STATE_BUFFERING, Player.STATE_READY)
        // An unavailable current item stays loaded while it is playing or held.
        val loadable = source.filter {
            playable(it) || ((buffered || held == current) && entry(it) == current)
        }
        // Nothing can be loaded: the position is kept for later, the player is unloaded, and
        // source stays as it is.
        if (loadable.isEmpty()) {
            if (current.isNotBlank()) heldPosition = raw.currentPosition.coerceAtLeast(0)
            raw.stop()
            super.clearMediaItems()
            return false
        }
        val currentAvailable = loadable.any { entry(it) == current }
        var changed = false
        // One pass, searching only from index onward so earlier slots stay fixed. Example: loaded
        // [a,c,d], wanted [a,b,c]: b is inserted at 1, giving [a,b,c,d], and the trailing d is
        // removed below.
        loadable.forEachIndexed { index, item ->
            val id = entry(item)
            val existing = (index until raw.mediaItemCount).firstOrNull { entry(raw.getMediaItemAt(it)) == id }
            when {
                existing == null -> { raw.addMediaItem(index, item); changed = true }
                existing == index -> Unit
                else -> { super.moveMediaItem(existing, index); changed = true }
            }
        }
        if (raw.mediaItemCount > loadable.size) { super.removeMediaItems(loadable.size, raw.mediaItemCount); changed = true }
        // choose works on source indices, and the result is then mapped to its loaded index.
        if (!currentAvailable) {
            // With nothing playable in reach, playback is paused and stopped.
            val next = choose(logical, source) ?: return raw.pause().let { raw.stop(); false }
            desired = next
            // The saved position is reused only when the chosen item is the same logical item,
            // otherwise play starts at 0.
            super.seekTo(loadable.indexOfFirst { entry(it) == entry(source[next]) }.coerceAtLeast(0), if (next == logical) heldPosition else 0)
            heldPosition = 0
            // An idle player that should be playing is prepared again.
            if (raw.playWhenReady && raw.playbackState == Player.STATE_IDLE) raw.prepare()
        }
        // Keeps the old play order for the items that survived and appends the new loaded indices;
        // the seed is taken from nanoTime.
        if (changed && raw.shuffleModeEnabled && raw is ExoPlayer) {
            val byEntry = (0 until raw.mediaItemCount).associateBy { entry(raw.getMediaItemAt(it)) }
            val remixed = shuffled.mapNotNull(byEntry::get)
            val seen = remixed.toSet()
            (remixed + (0 until raw.mediaItemCount).filterNot { it in seen })
                .let { DefaultShuffleOrder(it.toIntArray(), System.nanoTime()) }
                .let(raw::setShuffleOrder)
        }
        applyTraversal()
        pinNext()
        return true
    }

    // Needs shuffle on and an ExoPlayer to set the order.
    private fun pinNext() {
        if (!raw.shuffleModeEnabled || raw !is ExoPlayer) return
        val marked = source.drop(logicalIndex + 1)
            .filter { it.mediaMetadata.extras?.getBoolean("queue_next") == true }
            .map(::entry)
        val pinned = marked.mapNotNull { id ->
            (0 until raw.mediaItemCount).firstOrNull { entry(raw.getMediaItemAt(it)) == id }
        }
        if (pinned.isEmpty()) return
        // Items queued to play next follow the current item in the shuffle order.
        val order = order(raw).toMutableList()
        order.removeAll(pinned.toSet())
        // If the current index is not in the order, indexOf gives -1, so the pinned items go to
        // the front.
        order.addAll((order.indexOf(raw.currentMediaItemIndex) + 1).coerceAtLeast(0), pinned)
        raw.setShuffleOrder(DefaultShuffleOrder(order.toIntArray(), System.nanoTime()))
    }

    // Every new list that replaces the queue resets the traversal, and the context comes from the
    // first item.
    override fun setMediaItems(items: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        contextRevision++
        // Kept to be put back when the list is refused and the existing queue stays.
        val keptContext = playbackContext
        val keptTraversal = traversalEntries
        traversalEntries = emptyList()
        playbackContext = items.firstOrNull()?.mediaMetadata?.extras?.getString("context") ?: "queue"
        // An empty list goes to this class's clearMediaItems.
        if (items.isEmpty()) {
            clearMediaItems()
            return
        }
        // Earlier failures are kept aside and restored if no start in the new list can play.
        val previousFailed = failed.toSet()
        failed.clear()
        val first = choose(startIndex, items)
        if (first != null) {
            val context = items[first].mediaMetadata.extras?.getString("context")
            // A wave context forces repeat and shuffle off through super, without the shuffle
            // callback or a revision bump.
            if (context?.startsWith("wave:") == true) {
                    super.setRepeatMode(Player.REPEAT_MODE_OFF)
                    super.setShuffleModeEnabled(false)
                }
            removed = null
            held = ""
            originalEntries = emptyList()
            source = tags(items)
            desired = first
            heldPosition = 0
            // Only playable items are loaded. The start position is used only if the chosen first
            // item is the requested one.
            val prepared = source.filter(::playable)
            super.setMediaItems(
                prepared,
                prepared.indexOfFirst { entry(it) == entry(source[first]) },
                startPositionMs.takeIf { first == startIndex } ?: 0
            )
            pinNext()
            changed()
        } else {
            failed.addAll(previousFailed)
            // If nothing can play, an existing queue is kept unless restoring. Otherwise source is
            // stored with nothing loaded, and desired and heldPosition hold the requested start
            // for logicalIndex and logicalPosition.
            if (source.isNotEmpty() && !restoringSource) {
                playbackContext = keptContext; traversalEntries = keptTraversal; return
            }
            removed = null
            originalEntries = emptyList()
            source = tags(items)
            desired = startIndex.coerceIn(items.indices)
            heldPosition = startPositionMs.coerceAtLeast(0)
            if (restoringSource) {
                raw.pause()
                super.clearMediaItems()
            }
            changed()
        }
    }

    override fun setMediaItems(items: List<MediaItem>) = setMediaItems(items, 0, 0L)
    // Without a position reset, the logical index and the player's current position are carried
    // over.
    override fun setMediaItems(items: List<MediaItem>, resetPosition: Boolean) =
        setMediaItems(items, if (resetPosition) 0 else logicalIndex, if (resetPosition) 0L else raw.currentPosition)
    override fun setMediaItem(item: MediaItem) = setMediaItems(listOf(item))
    override fun setMediaItem(item: MediaItem, startPositionMs: Long) =
        setMediaItems(listOf(item), 0, startPositionMs)
    override fun setMediaItem(item: MediaItem, resetPosition: Boolean) =
        setMediaItems(listOf(item), resetPosition)

    // Maps a loaded index to a source index: an index past the end maps to source.size, so it
    // appends, and a loaded item not found in source maps to 0.
    private fun sourceAt(index: Int) =
        if (index >= raw.mediaItemCount) source.size
        else source.indexOfFirst { entry(it) == entry(raw.getMediaItemAt(index)) }.coerceAtLeast(0)

    override fun addMediaItem(item: MediaItem) = addMediaItems(raw.mediaItemCount, listOf(item))
    override fun addMediaItem(index: Int, item: MediaItem) = addMediaItems(index, listOf(item))
    override fun addMediaItems(items: List<MediaItem>) = addMediaItems(raw.mediaItemCount, items)
    // index is a loaded-player index turned into a source index by sourceAt. A batch with any
    // queue_next item goes right after the logical current item. New ids are unique against source
    // and within the batch.
    override fun addMediaItems(index: Int, items: List<MediaItem>) {
        val next = items.any { it.mediaMetadata.extras?.getBoolean("queue_next") == true }
        val updated = source.toMutableList()
        val used = source.mapTo(mutableSetOf(), ::entry)
        val added = items.map { item ->
            val id = entry(item).takeIf { it.isNotBlank() && it !in used } ?: UUID.randomUUID().toString()
            used += id
            tagged(item, id)
        }
        updated.addAll(
            if (next) (logicalIndex + 1).coerceAtMost(updated.size) else sourceAt(index),
            added,
        )
        source = updated
        reconcile(); pinNext(); changed()
    }

    // Reads the context from the loaded current item, or from the source item at logicalIndex when
    // nothing is loaded.
    private fun wave() = (raw.currentMediaItem ?: source.getOrNull(logicalIndex))
        ?.mediaMetadata?.extras?.getString("context")?.startsWith("wave:") == true
    override fun setRepeatMode(repeatMode: Int) { super.setRepeatMode(if (wave()) Player.REPEAT_MODE_OFF else repeatMode) }
    // Turning shuffle on is ignored in a wave context. The shuffle callback runs even when the
    // mode does not change, but the revision moves only on a real change.
    override fun setShuffleModeEnabled(enabled: Boolean) {
        if (wave() && enabled) return
        shuffle()
        if (raw.shuffleModeEnabled != enabled) {
            contextRevision++
            super.setShuffleModeEnabled(enabled)
            if (enabled) pinNext()
        }
    }

    // Throws IllegalArgumentException past 5,000 items. originalEntries is taken only on the first
    // smart ordering and cleared when no track has smart data.
    fun smartOrder(items: List<MediaItem>) {
        require(items.size <= 5_000) { "Smart queue exceeds continuation capacity" }
        if (items.any { MusicTrack.from(it)?.smart != null }) {
            if (originalEntries.isEmpty()) originalEntries = source.map(::entry)
        } else originalEntries = emptyList()
        // Untagged incoming items take the entry id and the queue_manual and queue_next flags of
        // an existing item with the same mediaId; associate keeps the last match, so the loaded
        // current item wins.
        val byMediaId = (source + listOfNotNull(raw.currentMediaItem))
            .associate { it.mediaId to it }
        val ordered = items.map { item ->
            if (entry(item).isNotBlank()) return@map item
            val previous = byMediaId[item.mediaId] ?: return@map item
            tagged(
                item.buildUpon().setMediaMetadata(
                    item.mediaMetadata.buildUpon().setExtras(
                        Bundle(item.mediaMetadata.extras).apply {
                            putBoolean(
                                "queue_manual",
                                previous.mediaMetadata.extras?.getBoolean("queue_manual") == true,
                            )
                            putBoolean(
                                "queue_next",
                                previous.mediaMetadata.extras?.getBoolean("queue_next") == true,
                            )
                        }
                    ).build()
                ).build(),
                entry(previous),
            )
        }
        source = tags(ordered)
        // Shuffle is turned off on raw directly, without the shuffle callback or a revision bump.
        raw.shuffleModeEnabled = false
        reconcile()
        val refreshed = source.associateBy(::entry)
        // reconcile matches only ids, so loaded items whose "track" extra changed are replaced
        // here.
        for (index in 0 until raw.mediaItemCount) {
            val loaded = raw.getMediaItemAt(index)
            val fresh = refreshed[entry(loaded)] ?: continue
            val loadedTrack = loaded.mediaMetadata.extras?.getString("track")
            val freshTrack = fresh.mediaMetadata.extras?.getString("track")
            if (loadedTrack != freshTrack) {
                raw.replaceMediaItem(index, fresh)
            }
        }
        changed()
    }

    // Keeps up to 50 items through the current one, then later items that are new since previous
    // or marked manual, then at most 5 new recommendations whose mediaId is not already kept. A
    // reused recommendation keeps its old id only if that id was in previous.
    fun replaceRecommendations(previous: Set<String>, items: List<MediaItem>) {
        val history = source.take(logicalIndex + 1).takeLast(50)
        val manual = source.drop(logicalIndex + 1).filter {
            entry(it) !in previous || it.mediaMetadata.extras?.getBoolean("queue_manual") == true
        }
        val occupied = (history + manual).mapTo(mutableSetOf()) { it.mediaId }
        val previousItems = source.associateBy { it.mediaId }
        val ready = items.distinctBy { it.mediaId }.filterNot { it.mediaId in occupied }.take(5).map { item ->
            val existing = previousItems[item.mediaId]
            val id = existing?.let(::entry)?.takeIf { it in previous } ?: UUID.randomUUID().toString()
            tagged(item, id)
        }
        source = history + manual + ready
        reconcile()
        changed()
    }

    override fun removeMediaItem(index: Int) = removeMediaItems(index, index + 1)

    // Indices are loaded-player indices; the entries are removed from source by id, and a
    // buffering current item is not kept.
    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        contextRevision++
        val removing = (fromIndex until toIndex).mapTo(mutableSetOf()) { entry(raw.getMediaItemAt(it)) }
        desired = source.take(logicalIndex).count { entry(it) !in removing }
        source = source.filter { entry(it) !in removing }
        reconcile(false)
        if (source.isEmpty()) {
            super.clearMediaItems()
        }
        changed()
    }

    // Indices are loaded-player indices. The moved item goes after the anchor when moving down and
    // before it when moving up. Example: loaded [a,b,c], move 0 to 2: anchor c, [b,c], then a
    // after c gives [b,c,a].
    override fun moveMediaItem(fromIndex: Int, toIndex: Int) {
        // A move to the same index leaves the queue as it is.
        if (fromIndex == toIndex) return
        contextRevision++
        val items = source.toMutableList()
        // The anchor is read before anything is removed, so toIndex still means the old loaded
        // layout.
        val anchor = entry(raw.getMediaItemAt(toIndex))
        val moved = items.removeAt(sourceAt(fromIndex))
        val insert = items.indexOfFirst { entry(it) == anchor }.coerceAtLeast(0)
        items.add(if (fromIndex < toIndex) insert + 1 else insert, moved)
        source = items
        reconcile()
        changed()
    }

    // When both ids are loaded, every queue_next flag is cleared so pinNext cannot undo the manual
    // order, the loaded item is moved, and the shuffle order is set to the edited play order.
    fun moveInPlaybackOrder(from: String, to: String) {
        val playback = order(raw).map { entry(raw.getMediaItemAt(it)) }.toMutableList()
        val oldPlayback = playback.indexOf(from)
        val newPlayback = playback.indexOf(to)
        if (oldPlayback >= 0 && newPlayback >= 0) {
            if (oldPlayback == newPlayback) return
            val oldIndex = (0 until raw.mediaItemCount).first { entry(raw.getMediaItemAt(it)) == from }
            val newIndex = (0 until raw.mediaItemCount).first { entry(raw.getMediaItemAt(it)) == to }
            source = source.map { item ->
                if (item.mediaMetadata.extras?.getBoolean("queue_next") != true) return@map item
                item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(
                    Bundle(item.mediaMetadata.extras).apply { putBoolean("queue_next", false) }
                ).build()).build()
            }
            moveMediaItem(oldIndex, newIndex)
            playback.add(newPlayback, playback.removeAt(oldPlayback))
            if (raw.shuffleModeEnabled && raw is ExoPlayer) {
                val byEntry = (0 until raw.mediaItemCount).associateBy { entry(raw.getMediaItemAt(it)) }
                // getValue throws if an entry of the edited order is no longer loaded.
                raw.setShuffleOrder(DefaultShuffleOrder(
                    playback.map(byEntry::getValue).toIntArray(), System.nanoTime()
                ))
            }
            changed()
            return
        }
        // Otherwise the item is moved in source to sit before the target; an unknown id of either
        // kind throws IllegalArgumentException.
        val items = source.toMutableList()
        val oldSource = items.indexOfFirst { entry(it) == from }
        require(oldSource >= 0) { "Unknown queue entry" }
        val item = items.removeAt(oldSource)
        val newSource = items.indexOfFirst { entry(it) == to }
        require(newSource >= 0) { "Unknown queue target" }
        items.add(newSource, item)
        source = items
        contextRevision++
        reconcile()
        changed()
    }

    // Moves one item at a time, ordered so the items not yet moved keep their indices. Example:
    // from 1, to 3, new 0 moves 1 to 0, then 2 to 1.
    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        val count = toIndex - fromIndex
        if (newIndex < fromIndex) repeat(count) { moveMediaItem(fromIndex + it, newIndex + it) }
        else repeat(count) { index -> moveMediaItem(fromIndex + count - 1 - index, newIndex + count - 1 - index) }
    }

    override fun replaceMediaItem(index: Int, item: MediaItem) = replaceMediaItems(index, index + 1, listOf(item))

    // The source position is read before the removal, because the removal changes both lists.
    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, items: List<MediaItem>) {
        val position = sourceAt(fromIndex)
        removeMediaItems(fromIndex, toIndex)
        val updated = source.toMutableList()
        updated.addAll(position.coerceAtMost(updated.size), tags(items))
        source = updated
        reconcile()
        changed()
    }

    // Unlike reset, this reports intent false and does not stop the wrapped player first.
    override fun clearMediaItems() {
        originalEntries = emptyList()
        contextRevision++
        held = ""
        intent(false)
        source = emptyList()
        traversalEntries = emptyList()
        playbackContext = "queue"
        failed.clear()
        desired = 0
        heldPosition = 0
        removed = null
        super.clearMediaItems()
        changed()
    }
}
