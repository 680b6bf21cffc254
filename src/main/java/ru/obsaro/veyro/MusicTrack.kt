/*
 * MusicTrack carries one track's fields between JSON and Media3 MediaItems. parse reads server or
 * stored JSON and fills ref, cover, album and artist refs from nd ids when the direct fields are
 * blank, and json writes them back under the same keys. item stores that JSON, plus owner, base
 * and a playback context, in the MediaItem extras, and from rebuilds the track from those extras.
 * artistCredits pairs each artist name with the ref and id at the same position, and
 * listeningMetadata turns these credits into a capped JSON report.
 */
package ru.obsaro.veyro

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class MusicTrack(
    val ref: String,
    val title: String,
    val artist: String,
    val song: String = "",
    val cover: String = "",
    val album: String = "",
    val albumRef: String = "",
    val artistRef: String = "",
    val seconds: Long = 0,
    val offline: String = "",
    val libraryId: Long = 0,
    val playlistItemId: Long = 0,
    val smart: SmartInfo? = null,
    val explicit: Boolean? = null,
    val waveSession: String = "",
    val entryId: String = "",
    val queued: Boolean = false,
    val queueNext: Boolean = false,
    val artists: List<String> = emptyList(),
    val artistRefs: List<String?> = emptyList(),
    val ndArtistIds: List<String?> = emptyList()
) {
    /**
     * org.json's put with a null value removes the key, so a null smart or explicit, or a blank
     * wave session or offline state, is left out entirely; parse then reads a missing explicit
     * back as null.
     */
    fun json() = JSONObject().put("ref", ref).put("title", title).put("artist", artist)
        .put("nd_song_id", song).put("cover_url", cover).put("album_title", album)
        .put("album_ref", albumRef).put("artist_ref", artistRef).put("duration_s", seconds)
        .put("offline_state", offline.ifBlank { null })
        .put("library_track_id", libraryId).put("playlist_item_id", playlistItemId)
        .put("smart", smart?.json()).put("explicit", explicit).put("wave_session", waveSession.ifBlank { null })
        .put("entry_id", entryId).put("queued", queued).put("queue_next", queueNext)
        .put("artists", JSONArray(artists)).put("artist_refs", JSONArray(artistRefs))
        .put("nd_artist_ids", JSONArray(ndArtistIds))

    /**
     * For example, artists ["A", "", "B"] gives "A, B", and an empty or all-blank list falls back
     * to the single artist string.
     */
    val artistLabel: String
        get() = artists.filter { it.isNotBlank() }.ifEmpty { listOf(artist) }.joinToString(", ")

    fun artistCredits(): List<ArtistCredit> {
        val split = artist.split(',').map { it.trim() }.filter { it.isNotBlank() }
        val max = maxOf(artistRefs.size, ndArtistIds.size)
        // Split the combined artist string only when it lines up with the per-artist ids
        val names = when {
            artists.isNotEmpty() -> artists
            // For example, artist "A, B" with two artistRefs gives two names, but with three refs
            // the whole string stays one name.
            max > 1 && split.size == max -> split
            else -> listOf(artist)
        }
        return names.mapIndexedNotNull { index, name ->
            if (name.isBlank()) return@mapIndexedNotNull null
            // A ref at the same index wins; the track-level artistRef only goes to the first
            // credit or to the one whose name equals the full artist string.
            val ref = artistRefs.getOrNull(index)?.takeIf { it.isNotBlank() }
                ?: if (artistRef.isNotBlank() && (index == 0 || name == artist)) artistRef else null
            ArtistCredit(name, ref, ndArtistIds.getOrNull(index))
        }
    }

    @Throws(JSONException::class)
    fun listeningMetadata() = JSONObject().put("title", title)
        .put("artist_credit", artistLabel.take(512)).put("album", album).put("duration_s", seconds)
        .put("artists", JSONArray(artistCredits().take(30).map { credit ->
            JSONObject().put("name", credit.name).apply {
                if (credit.ref.isNotBlank() && !credit.ref.startsWith("nd:")) put("ref", credit.ref)
                val nd = credit.ndId?.takeIf { it.isNotBlank() } ?: credit.ref.takeIf { it.startsWith("nd:") }?.removePrefix("nd:")
                if (!nd.isNullOrBlank()) put("nd_artist_id", nd)
            }
        }))

    fun item(owner: String, base: String, context: String = "queue"): MediaItem {
        // Context "wave:abc" gives session "abc", "queue" keeps the track's own waveSession, and
        // any other context gives none.
        val session = when {
            context.startsWith("wave:") -> context.removePrefix("wave:")
            context == "queue" -> waveSession
            else -> ""
        }
        return MediaItem.Builder().setMediaId(ref).setUri(
            Uri.Builder().scheme("veyro").authority(owner).appendQueryParameter("ref", ref)
                .appendQueryParameter("key", MusicPolicy.fileKey(owner, this)).build()
        ).setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setArtist(artistLabel).setAlbumTitle(album)
                .setExtras(Bundle().apply {
                    if (entryId.isNotBlank()) putString("queue_entry_id", entryId)
                    putBoolean("queue_manual", queued); putBoolean("queue_next", queueNext)
                    // The stored copy carries the session chosen for this context, so from
                    // recovers the same wave session later.
                    putString("track", copy(waveSession = session).json().toString())
                    putString("owner", owner); putString("base", base)
                    val waveContext = session.takeIf { it.isNotBlank() }
                    // Smart info wins, then the wave session, then the given context
                    putString("context", smart?.let { if (it.recommended) "smart:${it.session}" else it.context }
                        ?: if (waveContext != null) "wave:$waveContext" else context)
                })
                .build()
        ).build()
    }

    companion object {
        /**
         * Checking isNull first makes a JSON null read as an empty string rather than as the text
         * "null".
         */
        private fun text(o: JSONObject, key: String) = if (o.isNull(key)) "" else o.optString(key)
        // Null and blank entries are kept as null so positions stay aligned
        private fun credits(o: JSONObject, key: String): List<String?> {
            val array = o.optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).map {
                if (array.isNull(it)) null else array.optString(it).takeIf { item -> item.isNotBlank() }
            }
        }
        fun parse(o: JSONObject): MusicTrack {
            val song = text(o, "nd_song_id")
            // Uses the nd id from nd_song_id, or else from a ref with the "nd:" prefix removed,
            // and feeds it to the cover fallback.
            val nd = song.ifBlank { text(o, "ref").takeIf { it.startsWith("nd:") }?.removePrefix("nd:").orEmpty() }
            // A blank ref is rebuilt as "nd:" plus the song id. A wave_session is kept only when
            // it is 16 lowercase hex characters, otherwise it is blank.
            return MusicTrack(
                ref = text(o, "ref").ifBlank { if (song.isBlank()) "" else "nd:$song" }, title = text(o, "title"),
                artist = text(o, "artist"), song = song,
                cover = text(o, "cover_url").ifBlank { text(o, "cover_small_url") }.ifBlank {
                    // Plus signs from Api.encode are replaced with %20 so that spaces in the id
                    // stay spaces in the path.
                    if (nd.isBlank()) "" else "/api/nd/cover/${Api.encode(nd).replace("+", "%20")}?size=1000"
                },
                album = text(o, "album_title"), albumRef = text(o, "album_ref").ifBlank {
                    // A bare nd album or artist id becomes an "nd:" ref, the same form
                    // artistCredits and listeningMetadata recognise.
                    text(o, "nd_album_id").takeIf { it.isNotBlank() }?.let { "nd:$it" }.orEmpty()
                }, artistRef = text(o, "artist_ref").ifBlank {
                    text(o, "nd_artist_id").takeIf { it.isNotBlank() }?.let { "nd:$it" }.orEmpty()
                },
                seconds = o.optLong("duration_s"), offline = text(o, "offline_state"),
                libraryId = o.optLong("library_track_id"), playlistItemId = o.optLong("playlist_item_id"),
                smart = o.optJSONObject("smart")?.let(SmartInfo::parse),
                explicit = if (o.isNull("explicit")) null else o.optBoolean("explicit"),
                waveSession = text(o, "wave_session").takeIf { it.matches(Regex("[a-f0-9]{16}")) }.orEmpty(),
                entryId = text(o, "entry_id"), queued = o.optBoolean("queued"), queueNext = o.optBoolean("queue_next"),
                artists = credits(o, "artists").map { it.orEmpty() }, artistRefs = credits(o, "artist_refs"),
                ndArtistIds = credits(o, "nd_artist_ids")
            )
        }
        /**
         * A null array gives an empty list, and entries that are not objects or that have a blank
         * ref are dropped.
         */
        fun list(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it)?.let(::parse) }.filter { it.ref.isNotBlank() }
        /**
         * Returns null when the extras or the track string are missing or when the JSON cannot be
         * parsed, since JSONObject("") throws.
         */
        fun from(item: MediaItem) = runCatching { parse(JSONObject(item.mediaMetadata.extras?.getString("track").orEmpty())) }.getOrNull()
    }
}
