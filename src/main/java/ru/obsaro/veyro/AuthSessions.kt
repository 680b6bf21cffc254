/*
 * Abstracts session storage: reading a generation number and installing a token for an account,
 * reported as a Boolean.
 */
package ru.obsaro.veyro

internal interface AuthSessions {
    fun generation(): Long
    fun install(base: String, token: String, seconds: Long, account: Account, expected: Long, attempt: Long? = null): Boolean
}
