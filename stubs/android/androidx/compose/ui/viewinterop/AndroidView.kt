/*
 * Stand-in for androidx.compose.ui.viewinterop.AndroidView (Compose desktop has no Android views):
 * the view is made once from LocalContext and released when it leaves the composition, as on a
 * phone, but an Android view cannot be drawn here. Its shown TextViews (buttons and switches
 * included) are composed instead, one Text each in view order and in the view's text colour;
 * tapping one that takes clicks performs its click. Compose desktop composes on its own UI thread,
 * so the view is made, read, clicked and released on Android's main thread (the main looper), as
 * Android views are; it is read again every 100 ms, since it changes itself (a Handler tick, a
 * loaded result).
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, onRelease: (T) -> Unit = {}) {
    val context = LocalContext.current
    val main = remember { Handler(Looper.getMainLooper()) }
    var shown by remember { mutableStateOf(emptyList<Shown>()) }
    DisposableEffect(Unit) {
        var view: T? = null
        val read = object : Runnable {
            override fun run() {
                view?.let { made -> shownTexts(made).let { if (it != shown) shown = it } }
                main.postDelayed(this, 100)
            }
        }
        main.post {
            view = factory(context)
            read.run()
        }
        onDispose {
            main.removeCallbacks(read)
            main.post { view?.let(onRelease) }
        }
    }
    Column(modifier.verticalScroll(rememberScrollState())) {
        for (item in shown) {
            Text(
                item.text,
                if (item.view.isClickable) Modifier.clickable(enabled = item.enabled) { main.post { item.view.performClick() } } else Modifier,
                color = Color(item.color),
            )
        }
    }
}

private data class Shown(val view: TextView, val text: String, val color: Int, val enabled: Boolean)

/** The TextViews of the tree whose own and parents' visibility is VISIBLE, in view order. */
private fun shownTexts(view: View): List<Shown> {
    if (view.visibility != View.VISIBLE) return emptyList()
    if (view is TextView) return listOf(Shown(view, view.text.toString(), view.currentTextColor, view.isEnabled))
    if (view !is ViewGroup) return emptyList()
    return (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
}
