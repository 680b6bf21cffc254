/*
 * Fetches the next batch for a wave session by posting the stored played events, the queued ids,
 * the current item and the player session id, once the hub session is confirmed unchanged.
 */
package ru.obsaro.veyro

import java.util.concurrent.Callable
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PlaybackService.nextWaveRequest(
    origin: String,
    account: String,
    generation: Long,
    queued: List<String>,
    current: String,
    sid: String
): JSONObject {
    // A generation mismatch means the session was replaced since the caller read it, so
    // SessionChanged is thrown before any request goes out.
    val snapshot = HubSessionManager.get(this).require(origin, account).takeIf { it.generation == generation }
        ?: throw Api.SessionChanged()
    // The read runs on the disk executor, and get() blocks until it finishes.
    val played = disk.submit(Callable { Store(this).use { it.waveEvents(account, sid) } }).get()
    val body = JSONObject().put("played", played).put("queued", JSONArray(queued)).put("current", current)
        .put("player_session_id", continuation.sessionId)
    return JSONObject(
        Api.request(
            origin,
            "/api/wave/${Api.encode(sid)}/next",
            "POST",
            body.toString(),
            snapshot.headers()
        )
    )
}
