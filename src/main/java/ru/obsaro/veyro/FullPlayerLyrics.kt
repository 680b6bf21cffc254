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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun FullPlayerLyrics(model: MusicViewModel, account: Account?, track: MusicTrack, modifier: Modifier) {
    val activity = LocalContext.current as Activity
    val ui by model.ui.collectAsStateWithLifecycle()
    val controller = model.controller
    val owner = account?.owner
    if (controller == null || owner == null || ui.offline) Cover(account, track.cover, model, modifier)
    if (controller == null || owner == null) return
    if (ui.offline) {
        DisposableEffect(controller, owner) {
            val dialog = OfflineLyricsDialog(activity, controller, owner, model::verifyAccount)
            val closed = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {}
                override fun onViewDetachedFromWindow(view: View) = model.showLyrics(false)
            }
            dialog.show()
            dialog.window?.decorView?.addOnAttachStateChangeListener(closed)
            onDispose {
                dialog.window?.decorView?.removeOnAttachStateChangeListener(closed)
                dialog.dismiss()
            }
        }
    } else {
        val view = remember(controller, owner) { PlayerLyricsView(activity, controller, owner, model::verifyAccount) }
        DisposableEffect(view) {
            view.start()
            onDispose { view.close() }
        }
        AndroidView(factory = { view }, modifier = modifier)
    }
}
