/*
 * Holds the state of an in-progress sign-in round trip and converts it to and from JSON so it can
 * be stored between steps. json and parse use the same keys, so parse(json().toString()) restores
 * every field. toString is redacted so logging an instance reveals none of the values.
 */
package ru.obsaro.veyro

import org.json.JSONObject

class PendingAuth(
    val base: String,
    val redirect: String,
    val transaction: String,
    val verifier: String,
    val state: String,
    val deadline: Long,
    val generation: Long,
    val attempt: Long = 0L,
) {
    fun json(): JSONObject = JSONObject()
        .put("base", base)
        .put("redirect", redirect)
        .put("transaction", transaction)
        .put("verifier", verifier)
        .put("state", state)
        .put("deadline", deadline)
        .put("generation", generation)
        .put("attempt", attempt)

    override fun toString(): String = "PendingAuth(redacted)"

    companion object {
        /**
         * Missing required keys make getString and getLong throw; attempt uses optLong, so JSON
         * without it parses with 0.
         */
        fun parse(value: String): PendingAuth {
            val json = JSONObject(value)
            return PendingAuth(
                json.getString("base"),
                json.getString("redirect"),
                json.getString("transaction"),
                json.getString("verifier"),
                json.getString("state"),
                json.getLong("deadline"),
                json.getLong("generation"),
                json.optLong("attempt"),
            )
        }
    }
}
