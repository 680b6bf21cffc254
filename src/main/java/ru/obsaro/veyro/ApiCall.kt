/*
 * Runs a hub API call under a connection ticket and checks the session generation both before and
 * after the request. Smart-shuffle next calls carry stored played events, which are acknowledged
 * only when the response marks them recorded. Starring also refreshes the saved favorites, and
 * paths that change content notify the connection.
 */
package ru.obsaro.veyro

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PlaybackService.apiCall(
    base: String,
    account: String,
    generation: Long,
    path: String,
    body: JSONObject?
): JSONObject {
    val snapshot = HubSessionManager.get(this).require(base, account).takeIf { it.generation == generation }
        ?: throw Api.SessionChanged()
    val ticket = HubConnection.ticket(this, snapshot)
    HubConnection.started()
    try {
        // Yields a session id only for paths like /api/smart-shuffle/abc/next, which gives abc;
        // every other path gives null.
        val sid = path.removePrefix("/api/smart-shuffle/").takeIf { path.startsWith("/api/smart-shuffle/") && path.endsWith("/next") }?.removeSuffix("/next")
        val events = if (sid == null) JSONArray() else Store(this).use { it.smartEvents(account, sid) }
        if (sid != null && body != null) {
            body.put("played", events)
            body.put("player_session_id", continuation.sessionId)
        }
        val response = JSONObject(Api.request(base, path, if (body == null) "GET" else "POST", body?.toString(), snapshot.headers()))
        // The owner or generation may have changed during the request, so the response is dropped
        // instead of stored.
        if (owner != account || HubSessionManager.get(this).generation() != generation) throw Api.SessionChanged()
        if (sid != null && !response.isNull("recorded") && response.opt("recorded") != false) Store(this).use { it.ackSmartEvents(account, sid, events) }
        if (path == "/api/star") {
            val starred = JSONObject(Api.request(base, "/api/starred", "GET", null, snapshot.headers()))
            Store(this).use { it.save(account, "favorites", JSONArray(FavoriteIdentity.pending(FavoriteIdentity.server(starred), it.favoriteChanges(account)).toList()).toString()) }
        }
        if (path == "/api/star" || path.endsWith("/add") || path.endsWith("/hide")) HubConnection.contentChanged()
        HubConnection.success(ticket)
        return response
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        HubConnection.failed(ticket, error)
        throw error
    } finally {
        // This always balances started(), whether the call succeeds or fails.
        HubConnection.finished()
    }
}
