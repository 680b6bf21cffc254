/*
 * Holds the current account, if any, together with a generation number and session status.
 */
package ru.obsaro.veyro

data class HubSessionState(
    val account: Account?,
    val generation: Long,
    val status: HubSessionStatus
)
