/*
 * Callable that hands its fixed card to the onDelete callback each time it is invoked.
 */
package ru.obsaro.veyro

internal class DeleteCardAction(private val onDelete: (MusicCard) -> Unit, private val card: MusicCard) : () -> Unit {
    override fun invoke() {
        onDelete(card)
    }
}
