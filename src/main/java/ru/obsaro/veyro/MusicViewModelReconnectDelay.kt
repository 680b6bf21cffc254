/*
 * Retries connecting the controller after a linear back-off.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.delay

internal suspend fun MusicViewModel.reconnectAfterDelay(serial: Long) {
        delay(500L * connectionAttempts)
        // Three attempts wait 1500 ms; a changed serial skips the stale retry.
        if (serial == connectionSerial) connectController()
    }
