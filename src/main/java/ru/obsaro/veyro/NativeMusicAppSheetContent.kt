/*
 * Renders the login sheet body as a column that scrolls and lifts above the keyboard. It shows
 * native phone, code and password login plus browser recovery, all driven by the current auth
 * state and sent back to the view model's auth handler.
 */
package ru.obsaro.veyro

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class NativeMusicAppSheetContent(private val model: MusicViewModel, private val loginState: MutableState<Boolean>, private val context: Context, private val authState: State<NativeAuthState>) { @Composable fun ColumnScope.invoke() {
val auth = model.auth
Column(Modifier.verticalScroll(rememberScrollState()).imePadding(), Arrangement.Top, Alignment.Start) {
// Dismissing clears the login flag, which hides the sheet, and then cancels the pending auth flow.
NativeLogin(authState.value, NativeAuthStart(auth), NativeAuthLocal(auth), NativeAuthDiscover(auth)) { loginState.value = false; model.auth.cancel() }
// Resolved during composition because the click lambda below is not composable and cannot call
// stringResource.
val linkSettingsError = stringResource(R.string.link_settings_error)
BrowserRecovery(authState.value, { model.auth.retryBrowser() }, { model.auth.retryBrowser(true) }) { if (!AuthBrowser.openLinkSettings(context)) model.message(linkSettingsError) }
}
}}

/** The sheet body for the root screen's plain values; closing it goes to onMenuOpenChange. */
@Composable
internal fun ColumnScope.authSheetContent(model: MusicViewModel, menuOpen: Boolean, onMenuOpenChange: (Boolean) -> Unit, context: Context, auth: NativeAuthState) {
    with(NativeMusicAppSheetContent(model, CallbackState(menuOpen, onMenuOpenChange), context, CallbackState(auth))) { invoke() }
}
