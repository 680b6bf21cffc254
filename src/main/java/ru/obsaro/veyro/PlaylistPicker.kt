/*
 * Holds the playlist choices for one track, with loading and error state.
 */
package ru.obsaro.veyro

data class PlaylistPicker(
    val owner: String = "",
    val track: MusicTrack? = null,
    val choices: List<PlaylistChoice> = emptyList(),
    val loading: Boolean = false,
    val error: Int = 0
)
