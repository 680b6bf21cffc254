/*
 * Suspends for delayMs, then flushes; cancelling during the wait skips the flush.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.delay

internal suspend fun ResumeSync.scheduleFlush(delayMs: Long) {
    delay(delayMs)
    flush()
}
