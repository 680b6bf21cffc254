/*
 * Gets a hub ticket for the account, publishes it through the shared reference, then posts a wave
 * start and returns the parsed reply.
 */
package ru.obsaro.veyro

import android.app.Application

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONObject

suspend fun waveStartData(
    model: MusicViewModel,
    account: Account,
    request: Ref.ObjectRef<HubConnection.Request?>,
    seed: JSONObject?
): JSONObject {
    request.element = HubConnection.ticket(
        model.getApplication<Application>(),
        HubSessionManager.get(model.getApplication<Application>()).require(account.base, account.owner)
    )
    // Stops with a cancellation when the ticket is no longer current, before any request is sent.
    if (!HubConnection.current(request.element!!)) throw CancellationException("Account changed")
    // The seed field is added only when a seed is given.
    val body = JSONObject().put("origin", "home_card").put("client", "app/${BuildConfig.VERSION_NAME}")
        .apply { seed?.let { put("seed", it) } }.toString()
    val start = Api.request(
        account.base,
        "/api/wave/start",
        "POST",
        body,
        mapOf("Cookie" to request.element!!.cookie)
    )
    return JSONObject(start)
}
