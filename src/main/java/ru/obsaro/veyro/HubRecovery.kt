/*
 * Tracks whether a hub can be used and when to probe it next. online needs a physical link,
 * reachability and no pending login. Each request takes a Ticket from ticket(). success, auth,
 * failure and sourceFailure act only when the ticket's generation matches the current session and
 * its sequence is not below the last applied one, so late responses are dropped. session starts a
 * new generation, network changes advance the sequence, and delay reports the wait until the next
 * probe, or null when none is wanted.
 */
package ru.obsaro.veyro

internal class HubRecovery {
    data class Ticket(val generation: Long, val sequence: Long)

    var active = false
        private set
    var physical = true
        private set
    var reachable = true
        private set
    var loginRequired = false
        private set
    val online get() = physical && reachable && !loginRequired

    private var key = ""
    private var generation = 0L
    private var sequence = 0L
    private var applied = 0L
    private var due = 0L
    private var attempt = 0
    private var requiresConfirmation = false
    private var connectionKey = ""

    fun session(value: String) {
        if (value == key) return
        key = value
        generation++
        applied = 0
        reachable = true
        loginRequired = false
        attempt = 0
        due = 0
        requiresConfirmation = false
    }

    fun ticket() = Ticket(generation, ++sequence)
    fun current(ticket: Ticket) = ticket.generation == generation
    private fun shouldApply(ticket: Ticket) = current(ticket) && ticket.sequence >= applied

    fun network(connected: Boolean, id: String, now: Long) {
        // A repeated report with the same state and id changes nothing. Otherwise applied is moved
        // to the new sequence, which makes every ticket issued earlier stale.
        if (physical == connected && connectionKey == id) return
        // Only connecting, or changing id while connected, marks the hub unreachable and schedules
        // a probe 250 ms later. A disconnect only updates physical.
        val differentNetwork = connected && (!physical || connectionKey != id)
        physical = connected
        connectionKey = id
        sequence++
        applied = sequence
        if (differentNetwork) {
            reachable = false
            attempt = 0
            due = now + 250
        }
    }

    fun demand(value: Boolean) { active = value }

    fun resume(now: Long) {
        if (physical && !loginRequired && (!reachable || requiresConfirmation)) {
            attempt = 0
            due = now
        }
    }

    fun success(ticket: Ticket): Boolean {
        if (!shouldApply(ticket)) return false
        applied = ticket.sequence
        reachable = true
        loginRequired = false
        attempt = 0
        due = 0
        requiresConfirmation = false
        return true
    }

    fun auth(ticket: Ticket) {
        if (!shouldApply(ticket)) return
        applied = ticket.sequence
        reachable = true
        loginRequired = true
        attempt = 0
        due = 0
        requiresConfirmation = false
    }

    fun failure(ticket: Ticket, now: Long, retryAfter: Long = 0) {
        if (!shouldApply(ticket)) return
        applied = ticket.sequence
        reachable = false
        // Stepped backoff, overridden by a longer server-provided retry delay
        val delays = longArrayOf(1_000, 3_000, 10_000, 30_000, 60_000)
        // The index stops at lastIndex, so from the fifth failure on the base stays 60000. For
        // example, attempt 2 gives 10000 ms, and a retryAfter of 45000 raises the wait to 45000.
        // retryAfter is capped at 120000.
        val base = delays[minOf(attempt, delays.lastIndex)]
        due = now + maxOf(base, retryAfter.coerceIn(0, 120_000))
        attempt = minOf(attempt + 1, 5)
    }

    fun sourceFailure(ticket: Ticket, now: Long, retryAfter: Long = 0) {
        if (!shouldApply(ticket)) return
        // The backoff is scheduled as in failure, but the earlier reachable is restored and
        // confirmation is required, so delay keeps returning a wait even while reachable.
        val preserve = reachable
        failure(ticket, now, retryAfter)
        reachable = preserve
        requiresConfirmation = true
    }

    fun delay(now: Long): Long? {
        // The remaining time is clamped at 0, so an overdue probe reports 0 rather than a negative
        // value.
        if (!active || !physical || loginRequired || reachable && !requiresConfirmation) return null
        return (due - now).coerceAtLeast(0)
    }
}
