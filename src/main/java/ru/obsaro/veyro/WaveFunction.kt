/*
 * Turns the view model's wave call into a plain function that takes no arguments.
 */
package ru.obsaro.veyro

class WaveFunction(private val model: MusicViewModel) : () -> Unit {
    override fun invoke() {
        model.wave()
    }
}
