/*
 * Grants or revokes one person's access to a playlist for GrantAccess and RevokeAccess, then
 * reloads the recipients into people. Only one change runs at a time, and none while the
 * recipients are loading; errors are string resource ids written to writeError, 0 meaning none.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun changePersonAccess(
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    loadingPeople: MutableState<Boolean>,
    people: MutableState<List<AccessPerson>>,
    writeError: MutableIntState,
    model: MusicViewModel,
    card: MusicCard,
    person: AccessPerson,
    grant: Boolean,
) {
    if (writing.value || loadingPeople.value) return
    writing.value = true
    writeError.intValue = 0
    scope.launch {
        // A failed change shows access_failed; a change whose reload failed shows
        // playlist_refresh_failed.
        var changed = false
        try {
            model.changeAccess(card.id, person.id, grant)
            changed = true
            people.value = model.playlistAccess(card.id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            writeError.intValue = if (changed) R.string.playlist_refresh_failed else R.string.access_failed
        } finally { writing.value = false }
    }
}
