/*
 * Fetches the next wave tracks by POSTing empty played and queued lists plus the player session
 * id, with the hub session's headers, and parsing the reply as JSON.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MusicRepository.waveNext(
    account: Account,
    waveSession: String,
    playerSessionId: String,
): JSONObject = withContext(Dispatchers.IO) {
    // Ids must be 16 to 128 letters, digits, underscores or hyphens, so a 15-character id throws
    // before any request.
    if (!PLAYER_SESSION_ID_PATTERN.matches(playerSessionId)) {
        throw IllegalArgumentException("Missing playback session")
    }
    val snapshot = HubSessionManager.get(app).require(account.base, account.owner)
    val body = JSONObject()
        .put("played", JSONArray())
        .put("queued", JSONArray())
        .put(PLAYER_SESSION_ID_FIELD, playerSessionId)
    JSONObject(
        request(
            account.base,
            "/api/wave/${Api.encode(waveSession)}/next",
            "POST",
            body.toString(),
            snapshot.headers(),
        ),
    )
}

private const val PLAYER_SESSION_ID_FIELD = "player_session_id"
private val PLAYER_SESSION_ID_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")
