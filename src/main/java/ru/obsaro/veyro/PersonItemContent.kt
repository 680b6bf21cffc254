/*
 * Renders one row of a lazy person list, with the person's label and a button beside it. The
 * button's click handler is a GrantAccess built from the shared access-list state, so a click
 * starts the change for that row's person.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

class PersonItemContent(
    private val items: List<AccessPerson>,
    private val people: MutableState<List<AccessPerson>>,
    private val scope: CoroutineScope,
    private val model: MusicViewModel,
    private val card: MusicCard,
    private val writing: MutableState<Boolean>,
    private val loadingPeople: MutableState<Boolean>,
    private val writeError: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val person = items[index]
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f lets the label take whatever width the button leaves.
            PersonLabel(person, Modifier.weight(1f))
            // Reading writing and loadingPeople while composing disables the button whenever
            // either is true; it becomes enabled again on recomposition once both are false.
            TextButton(
                onClick = remember(people, scope, model, card, person) {
                    GrantAccess(
                        person,
                        scope,
                        writing,
                        loadingPeople,
                        people,
                        writeError,
                        model,
                        card,
                    )
                },
                enabled = !writing.value && !loadingPeople.value,
                content = {},
            )
        }
    }
}
