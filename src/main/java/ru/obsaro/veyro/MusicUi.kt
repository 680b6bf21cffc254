/*
 * Holds one immutable snapshot of the music screen's state as a data class, so a change is made by
 * copying it with new values. Every property has a default, so MusicUi() alone gives the starting
 * state: no account, not loading, empty collections, capability state "loading" and service state
 * "connecting".
 */
package ru.obsaro.veyro

/**
 * Equality compares every property, so two snapshots with the same values are equal; the download
 * state, error and progress maps are keyed separately.
 */
data class MusicUi(
    val account: Account? = null,
    val page: MusicPage = MusicPage("Главная"),
    val loading: Boolean = false,
    val message: String = "",
    val offline: Boolean = false,
    val category: String = "Мне нравится",
    val tab: Int = 0,
    val downloads: List<MusicCard> = emptyList(),
    val recent: List<MusicTrack> = emptyList(),
    val storageBytes: Long = 0L,
    val liked: Set<String> = emptySet(),
    val readyRefs: Set<String> = emptySet(),
    val frequent: List<MusicTrack> = emptyList(),
    val loginRequired: Boolean = false,
    val waveLoading: Boolean = false,
    val detail: MusicCard? = null,
    val amoled: Boolean = false,
    val failed: Boolean = false,
    val playlistBusy: Boolean = false,
    val smartCapabilities: Set<String> = emptySet(),
    val downloadStates: Map<String, String> = emptyMap(),
    val linkRequest: Long = 0L,
    val capabilityState: String = "loading",
    val frequentFailed: Boolean = false,
    val frequentLoading: Boolean = false,
    val recentLoading: Boolean = false,
    val recentFailed: Boolean = false,
    val serviceState: String = "connecting",
    val pinned: Set<String> = emptySet(),
    val undoEntry: String = "",
    val downloadErrors: Map<String, String> = emptyMap(),
    val downloadProgress: Map<String, Int> = emptyMap(),
)
