/*
 * A separate callable with the same behavior: opens its fixed card in the view model.
 */
package ru.obsaro.veyro

internal class PlayCardAltAction(private val model: MusicViewModel, private val card: MusicCard) : () -> Unit {
    override fun invoke() {
        model.open(card)
    }
}
