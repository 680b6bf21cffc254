/*
 * Stand-in for androidx.activity.compose.setContent (not served by any reachable registry): nothing
 * is attached to a window. The composable, wrapped so that LocalContext and LocalLifecycleOwner are
 * the activity, is kept on the activity, where a UI test or the device stand-in reads it through
 * `content` and shows it.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) { content() }
    }
}

/** The composable the activity last passed to setContent, or null if it never called it. */
val ComponentActivity.content: (@Composable () -> Unit)?
    get() = composeContent
