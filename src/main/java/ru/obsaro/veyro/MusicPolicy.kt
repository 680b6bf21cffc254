/*
 * Pure helpers for playback and track lists: trimming a queue around the chosen track, naming the
 * playback context, keying cached files, picking a stream source, and merging duplicate tracks.
 * unique first maps each FavoriteIdentity key to the library ids that use it. It then folds tracks
 * into groups and drops keys that would join different library entries.
 */
package ru.obsaro.veyro

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object MusicPolicy {

    fun queueWindow(tracks: List<MusicTrack>, index: Int): Pair<List<MusicTrack>, Int> {
        require(tracks.isNotEmpty())
        // An out-of-range index is clamped rather than rejected, while an empty list fails the
        // require above.
        val safeIndex = index.coerceIn(tracks.indices)
        // Example: with 10,000 tracks and index 9,000, start is 6,500, which is clamped to 5,000,
        // so the window holds tracks 5,000–9,999 and the new index is 4,000.
        val start = (safeIndex - 2_500).coerceIn(0, (tracks.size - 5_000).coerceAtLeast(0))
        return tracks.drop(start).take(5_000) to (safeIndex - start)
    }

    /**
     * Prefixed collections pass through unchanged, and tab 1 matters only when the collection is
     * neither prefixed nor liked.
     */
    fun playbackContext(collection: String, tab: Int): String = when {
        collection.startsWith("mix:") || collection.startsWith("wave:") ||
            collection.startsWith("chart:") -> collection
        collection == "liked" -> "liked"
        tab == 1 -> "search"
        else -> "playlist"
    }

    fun fileKey(owner: String, track: MusicTrack): String =
        Identity.key("$owner\n${track.song.ifBlank { track.ref }}")

    @Throws(UnsupportedEncodingException::class)
    fun chooseSource(local: String?, base: String, ref: String): String =
        if (local.isNullOrBlank()) {
            "$base/api/listen/stream?ref=" + URLEncoder.encode(ref, "UTF-8") + "&full=true"
        } else {
            local
        }

    fun unique(tracks: List<MusicTrack>): List<MusicTrack> {
        class Group(val aliases: MutableSet<String>, var track: MusicTrack)

        // A key used by two library ids is ambiguous and must not merge those entries.
        val libraryAliases = mutableMapOf<String, MutableSet<Long>>()
        tracks.forEach { track ->
            if (track.libraryId > 0) {
                FavoriteIdentity.keys(track).forEach {
                    libraryAliases.getOrPut(it) { linkedSetOf() }.add(track.libraryId)
                }
            }
        }
        val groups = mutableListOf<Group>()
        tracks.forEach { track ->
            val aliases = FavoriteIdentity.keys(track).filterTo(linkedSetOf()) {
                val ids = libraryAliases[it]
                ids == null || ids.size <= 1
            }
            if (track.libraryId <= 0L) {
                val trackIds = aliases.flatMap { libraryAliases[it].orEmpty() }.distinct()
                // A non-library track whose keys point at several library ids drops every
                // library-linked key, so it cannot bridge those ids.
                if (trackIds.size > 1) {
                    aliases.removeIf { libraryAliases[it]?.isNotEmpty() == true }
                }
            }
            // Two tracks match on a shared key unless both carry different positive library ids.
            var matches = groups.filter { group ->
                group.aliases.any(aliases::contains) &&
                    (track.libraryId <= 0L || group.track.libraryId <= 0L ||
                        group.track.libraryId == track.libraryId)
            }
            // If the matches would still join several library ids, only non-library groups are
            // kept.
            if (track.libraryId <= 0L &&
                matches.map { it.track.libraryId }.filter { it > 0L }.distinct().size > 1
            ) {
                matches = matches.filter { it.track.libraryId <= 0L }
            }
            val group = matches.firstOrNull()
            if (group == null) {
                groups += Group(aliases, track)
            } else {
                group.aliases += aliases
                group.track = uniqueEnriched(group.track, track)
                // A track matching several groups collapses them into the first one, which keeps
                // its original position.
                matches.drop(1).forEach { duplicate ->
                    group.aliases += duplicate.aliases
                    group.track = uniqueEnriched(group.track, duplicate.track)
                    groups.remove(duplicate)
                }
            }
        }
        return groups.map { it.track }
    }

    private fun uniqueEnriched(first: MusicTrack, second: MusicTrack): MusicTrack {
        // The first track is kept unless only the second has a song, and the larger libraryId
        // survives.
        val primary = if (first.song.isBlank() && second.song.isNotBlank()) second else first
        return primary.copy(libraryId = maxOf(first.libraryId, second.libraryId))
    }
}
