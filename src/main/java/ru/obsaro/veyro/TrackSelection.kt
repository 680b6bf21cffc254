/*
 * Builds one selection key per queue row, in list order. A positive place id is used as is.
 * Otherwise the key is a source identity plus a counter of earlier rows that share that source.
 */
package ru.obsaro.veyro

/**
 * Stable keys for the queue-sheet selection, independent of the row's index.
 * A place in the workspace keeps its place identity; otherwise the row is
 * identified by track/playback identity plus its occurrence number, so repeated
 * rows that share an identity still get distinct keys.
 */
  object TrackSelection {
    fun keys(tracks: List<MusicTrack>): List<String> {
      val occurrences = HashMap<String, Int>()
      return tracks.map { track ->
        if (track.playlistItemId > 0L) return@map "place:${track.playlistItemId}"
        val source = when {
          track.libraryId > 0L -> "track:${track.libraryId}"
          track.ref.isNotBlank() -> track.ref
          else -> "nd:${track.song}"
        }
        // Two rows with libraryId 7 give "track:7#0" and then "track:7#1".
        val occurrence = occurrences[source] ?: 0
        occurrences[source] = occurrence + 1
        "$source#$occurrence"
      }
    }
  }
