/*
 * Handles a track that failed to play. It acts only if the failure still belongs to the current
 * owner, re-reads local file availability on the IO dispatcher, and then either retries the item,
 * hands off to the wave, or skips to a playable queue item.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.reviewUnavailable(failedOwner: String, failed: MusicTrack, failedEntry: String) {
    if (owner != failedOwner || prefs.getString("owner", "") != failedOwner) return
    if (resolvedLocal[failed.ref] == true) withContext(Dispatchers.IO) { Store(this@reviewUnavailable).use { it.unavailable(failedOwner, failed.ref) } }
    val fresh = withContext(Dispatchers.IO) { LocalFiles.read(this@reviewUnavailable, failedOwner) }
    // Checked again after the IO suspension, because the owner or the current item may have
    // changed meanwhile.
    if (owner != failedOwner || AvailablePlayer.entry(player.currentMediaItem) != failedEntry) return
    availability = fresh
    if (resolvedLocal[failed.ref] != true && fresh.has(failed)) { player.prepare(); return }
    if (context.startsWith("wave:")) { wave.unavailable(); return }
    unavailableFailures += 1
    // Too many unavailable items: stop skipping, hold the current one and block the wave.
    if (unavailableFailures >= 3) {
        queue.holdCurrent()
        wave.block()
        return
    }
    // The predicate accepts the next item only if it parses as a track that the fresh availability
    // contains.
    if (queue.rejectCurrent(HubConnection.online.value) { val next = MusicTrack.from(it); next != null && fresh.has(next) }) player.prepare()
}
