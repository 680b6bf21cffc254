/*
 * Plays tracks against the hub and checks the screen, the player state exposed by model().player
 * and the hub's stream log. The helpers build on each other. home signs in, mixPlaying then taps
 * the mix's first track and waits for hm:103 to play, and playerOpen opens the full player on top;
 * most tests start from one of them. The running PlaybackService is read by reflection from
 * media3's MediaSessionService, so tests can end it and watch the controller reconnect. pass
 * advances the Robolectric main looper in steps, so timers that run for minutes end within the
 * test.
 */
package ru.obsaro.veyro

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import device.Browser
import device.Screen
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Playing, the mini and full player, the queue and the sleep timer, against the hub replacement as anna. */
class PlaybackTest : AppTest() {
    /** Signed in, with the day's mix (Северное сияние, Harbor Lights, Glass Harbor, Метель, Дыхание) on the home tab. */
    private fun home(): Screen = signedIn().also { it.expect(it.sees("Дыхание")) }

    /**
     * This is read again on each access, so every check sees the latest player value.
     */
    private val Screen.player get() = model().player.value

    /** Fails with what the screen and the player show. */
    override fun Screen.expect(ok: Boolean) = assertTrue("${texts().joinToString(" | ")}\n$player", ok)

    /** Lets [seconds] of looper time pass quickly, in small steps so loads and requests keep up. */
    private fun Screen.pass(seconds: Int, step: Long = 200, check: () -> Boolean = { false }): Boolean {
        // The step count is seconds*1000/step. For example, 14*60 seconds with step 1_000 gives
        // 840 one-second idles; the integer division drops any remainder.
        repeat((seconds * 1000 / step).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // A short real sleep gives work on other threads, such as stream requests, time to run
            // between looper steps.
            Thread.sleep(15)
            // Returns as soon as check holds. With the default check, which always returns false,
            // the full time passes.
            if (check()) return true
        }
        // After the loop, one settle and a last check decide the result.
        settle()
        return check()
    }

    /**
     * Requiring duration > 0 waits until the track's stream has loaded, not just until the track
     * is chosen.
     */
    private fun Screen.playing(ref: String) = until { player.track?.ref == ref && player.playing && player.duration > 0 }

    /** Plays the day's mix from its first track, Северное сияние, from the home tab. */
    private fun mixPlaying(): Screen = home().also {
        it.tap("Северное сияние")
        // hm:103 is Северное сияние.
        it.expect(it.playing("hm:103"))
    }

    /** Plays the day's mix and opens the full player. */
    private fun playerOpen(): Screen = mixPlaying().also {
        it.press("Северное сияние")
        // Only the full player shows Свернуть плеер, so seeing it proves the player opened.
        it.expect(it.sees("Свернуть плеер"))
    }

    /**
     * Each log entry is a JSON object. The tests here read its path, user and range fields.
     */
    private fun streams(): List<JSONObject> = (hub.requestLog() as List<*>).map { JSONObject(it.toString()) }
        .filter { it.getString("path").startsWith("/api/listen/stream") }

    /** The playback service running now, if any. */
    private fun running(): PlaybackService? {
        // Reads media3's private static running map, keyed by service class name. getDeclaredField
        // throws if no such field exists.
        val running = Class.forName("androidx.media3.session.MediaSessionService").getDeclaredField("running")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        // This is null when no PlaybackService is registered.
        return running[PlaybackService::class.java.name] as PlaybackService?
    }

    /**
     * Throws if no service is running.
     */
    private fun service() = running()!!

    /** The playback service ends, as when the system stops it. */
    private fun endService() = service().onDestroy()

    /** The playback service ends and the app's controller connects to a new one. */
    private fun Screen.restartService() {
        // The old service and controller are kept so the wait below can demand new instances,
        // compared by identity.
        val ended = service()
        val controller = model().controller
        ended.onDestroy()
        expect(until { running().let { it != null && it !== ended } && model().controller.let { it != null && it !== controller } })
    }

    @Test
    fun aTappedTrackPlaysInTheMiniPlayerFromTheHubStream() {
        val screen = mixPlaying()
        val texts = screen.texts()
        val bar = texts.lastIndexOf("Северное сияние")
        // The last occurrence of the title is in the mini player bar, which shows the title, the
        // artist and Пауза in that order.
        assertEquals(listOf("Северное сияние", "Северный Ветер", "Пауза"), texts.subList(bar, bar + 3))
        assertEquals(listOf("Северное сияние", "Harbor Lights", "Glass Harbor", "Метель", "Дыхание"), screen.player.queue.map { it.title })
        // single fails if the track was fetched more than once or not at all.
        val stream = streams().single()
        // The ref's colon is URL-encoded as %3A, and full=true asks for the whole track.
        assertEquals("/api/listen/stream?ref=hm%3A103&full=true", stream.getString("path"))
        // anna is user 1 on the hub; the sign-out test below sees boris as user 2.
        assertEquals(1, stream.getInt("user"))
    }

    @Test
    fun playAllPlaysTheAlbumAndTheTrackMenuPlaysTheTrackAlone() {
        val screen = signedIn()
        screen.tap("Зимние огни")
        screen.expect(screen.sees("Огни города"))
        screen.tap("Слушать")
        screen.expect(screen.playing("hm:101"))
        assertEquals(listOf("Первый снег", "Огни города", "Северное сияние"), screen.player.queue.map { it.title })
        screen.menu("Огни города")
        screen.press("Слушать")
        screen.expect(screen.playing("hm:102"))
        // Playing a track from its menu replaces the queue with that one track.
        assertEquals(listOf("Огни города"), screen.player.queue.map { it.title })
        // Each shared link's page is a queue of its own, so its Слушать plays its track.
        for ((ref, title) in listOf("hm:101" to "Первый снег", "hm:102" to "Огни города")) {
            screen.open("https://music.example/open?ref=$ref")
            screen.expect(screen.sees(title))
            screen.tap("Слушать")
            screen.expect(screen.playing(ref))
        }
    }

    @Test
    fun offlineATrackWithoutADownloadedFileDoesNotPlayAndSaysSo() {
        val screen = home()
        // Reports a lost connection to HubConnection while the hub itself stays up, so only the
        // app believes it is offline.
        HubConnection.connectionChanged(false)
        screen.tap("Северное сияние")
        screen.expect(screen.sees("Нет скачанных треков для воспроизведения"))
        assertNull(screen.player.track)
        // No track starts and no stream is requested.
        assertTrue(streams().isEmpty())
    }

    @Test
    fun shufflePlayPlaysTheWholeAlbumInShuffledOrder() {
        val screen = signedIn()
        screen.tap("Зимние огни")
        screen.expect(screen.sees("Огни города"))
        screen.tap("Перемешать")
        screen.expect(screen.until { screen.player.shuffle && screen.player.playing })
        // The queue is compared as a set, since the shuffled order varies; it must hold all three
        // album tracks.
        assertEquals(setOf("Первый снег", "Огни города", "Северное сияние"), screen.player.queue.map { it.title }.toSet())
    }

    @Test
    fun theFullPlayerPausesResumesSkipsBackAndSeeks() {
        val screen = playerOpen()
        screen.press("Пауза")
        screen.expect(screen.until { !screen.player.playing } && screen.sees("Слушать"))
        val paused = screen.model().controller!!.currentPosition
        screen.wait(1.0)
        // While paused, a second of waiting must not move the position.
        assertEquals(paused, screen.model().controller!!.currentPosition)
        screen.press("Слушать")
        screen.expect(screen.until { screen.model().controller!!.currentPosition > paused })
        screen.press("Следующий трек")
        // dz:3001 is Harbor Lights, the second track of the mix.
        screen.expect(screen.playing("dz:3001") && screen.sees("Harbor Lights"))
        screen.press("Предыдущий трек")
        screen.expect(screen.playing("hm:103"))
        // The last node with a SetProgress action is taken as the seek bar. Setting 12_000 seeks
        // to twelve seconds.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12_000f) }
        // Up to 1.5 s past the target is allowed, since playback goes on after the seek. The time
        // label reads 0:12.
        screen.expect(screen.until { screen.model().controller!!.currentPosition in 12_000..13_500 } && screen.sees("0:12"))
    }

    @Test
    fun repeatCyclesAndShuffleTurnsOnAndOff() {
        val screen = playerOpen()
        screen.press("Повтор выключен")
        // The repeat button's label names the current mode, and each press moves to the next: off
        // (0), then one track (1), then all (2), then off again.
        screen.expect(screen.sees("Повтор трека") && screen.player.repeat == 1)
        screen.press("Повтор трека")
        screen.expect(screen.sees("Повтор всех") && screen.player.repeat == 2)
        screen.press("Повтор всех")
        screen.expect(screen.sees("Повтор выключен") && screen.player.repeat == 0)
        screen.press("Перемешать")
        screen.expect(screen.until { screen.player.shuffle })
        screen.press("Перемешать")
        screen.expect(screen.until { !screen.player.shuffle })
        // Turning shuffle off restores the mix's original order.
        assertEquals(listOf("Северное сияние", "Harbor Lights", "Glass Harbor", "Метель", "Дыхание"), screen.player.queue.map { it.title })
    }

    @Test
    fun theFullPlayerOpensItsQueueAndTrackMenuAndCloses() {
        val screen = playerOpen()
        screen.press("Очередь")
        screen.expect(screen.sees("Очередь воспроизведения"))
        // The first Свернуть плеер closes the queue sheet. A later press collapses the player
        // itself.
        screen.press("Свернуть плеер")
        screen.expect(screen.until { "Очередь воспроизведения" !in screen.texts() })
        screen.press("Действия с треком")
        screen.expect(screen.sees("Таймер сна"))
        screen.press("Close sheet")
        screen.expect(screen.until { "Таймер сна" !in screen.texts() })
        screen.press("Свернуть плеер")
        screen.expect(screen.until { "Свернуть плеер" !in screen.texts() })
        val texts = screen.texts()
        // Back in the mini bar, Пауза sits two texts after the title, past the artist, so playback
        // kept going.
        assertEquals("Пауза", texts[texts.lastIndexOf("Северное сияние") + 2])
    }

    @Test
    fun theQueueMarksTheCurrentEntryAndATapPlaysAnother() {
        val screen = playerOpen()
        screen.press("Очередь")
        val texts = screen.texts()
        // The entry right after the Сейчас играет heading is the current track.
        assertEquals("Северное сияние", texts[texts.indexOf("Сейчас играет") + 1])
        screen.press("Метель")
        screen.expect(screen.playing("dz:3005"))
        screen.expect(screen.until { screen.texts().let { it[it.indexOf("Сейчас играет") + 1] == "Метель" } })
    }

    @Test
    fun aRemovedEntryComesBackWithTheSnackbarsUndo() {
        val screen = playerOpen()
        screen.press("Очередь")
        // The last row's remove button: Дыхание.
        screen.press("Убрать из очереди")
        screen.expect(screen.sees("Трек убран из очереди") && "Дыхание" !in screen.player.queue.map { it.title })
        screen.press("Отменить")
        screen.expect(screen.until { screen.player.queue.map { it.title } == listOf("Северное сияние", "Harbor Lights", "Glass Harbor", "Метель", "Дыхание") })
        // Removing the entry that plays goes on with the one after it.
        screen.press("Glass Harbor")
        screen.expect(screen.until { screen.player.track?.title == "Glass Harbor" && screen.player.playing })
        // Every row's button has the same description, so Glass Harbor's button is picked by
        // index. Index 2 in the restored five-entry queue is Glass Harbor's row, and its button is
        // clicked through semantics.
        compose.onAllNodes(hasContentDescription("Убрать из очереди") and hasClickAction())[2].performSemanticsAction(SemanticsActions.OnClick)
        screen.expect(screen.until { screen.player.track?.title == "Метель" && "Glass Harbor" !in screen.player.queue.map { it.title } })
    }

    @Test
    fun entriesMoveUpAndDownByTheirActionsAndByDrag() {
        val screen = playerOpen()
        screen.press("Очередь")
        fun move(title: String, label: String) {
            // The last node showing the title is used.
            val row = compose.onAllNodes(hasText(title)).onLast()
            val action = row.fetchSemanticsNode().config[SemanticsActions.CustomActions].single { it.label == label }
            // The custom accessibility action runs on the UI thread once compose is idle.
            compose.runOnIdle { action.action() }
            screen.settle()
        }
        move("Glass Harbor", "Переместить вверх")
        screen.expect(screen.until { screen.player.queue.map { it.title } == listOf("Северное сияние", "Glass Harbor", "Harbor Lights", "Метель", "Дыхание") })
        move("Glass Harbor", "Переместить вниз")
        screen.expect(screen.until { screen.player.queue.map { it.title } == listOf("Северное сияние", "Harbor Lights", "Glass Harbor", "Метель", "Дыхание") })
        val handles = compose.onAllNodes(hasContentDescription("Перетащите, чтобы изменить порядок"), useUnmergedTree = true)
        // The row height is the distance between the tops of the first two handles, so rows are
        // taken to be equally tall.
        val rowHeight = handles[1].fetchSemanticsNode().boundsInRoot.top - handles[0].fetchSemanticsNode().boundsInRoot.top
        // A finger holds the last row's handle, then moves it up three rows slowly enough for the list to follow.
        handles[4].performTouchInput { down(center) }
        // The clock moves on a second while the finger is down, before any move.
        compose.mainClock.advanceTimeBy(1_000)
        // Twelve moves of a quarter row add up to three rows, so Дыхание goes from fifth place to
        // second.
        repeat(12) {
            handles[4].performTouchInput { moveBy(Offset(0f, -rowHeight / 4)) }
            screen.settle(2)
        }
        handles[4].performTouchInput { up() }
        screen.expect(screen.until { screen.player.queue.map { it.title } == listOf("Северное сияние", "Дыхание", "Harbor Lights", "Glass Harbor", "Метель") })
    }

    @Test
    fun playNextAndAddToQueueFromATrackMenuPutTheTrackWhereTheySay() {
        val screen = mixPlaying()
        screen.tap("Зимние огни")
        screen.expect(screen.sees("Огни города"))
        screen.menu("Огни города")
        screen.press("Играть следующим")
        // Играть следующим puts Огни города right after the playing track. Добавить в очередь,
        // below, puts Первый снег at the end.
        screen.expect(screen.sees("Трек будет следующим"))
        screen.menu("Первый снег")
        screen.press("Добавить в очередь")
        screen.expect(screen.sees("Добавлено в очередь"))
        screen.expect(screen.until {
            screen.player.queue.map { it.title } ==
                listOf("Северное сияние", "Огни города", "Harbor Lights", "Glass Harbor", "Метель", "Дыхание", "Первый снег")
        })
        screen.press("Северное сияние")
        screen.press("Очередь")
        // Both entries added by hand carry the Добавлен вручную mark.
        screen.expect(screen.texts().count { it == "Добавлен вручную" } == 2)
    }

    @Test
    fun clearingTheQueueAsksFirstThenEmptiesThePlayer() {
        val screen = playerOpen()
        screen.press("Очередь")
        screen.press("Очистить очередь")
        screen.expect(screen.sees("Очистить очередь?"))
        screen.press("Отмена")
        // Cancelling keeps all five entries.
        screen.expect(screen.until { "Очистить очередь?" !in screen.texts() } && screen.player.queue.size == 5)
        screen.press("Очистить очередь")
        // The first press opens the dialog again, and the second hits its confirm button, which
        // has the same label.
        screen.press("Очистить очередь")
        screen.expect(screen.until { screen.player.track == null && screen.player.queue.isEmpty() })
        screen.expect(screen.until { "Пауза" !in screen.texts() && "Сейчас играет" !in screen.texts() })
    }

    /** The app's own classes read the device's clock here, so the deadline comes with the looper's time. */
    @Test
    @Config(instrumentedPackages = ["ru.obsaro.veyro"])
    fun theSleepTimerShowsWhatIsLeftSurvivesTheServiceAndPausesAtItsEnd() {
        val screen = playerOpen()
        // Repeating the queue keeps it playing until the deadline.
        screen.press("Повтор выключен")
        screen.press("Повтор трека")
        screen.press("Действия с треком")
        screen.press("Таймер сна")
        screen.press("15 мин")
        // Right after 15 minutes are set, the remaining time shows as 14:59.
        screen.expect(screen.until { screen.player.sleepUntil > 0 } && screen.sees("Осталось: 14:59"))
        val deadline = screen.player.sleepUntil
        screen.restartService()
        // The deadline must survive the service restart unchanged.
        screen.expect(screen.until { screen.player.sleepUntil == deadline })
        // Playback is started again after the restart.
        screen.press("Слушать")
        screen.expect(screen.until { screen.player.playing })
        // Fourteen minutes of looper time stay before the deadline, so playback must still want to
        // play.
        screen.pass(14 * 60, step = 1_000)
        screen.expect(screen.model().controller!!.playWhenReady)
        // Up to 90 more seconds pass, stopping as soon as playWhenReady drops; this covers the
        // 15-minute mark.
        screen.pass(90, step = 1_000) { !screen.model().controller!!.playWhenReady }
        // At the end playback is paused and the deadline is cleared to 0.
        screen.expect(!screen.model().controller!!.playWhenReady && screen.until { !screen.player.playing && screen.player.sleepUntil == 0L })
    }

    @Test
    fun aCancelledSleepTimerLeavesPlaybackAlone() {
        val screen = playerOpen()
        screen.press("Действия с треком")
        screen.press("Таймер сна")
        screen.press("30 мин")
        // A 30-minute timer first shows 29:59.
        screen.expect(screen.sees("Осталось: 29:59"))
        screen.press("Действия с треком")
        screen.press("Таймер сна")
        screen.press("Отключить таймер")
        screen.expect(screen.until { screen.player.sleepUntil == 0L && screen.texts().none { it.startsWith("Осталось") } })
    }

    @Test
    fun signingOutEmptiesThePlayerAndTheNextAccountPlaysUnderItsOwnName() {
        val screen = mixPlaying()
        screen.tap("Профиль")
        screen.tap("Выйти")
        // The tap opens the confirmation, and this press confirms the sign-out.
        screen.press("Выйти")
        screen.expect(screen.until { screen.model().controller!!.mediaItemCount == 0 } && screen.sees("Войти в Veyro"))
        assertNull(screen.player.track)
        screen.signIn("boris")
        screen.tap("Главная")
        screen.expect(screen.sees("Дыхание"))
        screen.tap("Дыхание")
        screen.expect(screen.playing("hm:108"))
        // The last stream was fetched for user 2, boris.
        assertEquals(2, streams().last().getInt("user"))
    }

    @Test
    fun afterARestartTheLastQueueAndPositionComeBack() {
        val screen = mixPlaying()
        screen.model().next()
        screen.expect(screen.playing("dz:3001"))
        screen.wait(2.0)
        screen.model().toggle()
        screen.expect(screen.until { !screen.player.playing })
        screen.wait(1.0)
        // The position is taken while paused, so it stays fixed through the restart.
        val position = screen.model().controller!!.currentPosition
        screen.restart { endService() }
        screen.expect(screen.until(10.0) { screen.player.track?.ref == "dz:3001" })
        assertEquals(listOf("Северное сияние", "Harbor Lights", "Glass Harbor", "Метель", "Дыхание"), screen.player.queue.map { it.title })
        // The restored position must equal the paused one exactly.
        assertEquals(position, screen.player.position)
        val texts = screen.texts()
        // Слушать two texts after the title in the mini bar means the track comes back paused.
        assertEquals("Слушать", texts[texts.lastIndexOf("Harbor Lights") + 2])
    }

    @Test
    fun aStreamThatStopsMidTrackWaitsAndGoesOnWhereItStopped() {
        val screen = home()
        // Северное сияние is 15 s of 8 kHz audio: 40,000 bytes reach five seconds.
        hub.setStreamCutAfter("hm:103", 40_000)
        screen.tap("Северное сияние")
        // The hub goes down only after the stream request has arrived.
        screen.expect(screen.until { streams().isNotEmpty() })
        hub.setAvailable(false)
        // waiting, with the same track still current, means playback stalled at the cut instead of
        // moving to the next track.
        screen.expect(screen.pass(40) { screen.player.waiting && screen.player.track?.ref == "hm:103" })
        val stopped = screen.model().controller!!.currentPosition
        // The five seconds that 40,000 bytes reach give the upper bound; up to half a second less
        // is allowed.
        assertTrue("$stopped", stopped in 4_500..5_000)
        // A cut of -1 lifts the limit.
        hub.setStreamCutAfter("hm:103", -1)
        hub.setAvailable(true)
        screen.expect(screen.pass(180) { screen.model().controller!!.isPlaying })
        // Playback resumes within 1.5 s after where it stopped, not from the start.
        screen.expect(screen.player.track?.ref == "hm:103" && screen.model().controller!!.currentPosition in stopped..stopped + 1_500)
        // A range request from byte 40000 shows the download went on where the cut ended.
        assertTrue(streams().any { it.getString("range") == "bytes=40000-" })
    }

    @Test
    fun aTrackTheHubDoesNotHaveIsSkipped() {
        val screen = signedIn()
        // The queue is set through the model directly, with a ref the hub lacks placed first.
        screen.model().play(listOf(MusicTrack("hm:999", "Пропавший трек", "Никто"), MusicTrack("hm:104", "Low Tide", "Lumen Drift")))
        screen.expect(screen.playing("hm:104"))
        // The missing track was requested before the player moved on to hm:104.
        assertTrue(streams().any { it.getString("path") == "/api/listen/stream?ref=hm%3A999&full=true" })
        screen.expect(screen.sees("Не удалось воспроизвести трек"))
    }

    /** The device has no system output switcher to show (MediaRouter2 declines), so the volume panel opens. */
    @Test
    fun audioOutputFromTheProfileOpensTheSystemsOutputPanel() {
        val screen = signedIn()
        screen.tap("Профиль")
        // Cleared so only this tap's output is checked.
        Browser.printed.clear()
        screen.tap("Вывод звука")
        screen.expect(screen.until { Browser.printed.isNotEmpty() })
        assertEquals(listOf("intent: android.settings.panel.action.VOLUME"), Browser.printed)
    }

    @Test
    fun thePlayingTracksCoverReachesTheSessionsMetadata() {
        val screen = mixPlaying()
        val cover = screen.player.track!!.cover
        // The cover file is stored under the signed-in account's owner.
        assertTrue(CoverFiles.file(screen.activity, screen.model().ui.value.account!!.owner, cover).isFile)
        // The artwork bytes reach the session's media metadata.
        screen.expect(screen.until { screen.model().controller!!.currentMediaItem?.mediaMetadata?.artworkData != null })
    }
}
