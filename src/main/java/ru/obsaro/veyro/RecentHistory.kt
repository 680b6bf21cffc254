/*
 * Merges server and locally recorded play-history entries into at most 30 deduplicated tracks,
 * newest first. keys() derives identity strings from each entry's library id, ref and nd_song_id.
 * merge() groups entries that share a key while keeping different library ids apart, and merged()
 * collapses each group into one object. fromEvent() builds a pending local entry in the same shape
 * from a playback event, and parse() yields an empty array on unreadable text.
 */
package ru.obsaro.veyro

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object RecentHistory {
    @JvmStatic
    fun merge(server: JSONArray, local: JSONArray): JSONArray {
        // Entries without any identity key are dropped; server items come first, so server
        // positions precede local ones.
        val entries = (server.items() + local.items()).filter { keys(it).isNotEmpty() }
        // Maps each key to the library ids seen with it. For example, ref "a" seen with ids 5 and
        // 7 gives "a" to {5, 7}, which makes "a" ambiguous.
        val libraryIdsByKey = buildMap<String, MutableSet<Long>> {
            entries.forEach { item ->
                val id = item.optLong("library_track_id")
                if (id > 0) keys(item).forEach { getOrPut(it) { linkedSetOf() }.add(id) }
            }
        }

        class Group(
            val aliases: MutableSet<String>,
            val positions: MutableList<Int>,
            var libraryId: Long,
        )

        val groups = mutableListOf<Group>()
        entries.forEachIndexed { position, item ->
            val id = item.optLong("library_track_id").coerceAtLeast(0)
            /**
             * Keys tied to two or more library ids are not used as aliases, so they cannot join
             * different library tracks.
             */
            var aliases = keys(item).filterTo(linkedSetOf()) { (libraryIdsByKey[it]?.size ?: 0) <= 1 }
            /**
             * An id-less entry whose keys point to several distinct ids keeps only keys never seen
             * with any id.
             */
            if (id == 0L && aliases.flatMap { libraryIdsByKey[it].orEmpty() }.distinct().size > 1) {
                aliases = aliases.filterTo(linkedSetOf()) { libraryIdsByKey[it].isNullOrEmpty() }
            }
            /**
             * A group matches when it shares an alias and its id is compatible; 0 means unknown
             * and matches any id.
             */
            val matching = groups.filter { group ->
                group.aliases.any(aliases::contains) && (id == 0L || group.libraryId == 0L || group.libraryId == id)
            }
            /**
             * An id-less entry that matches groups with different ids would bridge them, so only
             * unknown-id groups are kept.
             */
            val joinable = if (id == 0L && matching.mapNotNull { it.libraryId.takeIf { known -> known > 0 } }.distinct().size > 1) {
                matching.filter { it.libraryId == 0L }
            } else matching
            val group = joinable.firstOrNull()
            if (group == null) groups += Group(aliases, mutableListOf(position), id)
            else {
                group.aliases += aliases
                group.positions += position
                group.libraryId = maxOf(group.libraryId, id)
                // The new entry links every matching group, so the rest are folded into the first
                // group, which keeps grouping transitive.
                joinable.drop(1).forEach {
                    group.aliases += it.aliases
                    group.positions += it.positions
                    group.libraryId = maxOf(group.libraryId, it.libraryId)
                    groups.remove(it)
                }
            }
        }
        // Groups are ranked by their merged timestamp, and unparseable times sort last.
        return JSONArray(
            groups.map { group ->
                val items = group.positions.sorted().map { entries[it] }
                // Sorting positions keeps server entries ahead of local ones when merged() takes
                // the first artist details.
                merged(items).also { if (group.libraryId > 0) it.put("library_track_id", group.libraryId) }
            }
                .sortedByDescending { time(it) }
                .take(30),
        )
    }

    @JvmStatic
    fun fromEvent(event: JSONObject): JSONObject? {
        // Only start and finish events become history entries; any other kind yields null.
        if (event.optString("kind") !in setOf("start", "finish")) return null
        val md = event.optJSONObject("track_metadata") ?: JSONObject()
        return JSONObject()
            .put("ref", event.optString("ref"))
            .put("nd_song_id", event.optString("nd_song_id"))
            .put("title", md.optString("title", event.optString("ref")))
            .put("artist", md.optString("artist_credit"))
            .put("album_title", md.optString("album"))
            .put("cover_url", md.optString("cover_url"))
            .put("duration_s", event.optDouble("duration_s", 0.0))
            .put("last_played_at", event.optString("ts"))
            .put("event_id", event.optString("event_id"))
            .put("pending", true)
            .apply {
                val id = event.optLong("track_id")
                if (id > 0) put("library_track_id", id)
                md.optJSONArray("artists")?.let { source ->
                    val names = JSONArray()
                    val refs = JSONArray()
                    val ndIds = JSONArray()
                    for (i in 0 until source.length()) {
                        val item = source.optJSONObject(i) ?: continue
                        // Nameless artists are skipped, so names, refs and ids stay index-aligned.
                        if (item.optString("name").isBlank()) continue
                        names.put(item.getString("name"))
                        refs.put(item.opt("ref") ?: JSONObject.NULL)
                        ndIds.put(item.opt("nd_artist_id") ?: JSONObject.NULL)
                    }
                    put("artists", names).put("artist_refs", refs).put("nd_artist_ids", ndIds)
                    // Uses the first artist's ref, or else "nd:" plus its nd artist id; if both
                    // are blank or null, no artist_ref is set.
                    val ref = refs.takeUnless { it.isNull(0) }?.optString(0)?.takeIf(String::isNotBlank)
                        ?: ndIds.takeUnless { it.isNull(0) }?.optString(0)?.takeIf(String::isNotBlank)?.let { "nd:$it" }
                    ref?.let { put("artist_ref", it) }
                }
            }
    }

    @JvmStatic
    fun parse(value: String): JSONArray = runCatching { JSONArray(value) }.getOrDefault(JSONArray())

    private fun merged(items: List<JSONObject>): JSONObject {
        // The newest server copy wins, and local pending copies replace it only when they are
        // strictly newer.
        val server = items.filter { it.optBoolean("server") }.takeIf(List<JSONObject>::isNotEmpty)?.let(::latest)
        val selected = if (server == null) items else listOf(server) + items.filter { it.optBoolean("pending") && time(it) > time(server) }
        // Starts from a copy of the newest selected entry. Each listed field that is missing, null
        // or blank then takes the first non-blank value found among the group's items, in order.
        return JSONObject(latest(selected).toString()).also { result ->
            items.forEach { item ->
                listOf(
                    "ref",
                    "nd_song_id",
                    "library_track_id",
                    "title",
                    "artist",
                    "album_title",
                    "cover_url",
                    "duration_s",
                ).forEach { name -> if ((!result.has(name) || result.isNull(name) || result.optString(name).isBlank()) && item.has(name)) result.put(name, item.opt(name)) }
            }
            // The artist arrays are copied together from one entry so they stay aligned.
            if ((result.optJSONArray("artists")?.length() ?: 0) == 0) {
                items.firstOrNull { (it.optJSONArray("artists")?.length() ?: 0) > 0 }?.let { details ->
                    listOf("artists", "artist_refs", "nd_artist_ids", "artist_ref").forEach { if (details.has(it)) result.put(it, details.opt(it)) }
                }
            }
        }
    }

    /**
     * maxBy throws on an empty list; every group passed here has at least one item.
     */
    private fun latest(items: List<JSONObject>) = items.maxBy { time(it) }
    /**
     * Missing or malformed timestamps count as Instant.MIN, the oldest possible time.
     */
    private fun time(item: JSONObject) = runCatching { Instant.parse(item.optString("last_played_at")) }.getOrDefault(Instant.MIN)
    private fun keys(item: JSONObject): Set<String> = buildSet {
        item.optLong("library_track_id").takeIf { it > 0 }?.let { add("track:$it") }
        // The text "null" counts as absent, because optString returns it for a JSON null value.
        item.optString("ref").takeIf(String::isNotBlank)?.takeUnless { it == "null" }?.let(::add)
        item.optString("nd_song_id").takeIf(String::isNotBlank)?.takeUnless { it == "null" }?.let { add("nd:$it") }
    }
    private fun JSONArray.items() = (0 until length()).mapNotNull { optJSONObject(it) }
}
