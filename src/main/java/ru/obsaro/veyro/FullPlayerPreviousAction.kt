/*
 * Callable that forwards every invocation to viewModel.previous() and keeps no state of its own.
 */
package ru.obsaro.veyro

internal class FullPlayerPreviousAction(private val viewModel: MusicViewModel) :
    () -> Unit {
        override fun invoke() {
            viewModel.previous()
        }
    }
