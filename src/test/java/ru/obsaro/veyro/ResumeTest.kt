/*
 * Tests that playing on this app claims the user's resume session on the hub and keeps the queue
 * and progress there. They also check that a claim from another device, made through the hub's
 * HTTP API by OtherDevice, reaches the app. It arrives through the event stream while the app is
 * listening, or through a refused write followed by a fresh read when it was not. playHere is the
 * common start: sign in, play a track, then wait until the hub's session id equals the one the
 * media controller carries. The expect override adds the player state and the hub requests to
 * every failure message.
 */
package ru.obsaro.veyro

import device.Screen
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Resume across devices: this app and another device of the same user share one queue on the hub. */
class ResumeTest : AppTest() {
    /**
     * Failure messages include the player state and the hub's request list.
     */
    override fun Screen.expect(ok: Boolean) = assertTrue(model().player.value.toString() + "\n" + hub.requests(), ok)

    /**
     * The player session id is carried in the controller's playlist metadata extras. It is
     * compared with the session the hub reports.
     */
    private fun Screen.playerSession() = model().controller!!.playlistMetadata.extras!!.getString("player_session_id")

    private fun Screen.titles() = model().player.value.queue.map { it.title }

    private fun resume() = JSONObject(hub.read("anna", "/api/resume"))

    /** Another device signed in as anna, with its own player session, speaking to the hub itself. */
    private class OtherDevice {
        val session = "other-device-session-1"
        // Signs in once when the object is built, keeping only the name=value part of the returned
        // cookie.
        private val cookie = URL("https://hub.example/api/auth/login").openConnection().let { it as HttpURLConnection }.run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"username":"anna","password":"anna-pass"}""".toByteArray()) }
            check(responseCode == 200)
            getHeaderField("Set-Cookie").substringBefore(';')
        }

        // Any response other than 200 fails the check with the method, path and code. Otherwise
        // the body is parsed as a JSON object.
        fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
            (URL("https://hub.example$path").openConnection() as HttpURLConnection).run {
                requestMethod = method
                setRequestProperty("Cookie", cookie)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
                check(responseCode == 200) { "$method $path: $responseCode" }
                JSONObject(inputStream.bufferedReader().readText())
            }

        /** Claims playback with the last two tracks of the hub's queue, reversed, at 4 s into the second. */
        fun select() {
            val state = call("GET", "/api/resume")
            val tracks = state.getJSONObject("queue").getJSONArray("tracks")
            // The tracks are copied through toString before the new entry ids are set, so the
            // objects read from state are left unchanged. The last track comes first.
            val chosen = JSONArray()
                .put(JSONObject(tracks.getJSONObject(tracks.length() - 1).toString()).put("entry_id", "other-a"))
                .put(JSONObject(tracks.getJSONObject(tracks.length() - 2).toString()).put("entry_id", "other-b"))
            // The generation and expected revision come from the read just made, so the hub can
            // accept the claim. Progress index 1 with position 4000 points at the second chosen
            // track.
            call("POST", "/api/resume/select", JSONObject()
                .put("session_id", session)
                .put("generation", state.getJSONObject("session").getLong("generation"))
                .put("sequence", 1)
                .put("expected_revision", state.getJSONObject("queue").getLong("revision"))
                .put("tracks", chosen)
                .put("context", "queue")
                .put("original_order", JSONArray().put("other-a").put("other-b"))
                .put("client_type", "android")
                .put("progress", JSONObject().put("index", 1).put("position_ms", 4_000).put("shuffle", false).put("repeat", 0).put("current_entry_id", "other-b")))
        }
    }

    private fun Screen.playHere() {
        signIn()
        tap("Glass Harbor")
        // Waits until the tapped track is playing here.
        expect(until { model().player.value.playing })
        expect(until { resume().getJSONObject("session").getString("session_id") == playerSession() })
    }

    @Test
    fun playingHereClaimsPlaybackAndKeepsQueueAndProgressOnTheHub() {
        val screen = launch()
        screen.playHere()
        // Takes the first select request in the log and checks which client it said it was.
        val select = (hub.requestLog() as List<*>).map { JSONObject(it.toString()) }.first { it.getString("path") == "/api/resume/select" }
        assertEquals("android", JSONObject(select.getString("body")).getString("client_type"))
        val queue = resume().getJSONObject("queue").getJSONArray("tracks")
        // The hub's queue holds the same refs, in the same order, as the local queue.
        assertEquals(screen.model().player.value.queue.map { it.ref }, List(queue.length()) { queue.getJSONObject(it).getString("ref") })
        // The tapped track sits at queue index 2.
        assertEquals(2, resume().getJSONObject("progress").getInt("index"))
        screen.model().next()
        // Moving to the next track shows up on the hub as index 3.
        screen.expect(screen.until { resume().getJSONObject("progress").getInt("index") == 3 })
        screen.model().toggle()
        screen.expect(screen.until { !screen.model().player.value.playing })
        val position = screen.model().controller!!.currentPosition
        // The paused position reaches the hub within 300 ms.
        screen.expect(screen.until { Math.abs(resume().getJSONObject("progress").getLong("position_ms") - position) < 300 })
    }

    @Test
    fun anotherDevicesChangeArrivesThroughTheEventStreamAndTheQueueFollowsIt() {
        val screen = launch()
        screen.playHere()
        screen.model().toggle()
        screen.expect(screen.until { !screen.model().player.value.playing })
        // The app must have opened the event stream before the other device acts. The wait gives
        // the stream time to settle.
        screen.expect(screen.until { "GET /api/events" in hub.requests() })
        screen.wait(1.0)
        OtherDevice().select()
        // The queue becomes the other device's two tracks, with the second one current.
        screen.expect(screen.until { screen.titles() == listOf("Дыхание", "Метель") && screen.model().player.value.index == 1 })
        // Playback resumes at the other device's 4 s, with up to 500 ms allowed for timing.
        assertTrue(screen.model().controller!!.currentPosition in 4_000L..4_500L)
        screen.wait(1.0)
        // After a second the hub still names the other device's session, so the app did not claim
        // it back.
        assertEquals("other-device-session-1", resume().getJSONObject("session").getString("session_id"))
    }

    @Test
    fun aStaleWriteIsRefusedAndTheAppReadsTheHubAgain() {
        val screen = launch()
        screen.playHere()
        // The app leaves the screen while it plays: the event stream closes, so it does not hear of
        // the other device's claim.
        screen.controller.pause().stop()
        screen.wait(1.0)
        OtherDevice().select()
        screen.wait(1.0)
        // Not having heard of the claim, the app still plays its own five-track queue.
        screen.expect(screen.titles().size == 5 && screen.model().player.value.playing)
        hub.clearRequests()
        // Pausing makes the app write its state. The hub refuses that write, and the app then
        // reads the hub again and takes up the other queue.
        screen.model().toggle()
        screen.expect(screen.until { screen.titles() == listOf("Дыхание", "Метель") })
        val requests = hub.requests()
        val write = requests.indexOfFirst { it.startsWith("PUT /api/resume/") }
        // A resume write is followed later by a read of the resume state.
        assertTrue(requests.toString(), write >= 0 && requests.drop(write + 1).any { it.startsWith("GET /api/resume") })
        // The refused write left the other device's session in place.
        assertEquals("other-device-session-1", resume().getJSONObject("session").getString("session_id"))
        screen.controller.destroy()
    }
}
