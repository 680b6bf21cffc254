/*
 * Requires a hub session for the request's base and owner.
 */
package ru.obsaro.veyro

import android.app.Application

/**
 * A blank owner is passed as null rather than empty.
 */
suspend fun leaseSession(model: MusicViewModel, request: HubConnection.Request): HubSessionSnapshot =
    HubSessionManager.get(model.getApplication<Application>()).require(
        request.base,
        request.owner.ifBlank { null }
    )
