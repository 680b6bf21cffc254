/*
 * Posts the transaction, authorization code and verifier to the native exchange endpoint and
 * returns the JSON reply.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal fun NativeAuthCoordinator.exchangeCode(
    auth: PendingAuth,
    code: String
): JSONObject =
    transport.request(
        auth.base,
        "/api/auth/native/exchange",
        JSONObject()
            .put("transaction", auth.transaction)
            .put("code", code)
            .put("code_verifier", auth.verifier)
            .put("server_url", auth.base),
        ""
    ).value
