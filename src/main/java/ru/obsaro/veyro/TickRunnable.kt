/*
 * Ten-second tick that accrues, publishes the selection, records the position and saves; while
 * playing, it sends progress every second tick and reschedules itself.
 */
package ru.obsaro.veyro

class TickRunnable(private val service: PlaybackService) : Runnable {
    override fun run() {
        service.accrue()
        service.publishSelection()
        service.lastPosition = service.queue.logicalPosition
        service.save(false)
        service.ticks++
        if (service.ticks % 2 == 0) if (service.player.isPlaying) service.event("progress")
        if (service.player.isPlaying) service.handler.postDelayed(this, 10_000L)
    }
}
