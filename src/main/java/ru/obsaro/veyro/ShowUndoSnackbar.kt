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
    androidx.compose.runtime.LaunchedEffect(ui.value.message) { messageEffect(snack, context, model, ui.value) }
}

/**
 * The body of ShowUndoSnackbar for a plain MusicUi, as the root screen runs it; the root screen
 * also restarts it when the undo entry changes.
 */
internal suspend fun messageEffect(snack: SnackbarHostState, context: Context, model: MusicViewModel, ui: MusicUi) {
    if (ui.message.isBlank()) return
    val result = snack.showSnackbar(ui.message, actionLabel = if (ui.undoEntry.isBlank()) null else context.getString(R.string.undo))
    if (result == SnackbarResult.ActionPerformed) model.undoRemove(ui.undoEntry)
    // Clearing the message lets the same text trigger a snackbar again later.
    model.dismissMessage()
}
