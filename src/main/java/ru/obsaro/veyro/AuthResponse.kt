/*
 * Pairs a parsed JSON response body with the cookie strings that came with it.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal class AuthResponse(val value: JSONObject, val cookies: List<String> = emptyList())
