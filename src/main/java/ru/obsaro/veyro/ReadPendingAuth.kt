/*
 * Reads the saved pending login, giving null when it is absent or fails to parse.
 */
package ru.obsaro.veyro

internal fun NativeAuthCoordinator.readPendingAuth(): PendingAuth? =
    secrets.read("pending")?.let { runCatching { PendingAuth.parse(it) }.getOrNull() }
