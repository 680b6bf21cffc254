/*
 * Immutable state of one music screen: its tracks and cards, plus editing, sharing, revision and
 * problem flags, all defaulting to empty.
 */
package ru.obsaro.veyro

data class MusicPage(
    val title: String,
    val tracks: List<MusicTrack> = emptyList(),
    val cards: List<MusicCard> = emptyList(),
    val collection: String = "",
    val canEdit: Boolean = false,
    val revision: String = "",
    val shared: Boolean = false,
    val ownerName: String = "",
    val problems: Set<String> = emptySet(),
    val playlistId: String = ""
)
