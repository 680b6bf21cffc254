/*
 * Reacts to connectivity and id events, keeping its state in shared refs between calls. It decides
 * whether a refresh is due and records the new ids. It then recomputes queue availability from
 * local files. When online, it resumes streaming and requests wave and smart updates.
 */
package ru.obsaro.veyro

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NetworkChangeHandler(
    private val network: Ref.LongRef,
    private val credential: Ref.LongRef,
    private val wasOnline: Ref.BooleanRef,
    private val service: PlaybackService,
) {
    suspend operator fun invoke(event: Pair<Triple<Boolean, Long, Long>, Long>) {
        val (online, _, networkId) = event.first
        val credentialId = event.second
        // Refresh when the network or credentials changed or the connection came back.
        val refresh = !(
            network.element == networkId &&
                credential.element == credentialId &&
                (wasOnline.element || !online)
            )
        // wasOnline is written after refresh is computed, so going from offline to online with
        // unchanged ids yields refresh true once.
        wasOnline.element = online
        if (network.element != networkId || credential.element != credentialId) {
            network.element = networkId
            credential.element = credentialId
            service.streamResume.networkChanged()
        }
        val owner = service.owner
        val local = withContext(Dispatchers.IO) { LocalFiles.read(service, owner) }
        // If the owner changed during the file read, the local results are stale and the handler
        // stops.
        if (owner != service.owner) return@invoke
        if (!online) {
            // When offline, the current item is held only if its ref is recorded as not locally
            // resolved.
            service.player.currentMediaItem?.let(MusicTrack::from)?.let { current ->
                if (service.resolvedLocal[current.ref] == false) service.queue.holdCurrent()
            }
        }
        service.queue.availability(online) { item ->
            MusicTrack.from(item)?.let(local::has) == true
        }
        // Held items are released only once no stream resume is pending.
        if (online && service.streamResume.pending == null) service.queue.releaseHeld()
        if (online) {
            if (refresh) service.continuation.refresh()
            if (refresh && service.player.currentMediaItem?.mediaMetadata?.artworkData == null) {
                service.updateArtwork(service.player.currentMediaItem)
            }
            service.resumeStream()
            service.wave.request(refresh)
            service.smart.request(refresh)
        }
    }
}
