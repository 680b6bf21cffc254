/*
 * Keeps retry state for one playback entry at a time. `waiting` records an interruption and spends
 * one of three attempts. `take` hands the saved position back when the stream is reopened.
 * `intent`, `selected`, `networkChanged` and `clear` adjust or reset that budget. The private
 * `entry` field is the shared key: a call with a different id restarts the count. `networkFailure`
 * is a stateless classifier that touches none of this state.
 */
package ru.obsaro.veyro

import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Playback retry/restore bookkeeping: which failure is worth retrying, how many
 * times per entry, and where to put the user back when the stream is reopened.
 */
class StreamResume {
  /** One recoverable interruption: what was being played and where to reopen it. */
  data class Pending(val entry: String, val owner: String, val position: Long, var resume: Boolean)

  /**
   * Counts the attempts granted for `entry`; `waiting` never raises it past 3.
   */
  private var attempts: Int = 0
  private var entry: String = ""
  /** Set by `waiting`, consumed by `take` at reopen time. */
  var pending: Pending? = null
    private set
  /** The retry budget for the current entry is spent. */
  var exhausted: Boolean = false
    private set

  /** The network changed: reset the retry budget. */
  fun networkChanged() {
    attempts = 0
    exhausted = false
  }

  /**
   * Register a recoverable interruption and decide whether to retry it. A new
   * entry starts with a fresh budget of three attempts.
   *
   * Returns `true` when a retry attempt is granted, `false` once the budget is
   * spent, in which case `exhausted` is set.
   */
  fun waiting(id: String, owner: String, position: Long, resume: Boolean): Boolean {
    if (entry != id) {
      entry = id
      attempts = 0
    }
    // The interruption is recorded before the budget check, so a refused retry still replaces
    // `pending`, and `take` keeps it while `exhausted` holds. A negative position is stored as 0.
    pending = Pending(id, owner, position.coerceAtLeast(0L), resume)
    // For the same id, calls one to three return true and leave `attempts` at 1, 2, then 3; the
    // fourth returns false and sets `exhausted`.
    if (attempts >= 3) {
      exhausted = true
      return false
    }
    attempts += 1
    return true
  }

  /**
   * The user's own play/pause while an interruption is pending: it decides
   * whether the reopened stream resumes, and "play" also resets the retry budget.
   */
  fun intent(play: Boolean) {
    // With nothing pending only the reset applies, so "play" still restores the budget.
    pending?.resume = play
    if (play) networkChanged()
  }

  /**
   * The user opened a different entry: drop the pending interruption and reset
   * the budget. Re-selecting the same entry keeps its state.
   */
  fun selected(id: String) {
    if (id != entry) {
      pending = null
      entry = id
      attempts = 0
      exhausted = false
    }
  }

  /**
   * Consume the pending interruption; it is only returned when it belongs to
   * this (entry, owner) pair. While the budget is exhausted nothing is returned
   * and the pending interruption is kept.
   */
  fun take(id: String, owner: String): Pending? {
    val pending = pending ?: return null
    if (exhausted) return null
    // Cleared before the ownership check, so a pending entry for another id or owner is discarded,
    // not kept for later.
    this.pending = null
    return pending.takeIf { it.entry == id && it.owner == owner }
  }

  /** Forget everything. */
  fun clear() {
    pending = null
    entry = ""
    attempts = 0
    exhausted = false
  }

  companion object {
    /**
     * Is this failure worth retrying? Looks through the whole cause chain: a
     * login prompt, an HTTP 5xx, 408 or 429, a failure already flagged by
     * `networkCode`, or a transport-level error.
     */
    fun networkFailure(error: Throwable, networkCode: Boolean): Boolean {
      // Follows `cause` links until one is null; index 0 is `error` itself.
      val chain = generateSequence(error) { it.cause }.toList()
      // A login prompt anywhere in the chain wins over every other rule below.
      if (chain.any { it is Api.LoginRequired }) return true
      val http = chain.filterIsInstance<Api.HttpFailure>().firstOrNull()
      // The first HttpFailure decides alone: a 404 returns false even if `networkCode` is set or a
      // socket error sits deeper in the chain.
      if (http != null) return http.status >= 500 || http.status in setOf(408, 429)
      if (networkCode) return true
      return chain.any { failure ->
        failure is Api.SessionChanged ||
          failure is SocketException || failure is SocketTimeoutException ||
          failure is UnknownHostException || failure is EOFException
      }
    }
  }
}
