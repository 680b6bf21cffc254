package ru.obsaro.veyro

/**
 * Pairs the response body from a playlist write with a refreshed flag.
 */
data class PlaylistWriteResult(
    val body: String,
    val refreshed: Boolean
)
