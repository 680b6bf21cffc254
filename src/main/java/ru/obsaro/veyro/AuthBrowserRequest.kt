/*
 * Holds one browser sign-in step: its id, URL, redirect and confirmation flag.
 */
package ru.obsaro.veyro

class AuthBrowserRequest(
    val id: String,
    val url: String,
    val redirect: String,
    val externalConfirmed: Boolean = false,
)
