/*
 * Feeds the hub session manager's state stream into a SessionStateCollector.
 */
package ru.obsaro.veyro

import android.app.Application

private suspend fun watchSessionState(app: Application, model: MusicViewModel) {
    HubSessionManager.get(app).state.collect(SessionStateCollector(model))
}
