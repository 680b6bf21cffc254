/*
 * Exception that carries the decoded error text from a rejected authentication callback.
 */
package ru.obsaro.veyro

internal class AuthRejected(val reason: String) : IllegalStateException("Authentication was rejected")
