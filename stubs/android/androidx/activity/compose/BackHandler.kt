/*
 * Stand-in for androidx.activity.compose.BackHandler (not served by any reachable registry): while
 * in the composition it is one of the activity's back handlers (LocalContext's ComponentActivity);
 * the activity's onBackPressed calls the most recently added enabled one.
 */
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val handler = remember { ComponentActivity.BackHandlerEntry(enabled) { currentOnBack() } }
    SideEffect { handler.enabled = enabled }
    val activity = LocalContext.current.componentActivity()
    DisposableEffect(activity, handler) {
        activity?.backHandlers?.add(handler)
        onDispose { activity?.backHandlers?.remove(handler) }
    }
}

private tailrec fun Context.componentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext?.componentActivity()
    else -> null
}
