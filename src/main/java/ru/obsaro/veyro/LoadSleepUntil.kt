/*
 * Reads an owner's stored sleep deadline, giving 0 when it is missing or not numeric.
 */
package ru.obsaro.veyro

internal fun PlaybackService.loadSleepUntil(timerOwner: String) = Store(this).use { it.load(timerOwner, "sleep_until").toLongOrNull() ?: 0L }
