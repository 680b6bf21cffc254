/*
 * Abstracts one authentication request: base, path, optional JSON body and cookie go in, and an
 * AuthResponse comes out.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal interface AuthTransport {
    fun request(base: String, path: String, body: JSONObject?, cookie: String): AuthResponse
}
