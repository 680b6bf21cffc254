/*
 * Fetches the server's auth options from the options endpoint and parses them.
 */
package ru.obsaro.veyro

internal fun NativeAuthCoordinator.fetchAuthOptions(origin: String): AuthOptions =
    AuthOptions.parse(origin, transport.request(origin, "/api/auth/options", null, "").value)
