/*
 * Holds an immutable snapshot of player state (track, queue, playback position, modes and sleep
 * deadline), plus two flags derived on each read.
 */
package ru.obsaro.veyro

data class PlayerUi(
    val track: MusicTrack? = null,
    val queue: List<MusicTrack> = emptyList(),
    val index: Int = 0,
    val playing: Boolean = false,
    val position: Long = 0L,
    val duration: Long = 0L,
    val loading: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: Int = 0,
    val context: String = "",
    val queueIndices: List<Int> = emptyList(),
    val entryIds: List<String> = emptyList(),
    val manual: Set<String> = emptySet(),
    val waiting: Boolean = false,
    val nextTrack: MusicTrack? = null,
    val smartLoading: Boolean = false,
    val sourceTitle: String = "",
    val unavailableEntries: Set<String> = emptySet(),
    val sleepUntil: Long = 0L
) {
    /**
     * Recomputed on every read; true once any queued track has a non-null smart.
     */
    val smartActive get() = queue.any { it.smart != null }
    /**
     * Needs a track: context "wave:abc" gives true, while "wave:" or "wave: " gives false because
     * the text after the first colon is blank.
     */
    val waveActive get() = track != null && context.startsWith("wave:") && context.substringAfter(':').isNotBlank()
}
