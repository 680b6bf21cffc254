/*
 * Refreshes downloads after a 100 ms pause, only when enabled and an account is present.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.delay

private suspend fun refreshDownloadsWhenReady(
    model: MusicViewModel,
    triple: Triple<Boolean, Account?, StoreInvalidation.Version?>,
) {
    val (enabled, account, _) = triple
    if (!enabled || account == null) return
    delay(100)
    model.refreshDownloads()
}
