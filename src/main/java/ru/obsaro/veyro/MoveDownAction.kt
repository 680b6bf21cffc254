package ru.obsaro.veyro

/**
 * Accessibility action that moves its item from index to index + 1 and always reports success.
 */
internal class MoveDownAction(private val model: MusicViewModel, private val index: Int) :
    () -> Boolean {
        override fun invoke(): Boolean {
            model.move(index, index + 1)
            return true
        }
    }
