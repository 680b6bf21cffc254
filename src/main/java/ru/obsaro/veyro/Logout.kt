/*
 * Posts a logout request for a hub session and ignores its result and any failure.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal suspend fun logout(session: HubSessionSnapshot) = runCatching {
    AuthHttp.request(session.base, "/api/auth/logout", JSONObject(), session.cookie)
}.let { }
