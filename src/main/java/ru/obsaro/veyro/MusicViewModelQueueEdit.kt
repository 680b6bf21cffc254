/*
 * Runs one queue edit, either as a custom command sent to the session through a MediaController or
 * by calling PlaybackCommands.edit directly on a local player. It then acts only if the signed-in
 * account is still the one the edit was made for. On success it refreshes the player state and may
 * post a message with an undo payload. On failure it shows the queue-failed string, but only while
 * that same account is still current.
 */
package ru.obsaro.veyro

import android.app.Application
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionResult
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException

internal class MusicViewModelQueueEdit(
    private val player: Player,
    private val args: Bundle,
    private val account: Account,
    private val lease: HubSessionSnapshot,
    private val viewModel: MusicViewModel,
    private val success: String,
    private val undo: String,
) {
    suspend fun run() {
        try {
            // A MediaController has to reach the session asynchronously, so the result code is
            // awaited; any other Player is edited synchronously with the account and lease
            // generation.
            val code = if (player is MediaController) {
                val future = player.sendCustomCommand(PlaybackCommands.EDIT, args)
                // Resumes on the main executor once the session replies.
                suspendCancellableCoroutine<Int> { continuation ->
                    future.addListener({
                        // If the coroutine was cancelled while it waited, the late reply is
                        // dropped instead of resuming a finished continuation.
                        if (continuation.isActive) {
                            continuation.resumeWith(runCatching { future.get().resultCode })
                        }
                    }, viewModel.mainExecutorCompat(viewModel.getApplication<Application>()))
                }
            }
            else PlaybackCommands.edit(player, args, account.owner, account.base, lease.generation).resultCode
            // If the account changed while the command was in flight, the result is discarded
            // silently so no message reaches the new account's UI.
            if (viewModel.ui.value.account != account || code != SessionResult.RESULT_SUCCESS) {
                if (viewModel.ui.value.account == account) {
                    reportFailure()
                }
                return
            }
            viewModel.playerState(true)
            // A blank success text means no message and no undo payload are posted.
            if (success.isNotBlank()) viewModel._ui.update {
                it.copy(message = success, undoEntry = undo)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception catch so that it is not
            // reported as a queue failure.
            throw e
        } catch (e: Exception) {
            if (viewModel.ui.value.account == account) {
                reportFailure()
            }
        }
    }

    private fun reportFailure() {
        viewModel.message(viewModel.getApplication<Application>().getString(R.string.queue_failed))
    }
}
