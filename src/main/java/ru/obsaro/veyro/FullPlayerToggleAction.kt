/*
 * Callable that forwards every invocation to viewModel.toggle() and keeps no state of its own.
 */
package ru.obsaro.veyro

internal class FullPlayerToggleAction(private val viewModel: MusicViewModel) :
    () -> Unit {
        override fun invoke() {
            viewModel.toggle()
        }
    }
