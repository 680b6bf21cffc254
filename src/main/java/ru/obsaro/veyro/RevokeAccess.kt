/*
 * Turns one person plus the shared access-list state into a no-argument click callback that
 * forwards everything to changePersonAccess with false as its last argument.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RevokeAccess(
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
     * Shares changePersonAccess with GrantAccess; only the final flag differs.
     */
    override fun invoke() =
        changePersonAccess(scope, writing, loadingPeople, people, writeError, model, card, person, false)
}
