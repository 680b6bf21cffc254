/*
 * Renders the sign-in screen and the browser-recovery panel from a NativeAuthState and never
 * changes that state itself; every action goes back to the caller through callbacks. NativeLogin
 * reads busy, error, options and phase to choose which controls appear and whether they are
 * enabled, and keeps only the typed login and password locally. BrowserRecovery draws nothing
 * outside WAITING_FOR_BROWSER and picks its text and action by browserHelp.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// UI входа. Нативный, на Material-строках. SSO-кнопка и локальный вход
// показываются, только если сервер их включил. Состояния: загрузка / нет
// связи / ошибка, а при phase WAITING_FOR_BROWSER — ожидание браузера.
@Composable
fun NativeLogin(
    state: NativeAuthState,
    onSso: () -> Unit,
    onLocal: (String, String) -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // Ввод заблокирован во время загрузки и ожидания браузера.
    val locked = state.busy || state.phase == AuthPhase.WAITING_FOR_BROWSER
    // Login uses rememberSaveable, so it survives recreation such as rotation; password uses plain
    // remember, so it is kept out of saved instance state and starts empty after recreation.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.auth_title),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        // Progress and error are independent, so both can show at once; error text appears only
        // when it holds a non-blank message.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.error.isNotBlank()) Text(state.error)

        val opts = state.options
        // Options are missing and nothing is loading, so retry is the only way forward; while busy
        // the button stays hidden.
        if (opts == null && !state.busy) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.auth_retry)) }
        }
        // The SSO button needs options with sso set; it stays visible but disabled while locked.
        if (opts != null && opts.sso) {
            Button(
                onClick = onSso,
                enabled = !locked,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.auth_sso)) }
        }
        // Local is a string mode, and any value except "none" shows the form; the heading above it
        // appears only when an SSO button sits above to separate the two.
        if (opts != null && opts.local != "none") {
            if (opts.sso) Text(stringResource(R.string.auth_local))
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                label = { Text(stringResource(R.string.username)) },
                singleLine = true,
                enabled = !locked,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                enabled = !locked,
                modifier = Modifier.fillMaxWidth(),
            )
            // The click handler takes a copy of the password and clears the field before calling
            // onLocal, so the secret does not stay on screen after submission, while the login is
            // kept for another attempt. Enabling needs a non-blank login but only a non-empty
            // password, so a password of spaces still submits.
            Button(
                onClick = {
                    val pass = password
                    password = ""
                    onLocal(login, pass)
                },
                enabled = !locked && login.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.sign_in)) }
        }
        if (state.phase == AuthPhase.WAITING_FOR_BROWSER) {
            Text(stringResource(R.string.auth_browser_wait))
        }
        // Cancel is never disabled, even when locked, and also wipes the typed password.
        TextButton(onClick = { password = ""; onCancel() }) {
            Text(stringResource(R.string.cancel))
        }
    }
}

// Recovery для phase == WAITING_FOR_BROWSER, ветвится по исходу
// AuthBrowser.Outcome: согласие на внешний браузер, системные настройки
// ссылок или пояснение; кнопка повтора доступна всегда.
@Composable
fun BrowserRecovery(
    state: NativeAuthState,
    onRetry: () -> Unit,
    onExternal: () -> Unit,
    onSettings: () -> Unit,
) {
    if (state.phase != AuthPhase.WAITING_FOR_BROWSER) return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each outcome gets its own explanation; only the first two offer a dedicated action, and
        // any other value falls to the generic retry text.
        when (state.browserHelp) {
            AuthBrowser.Outcome.CONFIRM_EXTERNAL -> {
                Text(
                    stringResource(R.string.auth_external_detail),
                    modifier = Modifier.padding(20.dp),
                )
                TextButton(onClick = onExternal) {
                    Text(stringResource(R.string.auth_external))
                }
            }
            AuthBrowser.Outcome.LINK_SETTINGS -> {
                Text(
                    stringResource(R.string.auth_links_detail),
                    modifier = Modifier.padding(20.dp),
                )
                TextButton(onClick = onSettings) {
                    Text(stringResource(R.string.auth_links))
                }
            }
            AuthBrowser.Outcome.UNAVAILABLE ->
                Text(stringResource(R.string.auth_unavailable), modifier = Modifier.padding(20.dp))
            else ->
                Text(stringResource(R.string.auth_retry_detail), modifier = Modifier.padding(20.dp))
        }
        // Retry is shown after every branch, so there is always a way forward.
        TextButton(onClick = onRetry) { Text(stringResource(R.string.auth_retry)) }
    }
}
