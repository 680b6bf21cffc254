/*
 * Builds a playlist option from a JSON object and decides the track's presence from the has and
 * pending flags. A missing id or name makes getString throw.
 */
package ru.obsaro.veyro

import org.json.JSONObject

data class PlaylistChoice(
    val card: MusicCard,
    val presence: PlaylistPresence,
    val libraryId: Long = 0L
) {
    companion object {
        fun parse(value: JSONObject): PlaylistChoice {
            val has = value.optBoolean("has")
            // Presence is only known for sure when both flags are reported.
            val reported = value.has("has") && value.has("pending")
            // Example: has false with pending true gives PENDING; has false with no pending key
            // gives UNKNOWN; has true gives PRESENT even without pending.
            val presence = when {
                has -> PlaylistPresence.PRESENT
                reported && value.optBoolean("pending") -> PlaylistPresence.PENDING
                reported -> PlaylistPresence.ABSENT
                else -> PlaylistPresence.UNKNOWN
            }
            val card = MusicCard(
                value.getString("id"),
                value.getString("name"),
                "",
                value.optString("cover_url").takeUnless { it == "null" } ?: "",
                "playlist",
                canEdit = value.optBoolean("can_edit")
            )
            // libraryId falls back to 0 when library_track_id is absent.
            return PlaylistChoice(card, presence, value.optLong("library_track_id"))
        }
    }
}
