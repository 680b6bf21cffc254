/*
 * Enumerates the four states a hub session can be in, from unauthenticated through verified to
 * needing reauthentication.
 */
package ru.obsaro.veyro

enum class HubSessionStatus { UNAUTHENTICATED, CACHED_ACCOUNT, VERIFIED, REAUTHENTICATION_REQUIRED }
