/*
 * Describes a session with its context and display fields and converts it to and from JSON. The
 * json method writes every field, and parse validates or clamps each one.
 */
package ru.obsaro.veyro

import org.json.JSONObject

data class SmartInfo(
    val session: String,
    val context: String,
    val recommended: Boolean = false,
    val title: String = "",
    val after: String = "",
    val slot: Int = 0,
    val editable: Boolean = false,
) {
    fun json() = JSONObject().put("session", session).put("context", context)
        .put("recommended", recommended).put("title", title).put("after", after)
        .put("slot", slot).put("editable", editable)

    companion object {
        // Returns null unless session is 1 to 64 letters, digits, underscores or hyphens, and
        // context is "liked" or "hub-playlist:" followed by a number of up to 19 digits without a
        // leading zero.
        fun parse(o: JSONObject): SmartInfo? = o.optString("session").takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,64}")) }
            ?.let { session ->
                val context = o.optString("context")
                    .takeIf { it == "liked" || it.matches(Regex("hub-playlist:[1-9][0-9]{0,18}")) }
                    ?: return null
                // Missing fields default to false, empty or 0. Title is cut to 256 characters and
                // after to 80, and slot is clamped, so 9,000 becomes 5,000.
                SmartInfo(
                    session,
                    context,
                    o.optBoolean("recommended"),
                    o.optString("title").take(256),
                    o.optString("after").take(80),
                    o.optInt("slot").coerceIn(0, 5_000),
                    o.optBoolean("editable"),
                )
            }
    }
}
