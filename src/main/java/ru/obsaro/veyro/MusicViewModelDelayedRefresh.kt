/*
 * After a 75 ms pause, reloads capabilities and the current page, only when signed in and
 * foregrounded.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.delay

internal suspend fun MusicViewModel.delayedRefresh() {
    delay(75)
    val account = ui.value.account
    if (account != null && HubConnection.isForeground()) {
        loadSmartCapabilities(account)
        loadCurrent()
    }
}
