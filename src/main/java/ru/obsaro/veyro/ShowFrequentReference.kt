/*
 * Turns the view model's showFrequent call into a plain no-argument callback.
 */
package ru.obsaro.veyro

internal class ShowFrequentReference(private val receiver: MusicViewModel) : () -> Unit {
    override fun invoke() = receiver.showFrequent()
}
