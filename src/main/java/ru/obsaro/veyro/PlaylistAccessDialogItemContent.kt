/*
 * Renders one row of the playlist access dialog, with the person's label followed by a text button
 * that runs a write action for that person on the card. The row and that action share the writing,
 * reloading, people and error state. The button is disabled while either a write or a people
 * reload is in progress.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class PlaylistAccessDialogItemContent(
    private val items: List<AccessPerson>,
    private val peopleState: MutableState<List<AccessPerson>>,
    private val coroutineScope: CoroutineScope,
    private val model: MusicViewModel,
    private val card: MusicCard,
    private val writingState: MutableState<Boolean>,
    private val loadingPeopleState: MutableState<Boolean>,
    private val writeErrorState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        Row {
            // Weight 1f gives the label all the width the button leaves over, so the button stays
            // at the row's end.
            PersonLabel(person, Modifier.weight(1f))
            // Both flags are read during composition, so the row recomposes and re-enables the
            // button once a write or reload finishes.
            val writingBusy = writingState.value
            val reloadingAccess = loadingPeopleState.value
            // The click handler is kept across recompositions for the same person and target playlist.
            val onClick = remember(peopleState, coroutineScope, model, card, person) {
                RevokeAccess(
                    person,
                    coroutineScope,
                    writingState,
                    loadingPeopleState,
                    peopleState,
                    writeErrorState,
                    model,
                    card
                )
            }
            TextButton(
                onClick = onClick,
                enabled = !writingBusy && !reloadingAccess,
                content = PlaylistAccessDialogComposables.closeLabel
            )
        }
    }
}
