/*
 * Wraps the view model's refresh as a plain no-argument function.
 */
package ru.obsaro.veyro

private class MusicViewModelRefreshAction(
    private val receiver: MusicViewModel,
) : () -> Unit {

    override fun invoke() = receiver.refresh()
}
