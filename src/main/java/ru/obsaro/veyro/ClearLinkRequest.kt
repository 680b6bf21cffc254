package ru.obsaro.veyro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Closes the track menu, full player and queue when a link request arrives.
@Composable private fun ClearLinkRequest(ui: State<MusicUi>, openTrack: MutableState<MusicTrack?>, openPlayer: MutableState<Boolean>, openQueue: MutableState<Boolean>) { androidx.compose.runtime.LaunchedEffect(ui.value.linkRequest) { linkEffect(ui.value, openPlayer.value, openQueue.value, { openTrack.value = it }, { openPlayer.value = it }, { openQueue.value = it }) } }

// The same for the root screen's plain values and callbacks.
internal suspend fun linkEffect(
    ui: MusicUi,
    playerOpen: Boolean,
    lyricsVisible: Boolean,
    onPendingTrackChange: (MusicTrack?) -> Unit,
    onPlayerOpenChange: (Boolean) -> Unit,
    onLyricsVisibleChange: (Boolean) -> Unit,
) {
    if (ui.linkRequest > 0) { onPendingTrackChange(null); onPlayerOpenChange(false); onLyricsVisibleChange(false) }
}
