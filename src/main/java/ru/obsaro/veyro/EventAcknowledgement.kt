package ru.obsaro.veyro

import org.json.JSONArray
import org.json.JSONObject

/**
 * Works out which events of a sent batch the hub has settled: its reply lists the event_id of each
 * event it stored under "accepted" and of each it refused for good under "rejected". Both leave the
 * outbox; an event named in neither list stays there and is sent again.
 */
object EventAcknowledgement {
    fun confirmed(events: JSONArray, response: JSONObject): JSONArray {
        val settled = HashSet<String>()
        for (name in listOf("accepted", "rejected")) {
            val ids = response.optJSONArray(name) ?: continue
            for (index in 0 until ids.length()) {
                val item = ids.get(index)
                settled += if (item is JSONObject) item.optString("event_id") else item.toString()
            }
        }
        val confirmed = JSONArray()
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            if (event.optString("event_id") in settled) confirmed.put(event)
        }
        return confirmed
    }
}
