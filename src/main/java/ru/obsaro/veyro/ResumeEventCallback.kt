/*
 * Receives the OkHttp response for a resume stream, checks its status and content type, then reads
 * Server-Sent Event lines until the stream ends or the continuation is cancelled. Connecting, and
 * each resume event from another session, launches sync.refresh() on sync.scope if the owner and
 * ticket still match. The outcome, including thrown errors, resumes the continuation at most once.
 */
package ru.obsaro.veyro

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

/** Parses the Server-Sent Event stream. */
internal class ResumeEventCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val sync: ResumeSync,
    private val lease: HubSessionSnapshot,
    private val expected: String,
    private val ticket: HubConnection.Request,
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        if (continuation.isActive) continuation.resumeWithException(error)
    }

    override fun onResponse(call: Call, response: Response) {
        val result = try {
            response.use { reply ->
                if (reply.code == 401) {
                    HubSessionManager.get(sync.app).reject(lease)
                    throw Api.LoginRequired()
                }
                if (!reply.isSuccessful) {
                    throw IOException("Invalid Resume event stream")
                }
                if (!reply.header("Content-Type").orEmpty().startsWith("text/event-stream")) {
                    throw IOException("Invalid Resume event stream")
                }
                val source = reply.body?.source() ?: throw IOException("Missing Resume event stream")
                sync.scope.launch {
                    if (sync.owner() == expected && HubConnection.current(ticket)) sync.refresh()
                }
                var eventName = ""
                var data = ""
                while (!source.exhausted() && continuation.isActive) {
                    // Okio's strict read throws if a line runs past 64 * 1024 = 65,536 bytes
                    // without a newline.
                    val line = source.readUtf8LineStrict(64 * 1024)
                    if (line.isEmpty()) {
                        if (eventName == "resume") {
                            val event = runCatching { JSONObject(data) }.getOrNull()
                            // Unparseable data gives null, which also differs from a non-null
                            // sessionId and so triggers a refresh; events carrying this session's
                            // own id are ignored.
                            if (event?.optString("session_id") != sync.sessionId) {
                                sync.scope.launch {
                                    if (sync.owner() == expected && HubConnection.current(ticket)) sync.refresh()
                                }
                            }
                        }
                        eventName = ""
                        data = ""
                    } else if (line.startsWith("event:")) {
                        eventName = line.substring("event:".length).trim()
                    } else if (line.startsWith("data:")) {
                        // The limit counts the raw line, prefix included, and data lines are
                        // concatenated without separators.
                        if (data.length + line.length > 64 * 1024) throw IOException("Resume event too large")
                        data += line.substring("data:".length).trim()
                    }
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
        // onFailure or cancellation may already have completed the continuation, and resuming it
        // twice would throw.
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
