package ru.obsaro.veyro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Closes the track menu, full player and queue when a link request arrives.
@Composable private fun ClearLinkRequest(ui: State<MusicUi>, openTrack: MutableState<MusicTrack?>, openPlayer: MutableState<Boolean>, openQueue: MutableState<Boolean>) { androidx.compose.runtime.LaunchedEffect(ui.value.linkRequest) { if (ui.value.linkRequest > 0) { openTrack.value = null; openPlayer.value = false; openQueue.value = false } } }
