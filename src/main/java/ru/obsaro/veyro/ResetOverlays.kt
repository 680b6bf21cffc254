/*
 * Clears every overlay at once, leaving no open track menu, no card pending deletion, and both the
 * full player and the queue hidden.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState

internal suspend fun resetOverlays(
    menuTrack: MutableState<MusicTrack?>,
    deleting: MutableState<MusicCard?>,
    fullVisible: MutableState<Boolean>,
    queueVisible: MutableState<Boolean>,
) {
    menuTrack.value = null
    deleting.value = null
    fullVisible.value = false
    queueVisible.value = false
}

/**
 * Run when the account owner changes: the pending track and card are dropped and the player and
 * queue close, through the root screen's callbacks.
 */
internal suspend fun ownerEffect(
    playerOpen: Boolean,
    lyricsVisible: Boolean,
    onPendingTrackChange: (MusicTrack?) -> Unit,
    onPendingCardChange: (MusicCard?) -> Unit,
    onPlayerOpenChange: (Boolean) -> Unit,
    onLyricsVisibleChange: (Boolean) -> Unit,
) {
    resetOverlays(
        CallbackState(null, onPendingTrackChange),
        CallbackState(null, onPendingCardChange),
        CallbackState(playerOpen, onPlayerOpenChange),
        CallbackState(lyricsVisible, onLyricsVisibleChange),
    )
}
