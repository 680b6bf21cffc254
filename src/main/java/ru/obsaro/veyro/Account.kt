/*
 * Immutable record holding an account's base, owner, numeric id and name.
 */
package ru.obsaro.veyro

data class Account(
    val base: String,
    val owner: String,
    val id: Long,
    val name: String,
)
