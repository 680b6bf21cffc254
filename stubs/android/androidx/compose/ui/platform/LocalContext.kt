/*
 * Stand-in for the Android-only androidx.compose.ui.platform.LocalContext (the Compose desktop
 * artifacts have none): provided by the stand-in setContent, or by a test that shows a composable.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present")
}
