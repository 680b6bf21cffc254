/*
 * Opens a native sign-in transaction by posting the client type, return URI, state and an S256
 * code challenge derived from the verifier, and returns only the response body.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal suspend fun NativeAuthCoordinator.requestTransaction(
    origin: String,
    options: AuthOptions,
    clientState: String,
    verifier: String
) = transport.request(
    origin,
    "/api/auth/native/transactions",
    JSONObject()
        .put("client", "android")
        .put("return_uri", options.redirect)
        .put("state", clientState)
        .put("code_challenge", AuthProtocol.challenge(verifier))
        .put("code_challenge_method", "S256"),
    ""
).value
