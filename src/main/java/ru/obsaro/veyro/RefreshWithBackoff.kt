/*
 * Waits 1, 3 or 10 seconds according to readFailures, then refreshes.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.delay

internal suspend fun ResumeSync.refreshWithBackoff() {
    delay(longArrayOf(1_000, 3_000, 10_000)[readFailures - 1])
    refresh()
}
