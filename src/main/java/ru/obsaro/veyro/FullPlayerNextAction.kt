/*
 * Callable that forwards every invocation to viewModel.next() and keeps no state of its own.
 */
package ru.obsaro.veyro

internal class FullPlayerNextAction(private val viewModel: MusicViewModel) :
    () -> Unit {
        override fun invoke() {
            viewModel.next()
        }
    }
