/*
 * Shows MyWaveCard as a list item. Keying remember on model keeps the same WaveFunction across
 * recompositions until the model instance changes.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class WaveCardContent(private val player: PlayerUi, private val ui: MusicUi, private val model: MusicViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MyWaveCard(player, ui.waveLoading, remember(model) { WaveFunction(model) })
    }
}
