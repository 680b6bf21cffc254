package ru.obsaro.veyro

import androidx.media3.common.Player
import androidx.work.WorkManager
import device.Screen
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Listening history: play events and queued likes reach the hub through the background sync. */
class HistoryTest : AppTest() {
    /** The background sync runs now instead of after its delay or backoff, and the test waits for it. */
    private fun Screen.sync() {
        WorkManager.getInstance(activity).runDelayedNow()
        assertTrue(WorkManager.getInstance(activity).awaitIdle(30, TimeUnit.SECONDS))
    }

    /** Kind and ref of each play event the hub holds for anna, oldest first. */
    private fun played() = (hub.playEvents("anna") as List<*>).map { JSONObject(it.toString()) }.map { it.getString("kind") + " " + it.getString("ref") }

    override fun Screen.expect(ok: Boolean) = assertTrue(texts().toString() + "\n" + hub.requests(), ok)

    @Test
    fun playingReportsEventsWhichTheSyncPostsWithQueuedLikesAndTheRecentListShowsThem() {
        val screen = signedIn()
        screen.tap("Метель")
        screen.expect(screen.until { screen.model().player.value.playing })
        screen.wait(1.0)
        screen.model().next()
        screen.expect(screen.until { screen.model().player.value.track?.title == "Дыхание" })
        screen.menu("Дыхание")
        screen.tap("Мне нравится")
        // Дыхание is six seconds long and the last of the list: it plays to its end.
        screen.expect(screen.until(12.0) { screen.model().controller!!.playbackState == Player.STATE_ENDED })
        screen.sync()
        assertEquals(listOf("start dz:3005", "skip dz:3005", "start hm:108", "finish hm:108"), played().filter { !it.startsWith("progress") })
        assertFalse(NativeSync.hasPending(screen.activity.application))
        assertTrue("hm:108" in JSONObject(hub.read("anna", "/api/starred")).getJSONArray("refs").toString())
        val requests = hub.requests()
        assertTrue(requests.lastIndexOf("GET /api/plays/recent?limit=30") > requests.indexOf("POST /api/plays/events"))
        screen.reveal("Недавние")
        val texts = screen.texts()
        assertEquals(listOf("Дыхание", "Метель"), texts.drop(texts.indexOf("Недавние") + 1).filter { it == "Дыхание" || it == "Метель" }.distinct())
    }

    @Test
    fun eventsTheHubDoesNotAcknowledgeStayQueuedAndAreSentAgain() {
        val screen = signedIn()
        screen.tap("Glass Harbor")
        screen.expect(screen.until { screen.model().player.value.playing })
        screen.wait(1.0)
        screen.model().toggle()
        screen.expect(screen.until { !screen.model().player.value.playing })
        hub.setUnavailableStatus(503)
        hub.setAvailable(false)
        hub.clearRequests()
        WorkManager.getInstance(screen.activity).runDelayedNow()
        screen.expect(screen.until { "POST /api/plays/events" in hub.requests() })
        screen.wait(1.0)
        assertTrue(NativeSync.hasPending(screen.activity.application))
        assertFalse("progress hm:105" in played())
        hub.setAvailable(true)
        screen.sync()
        assertTrue(played().toString(), played().containsAll(listOf("start hm:105", "progress hm:105")))
        assertFalse(NativeSync.hasPending(screen.activity.application))
    }
}
