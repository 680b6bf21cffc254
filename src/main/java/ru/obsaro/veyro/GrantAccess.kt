/*
 * Wraps a person and the shared access-list state into a click callback that calls
 * changePersonAccess with true as its final argument.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GrantAccess(
    private val person: AccessPerson,
    private val scope: CoroutineScope,
    private val writing: MutableState<Boolean>,
    private val loadingPeople: MutableState<Boolean>,
    private val people: MutableState<List<AccessPerson>>,
    private val writeError: MutableIntState,
    private val model: MusicViewModel,
    private val card: MusicCard,
) : () -> Unit {
    /**
     * Other arguments pass through unchanged, in the same order RevokeAccess uses.
     */
    override fun invoke() =
        changePersonAccess(scope, writing, loadingPeople, people, writeError, model, card, person, true)
}
