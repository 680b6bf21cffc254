/*
 * Switches playback to a new owner and reloads that owner's saved data. When the owner actually
 * changes, it first clears the timers, diagnostics, queue and background requests. It then loads
 * the owner's availability index off the main thread. On a real change to a non-blank owner, it
 * also restores the sleep deadline and the saved queue. After every suspension it checks the owner
 * again, and the timer or queue context revision, so a newer switch or queue change wins over
 * stale loads.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OwnerSwitch(
    private val service: PlaybackService,
) {
    suspend operator fun invoke(next: Pair<String, Long>) {
        val owner = next.first
        val changed = service.owner != owner
        if (changed) {
            // Bumping the revision lets the deadline load below notice a timer change made
            // meanwhile and skip restoring it.
            service.timerRevision++
            service.sleep.set(0)
            service.scheduleSleep()
            Diagnostics.clear()
            service.owner = ""
            service.track = null
            service.started = false
            service.listened = 0L
            service.streamResume.clear()
            service.wave.cancel()
            service.smart.cancel()
            HubConnection.playbackDemand(false)
            service.queue.reset()
            service.owner = owner
            service.engaged = false
            service.continuation.reset()
        }
        val context = service.queue.contextRevision
        val availability = withContext(Dispatchers.IO) { service.localIndexLoader(owner) }
        if (service.owner != owner) return
        service.availability = availability
        service.queue.availability(HubConnection.online.value) { item ->
            MusicTrack.from(item)?.let(availability::has) == true
        }
        // Deadline and snapshot are restored only when the owner really changed and is non-blank.
        if (!changed || owner.isBlank()) return
        val timer = service.timerRevision
        val deadline = withContext(Dispatchers.IO) { service.loadSleepUntil(owner) }
        if (service.owner == owner && service.timerRevision == timer) {
            service.sleep.restore(deadline)
            service.scheduleSleep()
            service.publishSelection()
        }
        val snapshot = withContext(Dispatchers.IO) {
            runCatching {
                Store(service).use { store -> QueueSnapshot.parse(store.load(owner, "playback")) }
            }.getOrNull()
        }
        if (service.owner != owner || service.queue.contextRevision != context) return
        // The snapshot is applied only to an empty queue, and restoring is cleared even if apply
        // throws.
        if (service.queue.source.isEmpty()) {
            snapshot?.let {
                service.restoring = true
                try {
                    it.apply(service.queue, service.owner, service.currentBase())
                } finally {
                    service.restoring = false
                }
            }
        }
    }
}
