/*
 * Callable that forwards every invocation to viewModel.repeat() and keeps no state of its own.
 */
package ru.obsaro.veyro

internal class FullPlayerRepeatAction(private val viewModel: MusicViewModel) :
    () -> Unit {
        override fun invoke() {
            viewModel.repeat()
        }
    }
