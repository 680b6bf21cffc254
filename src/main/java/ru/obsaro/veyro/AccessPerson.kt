/*
 * Builds an immutable person record from a JSON object; a missing username becomes an empty
 * string.
 */
package ru.obsaro.veyro

import org.json.JSONObject

data class AccessPerson(val id: Long, val name: String, val username: String) {
    companion object {
        fun parse(data: JSONObject): AccessPerson = AccessPerson(
            data.getLong("id"), data.getString("name"), data.optString("username"),
        )
    }
}
