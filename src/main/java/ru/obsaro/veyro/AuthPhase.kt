/*
 * Lists the sign-in stages, from IDLE through the browser exchange to COMPLETE or FAILED.
 */
package ru.obsaro.veyro

enum class AuthPhase {
    IDLE, DISCOVERING, READY, STARTING, WAITING_FOR_BROWSER, EXCHANGING, VERIFYING, COMPLETE, FAILED
}
