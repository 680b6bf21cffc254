/*
 * Callable that removes the queue entry at its fixed index through model.remove() each time it is
 * invoked.
 */
package ru.obsaro.veyro

private class RemoveAction(private val model: MusicViewModel, private val index: Int) :
    () -> Unit {
        override fun invoke() {
            model.remove(index)
        }
    }
