/*
 * Calls playerState about once per second until the scope is cancelled; does nothing when
 * disabled.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun pollPlayerState(
    scope: CoroutineScope,
    model: MusicViewModel,
    enabled: Boolean,
) {
    if (!enabled) return
    while (scope.isActive) {
        model.playerState()
        delay(1_000)
    }
}
