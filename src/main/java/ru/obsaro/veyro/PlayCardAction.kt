/*
 * Callable that opens its fixed card in the view model each time it is invoked.
 */
package ru.obsaro.veyro

internal class PlayCardAction(private val model: MusicViewModel, private val card: MusicCard) : () -> Unit {
    override fun invoke() {
        model.open(card)
    }
}
