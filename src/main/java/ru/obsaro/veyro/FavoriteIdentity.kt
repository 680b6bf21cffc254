/*
 * Turns a track's identity into a set of string keys and keeps favorite sets made only of them:
 * "t:<id>" for a positive library id, a prefixed reference matching the reference pattern, and
 * "nd:<song>" for a valid song id. keys derives every key for one track, and clean drops any
 * stored value that fits none of these shapes. toggle, server and pending build new sets from the
 * cleaned current set, a server JSON snapshot, or star and unstar events replayed in order.
 */
package ru.obsaro.veyro

import org.json.JSONArray
import org.json.JSONObject

internal object FavoriteIdentity {
    private val identifier = Regex("[A-Za-z0-9_-]+")
    private val reference = Regex("(?:(?:dz|hm|mb|nd):[A-Za-z0-9_-]+|file:[A-Za-z0-9_-]+:[A-Za-z0-9_-]+)")

    fun song(value: String) = value != "null" && identifier.matches(value)
    /**
     * References are capped at 256 characters, and the part after the last colon must also pass
     * song, so "file:a:b" checks "b" and a trailing "null" is refused.
     */
    fun ref(value: String) = value.length <= 256 && reference.matches(value) && song(value.substringAfterLast(':'))
    private fun registryKey(value: String) = value.startsWith("t:") && value.substring(2).toLongOrNull()?.let { it > 0 } == true

    fun keys(track: MusicTrack): Set<String> = buildSet {
        if (track.libraryId > 0) add("t:${track.libraryId}")
        if (ref(track.ref)) add(track.ref)
        if (song(track.song)) add("nd:${track.song}")
    }

    fun clean(values: Set<String>) = values.filterTo(linkedSetOf()) { ref(it) || registryKey(it) }
    /**
     * A track with a positive libraryId is matched only by its "t:" key, so a stored reference or
     * "nd:" key for that track does not count.
     */
    fun contains(values: Set<String>, track: MusicTrack) = if (track.libraryId > 0) "t:${track.libraryId}" in values else keys(track).any(values::contains)

    fun toggle(values: Set<String>, track: MusicTrack): Set<String> {
        val current = clean(values)
        val changed = keys(track)
        // All of a track's keys are removed or added together: id 7 with song "x" toggles both
        // "t:7" and "nd:x".
        return if (contains(current, track)) current - changed else current + changed
    }

    fun server(value: JSONObject): Set<String> = buildSet {
        val ids = value.optJSONArray("track_ids") ?: JSONArray()
        for (index in 0 until ids.length()) ids.optLong(index).takeIf { it > 0 }?.let { add("t:$it") }
        val refs = value.optJSONArray("refs") ?: JSONArray()
        val songs = value.optJSONArray("song_ids") ?: JSONArray()
        for (index in 0 until refs.length()) {
            refs.optString(index).takeIf(::ref)?.let(::add)
        }
        for (index in 0 until songs.length()) {
            songs.optString(index).takeIf(::song)?.let { add("nd:$it") }
        }
    }

    fun pending(values: Set<String>, events: JSONArray): Set<String> {
        var next = clean(values)
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            val targets = event.optJSONArray("targets") ?: continue
            for (targetIndex in 0 until targets.length()) {
                val target = targets.getJSONObject(targetIndex)
                if (target.optString("target_type", "track") != "track") continue
                val track = MusicTrack.parse(target)
                // A target's track_id replaces the parsed libraryId, and events apply in array
                // order, so a later unstar undoes an earlier star.
                val identity = keys(track.copy(libraryId = target.optLong("track_id", track.libraryId)))
                next = LinkedHashSet(if (event.optBoolean("unstar")) next - identity else next + identity)
            }
        }
        return next
    }
}
