/*
 * Loads an account's stored sleep deadline, or zero when it is missing or not numeric.
 */
package ru.obsaro.veyro

private suspend fun PlaybackService.sleepDeadlineLoader(account: String): Long =
    Store(this).use { it.load(account, "sleep_until").toLongOrNull() ?: 0L }
