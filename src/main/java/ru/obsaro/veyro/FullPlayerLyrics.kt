/*
 * The lyrics of the playing track in the full player, in place of the cover while the model's
 * lyricsOpen is set (the player's lyrics button, or the track menu through lyricsEffect). Online,
 * PlayerLyricsView is hosted through AndroidView. Offline, the cover stays and OfflineLyricsDialog
 * opens over the player with the saved lyrics; closing it closes the lyrics. Each view is closed
 * when it leaves the composition.
 */
package ru.obsaro.veyro

import android.app.Activity
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

@Composable
internal fun FullPlayerLyrics(model: MusicViewModel, account: Account?, track: MusicTrack, modifier: Modifier) {
    val activity = LocalContext.current as Activity
    val ui by model.ui.collectAsStateWithLifecycle()
    val controller = model.controller
    val owner = account?.owner
    if (controller == null || owner == null || ui.offline) Cover(account, track.cover, model, modifier)
    if (controller == null || owner == null) return
    if (ui.offline) {
        // The dialog is a window of its own, made, shown and dismissed on the main thread.
        LaunchedEffect(controller, owner) {
            withContext(Dispatchers.Main.immediate) {
                val dialog = OfflineLyricsDialog(activity, controller, owner, model::verifyAccount)
                val closed = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) {}
                    override fun onViewDetachedFromWindow(view: View) = model.showLyrics(false)
                }
                dialog.show()
                dialog.window?.decorView?.addOnAttachStateChangeListener(closed)
                try {
                    awaitCancellation()
                } finally {
                    dialog.window?.decorView?.removeOnAttachStateChangeListener(closed)
                    dialog.dismiss()
                }
            }
        }
    } else {
        key(controller, owner) {
            AndroidView(
                factory = { PlayerLyricsView(activity, controller, owner, model::verifyAccount).apply { start() } },
                modifier = modifier,
                onRelease = { it.close() },
            )
        }
    }
}
