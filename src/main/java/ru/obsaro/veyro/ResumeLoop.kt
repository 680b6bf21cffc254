/*
 * Keeps one owner's resume stream going: each pass fetches a session snapshot on the IO
 * dispatcher, gets a connection ticket and hands both to sync.events, then waits and repeats until
 * the scope is cancelled or sync.owner() changes.
 */
package ru.obsaro.veyro

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ResumeLoop(
    private val sync: ResumeSync,
    private val scope: CoroutineScope,
) {
    suspend fun run(triple: Triple<Boolean, String, Long>) {
        val (active, owner) = triple
        if (!active || owner.isBlank() || owner != sync.owner()) return
        var attempts = 0
        // Wait before reconnecting, growing with each attempt and capped at the last entry.
        val delays = listOf(1_000L, 3_000L, 10_000L, 30_000L, 60_000L)
        while (scope.isActive && owner == sync.owner()) {
            try {
                val snapshot = withContext(Dispatchers.IO) {
                    HubSessionManager.get(sync.app).require(BuildConfig.SERVER_URL, owner)
                }
                val ticket = HubConnection.ticket(sync.app, snapshot)
                sync.events(snapshot, ticket, owner)
                // A stream that ran and ended starts the waits over.
                attempts = 0
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
            }
            // The count grows with each failed pass, so the fifth and later waits in a row are 60
            // seconds.
            delay(delays[attempts.coerceAtMost(delays.lastIndex)])
            attempts += 1
        }
    }
}
