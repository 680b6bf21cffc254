/*
 * Builds the full-screen player content. It collects the model's player flow with lifecycle
 * awareness, reads the account from the shared UI state, and hands FullPlayer three callbacks that
 * write into MutableState holders owned by the caller.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

internal class NativeMusicFullPlayerContent(
    private val model: MusicViewModel,
    private val queueVisible: MutableState<Boolean>,
    private val fullVisible: MutableState<Boolean>,
    private val uiState: State<MusicUi>,
    private val menuTrack: MutableState<MusicTrack?>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        val ui = model.player.collectAsStateWithLifecycle()
        val account = uiState.value.account
        val onQueue = remember(queueVisible) {
            { queueVisible.value = true }
        }
        // Keyed on the collected State object rather than its value, so the lambda reads ui.value
        // at click time and opens the menu for whichever track is current then.
        val onMenu = remember(ui) {
            { menuTrack.value = ui.value.track }
        }
        // Closing the full player also hides the lyrics.
        val onClose = remember(fullVisible, model) {
            { fullVisible.value = false; model.showLyrics(false) }
        }
        FullPlayer(
            ui.value,
            account,
            model,
            onQueue,
            onMenu,
            onClose,
        )
    }
}

/**
 * The full player in the root screen's player dialog: its queue flag is the root screen's
 * lyricsVisible (the second dialog), and its menu track the pending track.
 */
@Composable
internal fun playerLyricsContent(
    model: MusicViewModel,
    ui: MusicUi,
    lyricsVisible: Boolean,
    onLyricsVisibleChange: (Boolean) -> Unit,
    onPlayerOpenChange: (Boolean) -> Unit,
    onPendingTrackChange: (MusicTrack?) -> Unit,
) {
    NativeMusicFullPlayerContent(
        model,
        CallbackState(lyricsVisible, onLyricsVisibleChange),
        CallbackState(true, onPlayerOpenChange),
        CallbackState(ui),
        CallbackState(null, onPendingTrackChange),
    )()
}
