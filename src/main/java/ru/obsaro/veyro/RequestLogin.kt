/*
 * Sends the username and password as JSON to the login endpoint and returns the transport's
 * response unchanged.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal fun NativeAuthCoordinator.requestLogin(
    base: String,
    username: String,
    password: String
): AuthResponse =
    transport.request(
        base,
        "/api/auth/login",
        JSONObject()
            .put("username", username)
            .put("password", password),
        ""
    )
