/*
 * Shows each non-blank view model message once as a snackbar, with an undo action only when an
 * undo entry is set.
 */
package ru.obsaro.veyro

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable private fun ShowUndoSnackbar(snack: SnackbarHostState, context: Context, model: MusicViewModel, ui: State<MusicUi>) {
    androidx.compose.runtime.LaunchedEffect(ui.value.message) {
        if (ui.value.message.isBlank()) return@LaunchedEffect
        val result = snack.showSnackbar(ui.value.message, actionLabel = if (ui.value.undoEntry.isBlank()) null else context.getString(R.string.undo))
        // Reads the undo entry again after the snackbar closes.
        if (result == SnackbarResult.ActionPerformed) model.undoRemove(ui.value.undoEntry)
        // Clearing the message lets the same text trigger a snackbar again later.
        model.dismissMessage()
    }
}
