/*
 * Builds the queue sheet content from the lifecycle-collected player flow and the shared account.
 * QueueSheet gets a close callback and a per-track menu callback, and both write into MutableState
 * holders owned by the caller.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

internal class NativeMusicQueueContent(
    private val model: MusicViewModel,
    private val queueVisible: MutableState<Boolean>,
    private val uiState: State<MusicUi>,
    private val menuTrack: MutableState<MusicTrack?>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        val player = model.player.collectAsStateWithLifecycle()
        val account = uiState.value.account
        val onClose = remember(queueVisible) {
            { queueVisible.value = false }
        }
        // Remembered without keys, so the same lambda instance survives every recomposition of
        // this content.
        val onTrackMenu = remember {
            { track: MusicTrack -> menuTrack.value = track }
        }
        QueueSheet(player.value, account, model, onClose, onTrackMenu)
    }
}

/** The queue sheet in the root screen's second dialog, shown while lyricsVisible is set. */
@Composable
internal fun playerContent(
    model: MusicViewModel,
    ui: MusicUi,
    lyricsVisible: Boolean,
    onLyricsVisibleChange: (Boolean) -> Unit,
    onPendingTrackChange: (MusicTrack?) -> Unit,
) {
    NativeMusicQueueContent(
        model,
        CallbackState(lyricsVisible, onLyricsVisibleChange),
        CallbackState(ui),
        CallbackState(null, onPendingTrackChange),
    )()
}
