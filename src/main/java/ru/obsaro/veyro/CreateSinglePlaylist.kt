/*
 * Creates a one-track playlist from dialog state and reports the outcome only through the passed
 * Compose state holders, so it returns normally on every failure except cancellation.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Creates a playlist named from [createName] for the single track [track] and adds the track to it.
 * [onDismiss] runs only when every entry was added. Otherwise [createError] gets a message:
 * a failure while creating the playlist shows `playlist_create_failed`, and a failure or a
 * partial result while adding shows `playlist_outcome_unknown`. [creating] is reset in every case.
 */
internal suspend fun createSinglePlaylist(
    model: MusicViewModel,
    track: MusicTrack,
    onDismiss: () -> Unit,
    createName: MutableState<String>, createError: MutableIntState, creating: MutableState<Boolean>,
) {
    // Set once the playlist exists, so that a later failure is reported as an uncertain outcome.
    var reachedAdd = false
    try {
        // The second argument is built from the track's ref: a ref of 42 gives "single:42".
        val created = model.ensurePlaylist(createName.value, "single:${track.ref}")
        reachedAdd = true
        val r = model.bulkAdd(listOf(track), created)
        if (r.failed.isEmpty()) onDismiss()
        else createError.intValue = R.string.playlist_outcome_unknown
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops without an error message being set; the
        // finally block still resets creating.
        if (e is CancellationException) throw e
        createError.intValue =
            if (reachedAdd) R.string.playlist_outcome_unknown else R.string.playlist_create_failed
    } finally { creating.value = false }
}
