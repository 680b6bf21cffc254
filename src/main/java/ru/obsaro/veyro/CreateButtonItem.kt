/*
 * Offers a full-width New playlist button that only raises the shared create flag, leaving any
 * response to whoever observes that state.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CreateButtonItem(
    private val ui: MusicUi,
    private val create: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The button is enabled only when both flags are false; offline=false with
        // playlistBusy=true still disables it.
        val canCreate = !ui.offline && !ui.playlistBusy
        OutlinedButton(
            { 
                // This only sets the flag, and nothing here resets it to false.
                create.value = true
             },
            Modifier.fillMaxWidth().heightIn(56.dp),
            canCreate,
        ) {
            Text("New playlist")
        }
    }
}
