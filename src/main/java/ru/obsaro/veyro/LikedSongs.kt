/*
 * Applies like and unlike changes to a list of liked tracks, either one at a time or as a batch of
 * pending events read from JSON.
 */
package ru.obsaro.veyro

import org.json.JSONArray
import org.json.JSONObject

object LikedSongs {
    /**
     * Library ids decide only when both are positive; otherwise tracks match if they share any
     * identity key.
     */
    fun same(a: MusicTrack, b: MusicTrack) = if (a.libraryId > 0 && b.libraryId > 0) a.libraryId == b.libraryId else FavoriteIdentity.keys(a).intersect(FavoriteIdentity.keys(b)).isNotEmpty()
    /**
     * Unlike drops every matching track; like prepends a copy with an empty ref, and a track that
     * is already present leaves the list unchanged.
     */
    fun change(tracks: List<MusicTrack>, track: MusicTrack, unlike: Boolean): List<MusicTrack> = if (unlike) tracks.filterNot { same(it, track) } else if (tracks.any { same(it, track) }) tracks else listOf(track.copy(ref = "")) + tracks
    /**
     * Events apply in order, so a later event overrides an earlier one. A target without
     * target_type counts as a track.
     */
    fun pending(tracks: List<MusicTrack>, events: JSONArray): List<MusicTrack> { var result = tracks; for (i in 0 until events.length()) { val event = events.getJSONObject(i); val targets = event.optJSONArray("targets") ?: continue; for (j in 0 until targets.length()) { val target = targets.getJSONObject(j); if (target.optString("target_type", "track") != "track") continue; val data = target.optJSONObject("target_data") ?: JSONObject(); val trackJson = JSONObject(data.toString())
            // The target's own ref, nd_song_id and track_id override target_data. Targets with no
            // identity are skipped, and a like needs a non-blank title, while an unlike does not.
            listOf("ref", "nd_song_id").forEach { if (!target.isNull(it)) trackJson.put(it, target.get(it)) }; if (target.optLong("track_id") > 0) trackJson.put("library_track_id", target.optLong("track_id")); val value = MusicTrack.parse(trackJson); if (value.libraryId <= 0 && FavoriteIdentity.keys(value).isEmpty()) continue; if (event.optBoolean("unstar") || value.title.isNotBlank()) result = change(result, value, event.optBoolean("unstar")) } }; return result }
}
