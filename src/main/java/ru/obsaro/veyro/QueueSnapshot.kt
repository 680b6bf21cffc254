/*
 * Rebuilds a playback queue from either remote JSON state or saved JSON text and loads it into a
 * Media3 Player. fromRemote checks that the remote queue and progress agree, reshapes them into
 * the saved format and passes the result to parse, so both paths share the same track, index,
 * position and repeat checks. apply pauses the player and builds media items that carry the track
 * JSON, entry ids and manual or next flags. It may reorder them by originalOrder, then loads them
 * and the playback modes into the player, with extra restore calls for an AvailablePlayer.
 */
package ru.obsaro.veyro

import android.os.Bundle
import androidx.media3.common.Player
import org.json.JSONArray
import org.json.JSONObject

data class QueueSnapshot(
    val tracks: List<MusicTrack>,
    val index: Int,
    val position: Long,
    val shuffle: Boolean,
    val repeat: Int,
    val context: String,
    val entryIds: List<String> = emptyList(),
    val manualEntries: Set<String> = emptySet(),
    val nextEntries: Set<String> = emptySet(),
    val originalOrder: List<String> = emptyList(),
) {
    companion object {
        /**
         * Every failed check throws IllegalArgumentException from require, so a bad remote state
         * never yields a snapshot.
         */
        fun fromRemote(state: JSONObject): QueueSnapshot {
            val queue = state.getJSONObject("queue")
            val progress = state.getJSONObject("progress")
            val raw = queue.getJSONArray("tracks")
            // Queue and progress must describe the same queue revision, or the index and current
            // entry below could refer to another list.
            require(queue.getLong("revision") == progress.getLong("queue_revision")) { "Queue revision mismatch" }
            val rawOrder = queue.getJSONArray("original_order")
            val seen = HashSet<String>()
            for (i in 0 until raw.length()) {
                val id = raw.getJSONObject(i).getString("entry_id")
                // Each entry id must be 1 to 128 letters, digits, underscores or dashes and must
                // occur only once; seen.add returns false on a duplicate.
                require(id.matches(Regex("[A-Za-z0-9_-]{1,128}")) && seen.add(id)) { "Invalid queue occurrence" }
            }
            // originalOrder must be a permutation of the entry ids, with the same length and the
            // same set.
            require(rawOrder.length() == raw.length() &&
                (0 until rawOrder.length()).map(rawOrder::getString).toSet() == seen) { "Invalid original queue order" }
            val currentIndex = progress.getInt("index")
            // An index outside the tracks array makes getJSONObject throw, and an empty queue
            // compares against an empty entry id.
            val currentEntry = if (raw.length() == 0) "" else raw.getJSONObject(currentIndex).getString("entry_id")
            require(progress.getString("current_entry_id") == currentEntry) { "Current entry mismatch" }
            require(raw.length() > 0 || progress.getLong("position_ms") == 0L) { "Empty queue position" }
            val entries = JSONArray()
            val manual = JSONArray()
            val next = JSONArray()
            for (i in 0 until raw.length()) {
                val item = raw.getJSONObject(i)
                val entry = item.getString("entry_id")
                entries.put(entry)
                if (item.optBoolean("queued")) manual.put(entry)
                if (item.optBoolean("queue_next")) next.put(entry)
            }
            // Passing through the saved-text format makes remote state pass the same checks as a
            // stored queue.
            return parse(JSONObject().put("tracks", raw).put("index", progress.getInt("index"))
                .put("position_ms", progress.getLong("position_ms")).put("repeat", progress.getInt("repeat"))
                .put("shuffle", progress.getBoolean("shuffle")).put("context", queue.getString("context")).put("entry_ids", entries)
                .put("original_order", queue.getJSONArray("original_order"))
                .put("manual_entries", manual).put("next_entries", next).toString())
        }

        fun parse(text: String): QueueSnapshot {
            val value = JSONObject(text)
            val raw = value.getJSONArray("tracks")
            val tracks = MusicTrack.list(raw)
            require(tracks.size == raw.length()) { "Invalid track in saved queue" }
            val startIndex = value.getInt("index")
            val positionMs = value.getLong("position_ms")
            val repeat = value.optInt("repeat")
            // An empty queue must have index 0; otherwise the index must point at a track.
            require(if (tracks.isEmpty()) startIndex == 0 else startIndex in tracks.indices)
            require(positionMs in 0..86_400_000L)
            require(repeat in 0..2)
            // Missing entries give an empty list, and bad ones are dropped below rather than
            // failing the parse.
            val entries = value.optJSONArray("entry_ids")?.let { json ->
                (0 until json.length()).map { index -> json.optString(index) }
            }.orEmpty()
            val parsedContext = value.optString("context", "queue")
            // Applies only to data without original_order whose context is "queue": if every
            // nonblank waveSession is the same value, say "s1", the context becomes "wave:s1". Two
            // different sessions make singleOrNull null, so "queue" stays.
            val context = if (!value.has("original_order") && parsedContext == "queue") tracks
                .map(MusicTrack::waveSession).filter(String::isNotBlank).distinct().singleOrNull()
                ?.let { "wave:$it" } ?: parsedContext else parsedContext
            // Entry ids are kept only if there is one per track, all distinct and nonblank. For
            // example, three tracks with ids a, a, b give an empty list.
            return QueueSnapshot(tracks, startIndex, positionMs, value.optBoolean("shuffle"), repeat, context,
                entries.takeIf { it.size == tracks.size && it.distinct().size == entries.size && entries.none(String::isBlank) }.orEmpty(),
                value.optJSONArray("manual_entries")?.let { json -> (0 until json.length()).map(json::optString).toSet() }.orEmpty(),
                value.optJSONArray("next_entries")?.let { json -> (0 until json.length()).map(json::optString).toSet() }.orEmpty(),
                value.optJSONArray("original_order")?.let { order -> (0 until order.length()).map(order::getString) }.orEmpty())
        }
    }

    /**
     * Wave contexts force shuffle off and repeat off, and any smart track also disables shuffle.
     */
    fun apply(player: Player, owner: String, base: String) {
        player.pause()
        val wave = context.startsWith("wave:")
        val smart = tracks.any { it.smart != null }
        val shuffled = !wave && !smart && shuffle
        // When the new context is not a wave, items left from a wave context are cleared first.
        if (!wave && player.currentMediaItem?.mediaMetadata?.extras?.getString("context")?.startsWith("wave:") == true)
            player.clearMediaItems()
        player.shuffleModeEnabled = shuffled
        player.repeatMode = if (wave) Player.REPEAT_MODE_OFF else repeat
        val currentEntry = entryIds.getOrNull(index)
        val ownedItems = tracks.mapIndexed { itemIndex, track ->
            val item = track.item(owner, base, context)
            item.buildUpon()
                .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(
                    Bundle(item.mediaMetadata.extras).apply { putString("track", track.json().toString()) }).build())
                .build().let { owned ->
                    if (entryIds.getOrNull(itemIndex) in manualEntries || entryIds.getOrNull(itemIndex) in nextEntries) {
                        // The flags are only added to items whose entry is manual or next, so
                        // other items keep their metadata unchanged.
                        owned.buildUpon().setMediaMetadata(owned.mediaMetadata.buildUpon().setExtras(
                            Bundle(owned.mediaMetadata.extras).apply {
                                putBoolean("queue_manual", entryIds.getOrNull(itemIndex) in manualEntries)
                                putBoolean("queue_next", entryIds.getOrNull(itemIndex) in nextEntries)
                            }).build()).build()
                    } else owned
                }.let { owned ->
                    entryIds.getOrNull(itemIndex)?.let { entry -> AvailablePlayer.tagged(owned, entry) } ?: owned
                }
        }
        // The items are put into originalOrder only when no track is smart and the order matches
        // the entry ids. For example, entryIds a, b, c with order c, a, b give the items for c, a,
        // b.
        val orderedItems = if (smart || originalOrder.size != ownedItems.size ||
            originalOrder.toSet() != entryIds.toSet()
        ) ownedItems else originalOrder.map { ownedItems[entryIds.indexOf(it)] }
        // The start index follows the current entry into the reordered list, so with order c, a, b
        // and index 0 (entry a) it becomes 1. If the entry is not found, the saved index is used.
        val startIndex = currentEntry?.let { entry ->
            orderedItems.indexOfFirst { AvailablePlayer.entry(it) == entry }.takeIf { it >= 0 }
        } ?: index
        // Other players get the items in their stored order, together with the stored index.
        if (player is AvailablePlayer) player.restore(orderedItems, startIndex, position)
        else player.setMediaItems(ownedItems, index, position)
        // Shuffle and repeat are set again after the items are replaced, so the restored playlist
        // ends with these modes.
        player.shuffleModeEnabled = shuffled
        player.repeatMode = if (wave) Player.REPEAT_MODE_OFF else repeat
        (player as? AvailablePlayer)?.run {
            restoreOriginalOrder(originalOrder)
            restoreTraversal(entryIds, context)
        }
    }
}
