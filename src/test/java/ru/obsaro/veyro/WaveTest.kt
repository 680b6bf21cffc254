/*
 * Tests My Wave and Smart Shuffle through the UI and the player model. Each test waits on the
 * player state with until and then inspects hub traffic in two forms: bodies turns the hub's
 * request log into JSON bodies filtered by method and path prefix, while paths filters the plain
 * "METHOD path" list. expect is overridden so that a failing wait prints the player state, the
 * visible texts and the requests. The hub can be set per test to answer waves as pending or to
 * change its capabilities, which lets the tests cover refills, the end of a wave, polling, chart
 * seeds, hiding and keeping recommendations, and capability checks.
 */
package ru.obsaro.veyro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import device.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** My Wave and smart shuffle: queues the hub replacement makes, which the playback service refills. */
class WaveTest : AppTest() {
    /**
     * Reads the player state afresh on each call, so conditions passed to until see every update.
     */
    private fun Screen.player() = model().player.value

    /** The requests to [path] (a prefix) the hub saw, each as its body. */
    private fun bodies(method: String, path: String): List<JSONObject> =
        (hub.requestLog() as List<*>).map { JSONObject(it.toString()) }
            .filter { it.getString("method") == method && it.getString("path").startsWith(path) }
            .map { JSONObject(it.getString("body").ifBlank { "{}" }) }

    /**
     * Each request is "METHOD path"; the text after the first space is the path, so the prefix is
     * matched against the path alone.
     */
    private fun paths(prefix: String) = hub.requests().filter { it.substringAfter(' ').startsWith(prefix) }

    override fun Screen.expect(ok: Boolean) = assertTrue(player().toString() + "\n" + texts() + "\n" + hub.requests(), ok)

    private fun JSONArray.strings() = List(length()) { getString(it) }

    @Test
    fun myWaveFromTheHomeCardPlaysAndTheServiceFetchesMoreWithWhatWasPlayed() {
        val screen = signedIn()
        screen.tap("Моя волна")
        screen.expect(screen.until { screen.player().waveActive && screen.player().playing })
        // The player's context is "wave:" followed by the session id, which the refill paths below
        // contain.
        val session = screen.player().context.removePrefix("wave:")
        // The card names the wave's track while it plays.
        screen.expect(screen.sees("${screen.player().track!!.title} · ${screen.player().track!!.artistLabel}"))
        // Three skips, each followed by a short wait, so that every skip is recorded in the play
        // history sent with the refills.
        repeat(3) { screen.model().next(); screen.wait(0.5) }
        // Only refills can grow the queue to eight or more tracks.
        screen.expect(screen.until { screen.player().queue.size >= 8 })
        val refills = bodies("POST", "/api/wave/$session/next")
        val player = screen.model().controller!!.playlistMetadata.extras!!.getString("player_session_id")
        // Every refill must carry the player session id that the controller exposes in its
        // playlist metadata extras.
        assertTrue(refills.isNotEmpty() && refills.all { it.getString("player_session_id") == player })
        // What was played in the wave goes with the refill: the skipped tracks among them.
        val played = refills.flatMap { body -> List(body.getJSONArray("played").length()) { body.getJSONArray("played").getJSONObject(it) } }
        // The played entries from all refills are merged; at least one of them must be a skip made
        // in this wave's context.
        assertTrue(played.toString(), played.any { it.getString("kind") == "skip" && it.getString("context") == "wave:$session" })
        // The wave goes only through /api/wave/, and no request may use the /api/waves prefix.
        assertTrue(paths("/api/waves").isEmpty())
        // Tapping the card of the playing wave pauses it, and again plays it on.
        screen.tap("Моя волна")
        screen.expect(screen.until { !screen.player().playing })
        screen.tap("Моя волна")
        screen.expect(screen.until { screen.player().playing })
        // Pausing and resuming through the card must reuse the running wave, so exactly one start
        // request is sent.
        assertEquals(1, paths("/api/wave/start").size)
    }

    @Test
    fun aWaveTheHubEndsStopsWithoutAnError() {
        val screen = signedIn()
        screen.tap("Моя волна")
        screen.expect(screen.until { screen.player().waveActive && screen.player().playing })
        val session = screen.player().context.removePrefix("wave:")
        // The replacement's wave holds its 13 tracks; skipping through them uses it up, and the
        // last refill, with nothing left queued, is answered 404.
        repeat(16) { if (screen.player().index < screen.player().queue.size - 1) screen.model().next(); screen.wait(0.5) }
        screen.expect(screen.until { screen.player().queue.size == 13 && screen.player().index == 12 })
        // The last refill reports an empty queued list, which is the request the hub answers with
        // 404.
        screen.expect(screen.until { bodies("POST", "/api/wave/$session/next").last().getJSONArray("queued").length() == 0 })
        screen.wait(1.0)
        // After that answer the wave is still marked active, is not waiting, and shows neither a
        // message nor any failure text.
        screen.expect(screen.player().waveActive && !screen.player().waiting)
        assertEquals("", screen.model().ui.value.message)
        assertFalse(screen.texts().any { it.startsWith("Не удалось") })
    }

    @Test
    fun aPendingWaveIsPolledAndOneThatStaysPendingFails() {
        val screen = signedIn()
        hub.setWavePending(4)
        screen.tap("Моя волна")
        screen.expect(screen.until(20.0) { screen.model().ui.value.message == "Не удалось запустить волну" })
        assertEquals(3, paths("/api/wave/").count { it.endsWith("/next") })
        assertFalse(screen.player().waveActive)
        hub.setWavePending(2)
        screen.tap("Моя волна")
        screen.expect(screen.until(10.0) { screen.player().waveActive && screen.player().playing })
        val polls = bodies("POST", "/api/wave/${screen.player().context.removePrefix("wave:")}/next")
        // Poll bodies carry a player session id at least 16 characters long.
        assertTrue(polls.isNotEmpty() && polls.first().getString("player_session_id").length >= 16)
    }

    @Test
    fun aChartPageOffersAWaveSeededFromTheChart() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Чарты")
        screen.tap("Топ России")
        screen.expect(screen.sees("Метель"))
        screen.tap("Моя волна")
        screen.expect(screen.until { screen.player().waveActive && screen.player().playing })
        // The single start request's seed names the chart whose page was open.
        assertEquals("top-ru", bodies("POST", "/api/wave/start").single().getJSONObject("seed").getString("chart"))
        // The replacement's seeded wave begins with the chart's own tracks.
        assertEquals(listOf("dz:3003", "hm:101", "dz:3001"), screen.player().queue.take(3).map { it.ref })
    }

    @Test
    fun smartShuffleOfLikedSongsPutsRecommendationsAfterTheirAnchorsAndKeepsOrHidesThem() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.expect(screen.sees("Ледяной дом"))
        screen.tap("Smart Shuffle")
        // Waits until at least two recommendations are queued and playback has begun.
        screen.expect(screen.until { screen.player().queue.count { it.smart?.recommended == true } >= 2 && screen.player().playing })
        val start = bodies("POST", "/api/smart-shuffle/start").single()
        assertEquals("liked", start.getString("context"))
        val queue = screen.player().queue
        // The queue is the shuffled collection, each recommendation right after its anchor.
        assertEquals(setOf("dz:3003", "hm:104", "hm:101"), queue.filter { it.smart?.recommended == false }.map { it.ref }.toSet())
        queue.forEachIndexed { index, track ->
            if (track.smart?.recommended == true) assertEquals(track.smart!!.after, SmartShuffle.id(queue.take(index).last { it.smart?.recommended == false }))
        }
        // A request carrying at is sent as own tracks play, so the wait ensures the service has
        // started asking for more.
        screen.expect(screen.until { bodies("POST", "/api/smart-shuffle/").any { it.has("at") } })
        // The queue sheet, over the full player, hides the first recommendation and keeps the next.
        screen.press(screen.player().track!!.title)
        screen.press("Очередь")
        // Taken from the queue snapshot before hiding; the test takes the first hide button to
        // belong to this track.
        val hidden = queue.first { it.smart?.recommended == true }
        compose.onAllNodes(hasContentDescription("Скрыть рекомендацию")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        screen.expect(screen.until { screen.player().queue.none { it.ref == hidden.ref } })
        val kept = screen.player().queue.first { it.smart?.recommended == true }
        compose.onAllNodes(hasContentDescription("Мне нравится") and hasAnySibling(hasContentDescription("Скрыть рекомендацию"))).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)
        screen.expect(screen.until { screen.player().queue.single { it.ref == kept.ref }.smart?.recommended == false })
        assertTrue(paths("/api/smart-shuffle/").any { it.endsWith("/hide") } && paths("/api/smart-shuffle/").any { it.endsWith("/add") })
        // The kept track must now be among the account's starred refs on the hub.
        assertTrue(kept.ref in JSONObject(hub.read("anna", "/api/starred")).getJSONArray("refs").strings())
        // As own tracks are played, the service asks for more after the one just played.
        val own = screen.player().queue.drop(screen.player().index + 1).first { it.smart?.recommended == false && it.ref != kept.ref }
        while (screen.player().track?.ref != own.ref) { screen.model().next(); screen.wait(0.5) }
        screen.expect(screen.until { bodies("POST", "/api/smart-shuffle/").any { it.optString("at") == SmartShuffle.id(own) } })
    }

    @Test
    fun smartShuffleOfAnOwnPlaylistNeedsItsCapabilityAndTheServiceChecksItAgain() {
        // Only the base capability is granted, so liked songs qualify but the playlist below does
        // not.
        hub.setCapabilities(listOf("smart_shuffle_v1"))
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.expect(screen.sees("Ледяной дом"))
        assertEquals("liked", screen.model().smartContext())
        screen.tap("Плейлисты")
        screen.tap("Утро")
        screen.wait(1.0)
        // Without the playlist capability the page offers no smart shuffle, and asking does nothing.
        assertFalse("Smart Shuffle" in screen.texts())
        // Called directly, smart must send nothing while the playlist capability is missing.
        screen.model().smart()
        screen.wait(1.0)
        assertTrue(paths("/api/smart-shuffle/").isEmpty())
        hub.setCapabilities(listOf("smart_shuffle_v1", "smart_shuffle_hub_playlists_v1"))
        // refresh re-reads the hub's capabilities, so the page can then offer Smart Shuffle.
        screen.model().refresh()
        screen.expect(screen.until { "Smart Shuffle" in screen.texts() })
        screen.tap("Smart Shuffle")
        screen.expect(screen.until { screen.player().queue.any { it.smart?.recommended == true } })
        // An own playlist is sent as hub-playlist: followed by its id.
        assertEquals("hub-playlist:11", bodies("POST", "/api/smart-shuffle/start").single().getString("context"))
        // The capability gone by the time the service starts again: it refuses and keeps the queue.
        val queue = screen.player().queue
        // With the capabilities removed, smart must fail with a message, send no second start, and
        // leave the order of own tracks unchanged.
        hub.setCapabilities(emptyList())
        screen.model().smart()
        screen.expect(screen.until { screen.model().ui.value.message == "Не удалось включить Smart Shuffle. Очередь сохранена." })
        assertEquals(1, paths("/api/smart-shuffle/start").size)
        assertEquals(queue.filter { it.smart?.recommended == false }.map { it.ref }, screen.player().queue.filter { it.smart?.recommended == false }.map { it.ref })
    }
}
