package ru.obsaro.veyro

/**
 * Callable bound to one queue position that passes that index to model.queueAt when invoked.
 */
private class QueueAtAction(
    private val model: MusicViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        model.queueAt(index)
    }
}
