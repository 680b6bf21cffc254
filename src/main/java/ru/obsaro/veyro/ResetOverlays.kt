/*
 * Clears every overlay at once, leaving no open track menu, no card pending deletion, and both the
 * full player and the queue hidden.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableState

private suspend fun resetOverlays(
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
