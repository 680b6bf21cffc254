/*
 * Tracks a sleep deadline in injected clock milliseconds, where zero means off. Both set and
 * expire report each change through persist, and expire calls pause once the deadline has passed.
 */
package ru.obsaro.veyro

class SleepTimer(
    private val now: () -> Long,
    private val pause: () -> Unit,
    private val persist: (Long) -> Unit,
) {
    var deadline = 0L
        private set

    fun restore(value: Long) {
        deadline = value.coerceAtLeast(0)
        expire()
    }

    fun set(minutes: Int) {
        require(minutes in listOf(0, 15, 30, 60))
        // At now 1,000, thirty minutes gives a deadline of 1,801,000.
        deadline = if (minutes == 0) 0 else now() + minutes * 60_000L
        persist(deadline)
    }

    fun expire() = (deadline != 0L && now() >= deadline).also {
        if (it) {
            deadline = 0
            pause()
            persist(0)
        }
    }

    fun remaining() = (deadline - now()).coerceAtLeast(0L)
}
