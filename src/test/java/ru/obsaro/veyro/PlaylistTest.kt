/*
 * UI tests for liked tracks, playlists, pinning, access sharing and track sharing, run through a
 * Screen driver against the hub test double. Each test signs in, acts by tapping labels, and
 * checks both the screen and the hub's stored state. Writes reach the hub asynchronously, so hub
 * checks poll with until or first call sync, which drains the app's background work. The private
 * helpers either walk the UI (picker, enter, openPlaylist) or read the hub back as JSON (starred,
 * refs, playlistNamed).
 */
package ru.obsaro.veyro

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import device.Browser
import device.Screen
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Favourites, playlists and playlist access against the hub replacement, signed in as anna. */
class PlaylistTest : AppTest() {
    /** Waits up to five seconds for [text] to leave the page, looking down its lists too. */
    private fun Screen.gone(text: String) = until(5.0) { reveal(text); lacks(text) }

    /** Signs in and opens the playlist picker from the menu of the liked track [title], once it lists [playlist]. */
    private fun picker(title: String, playlist: String): Screen = signedIn().also {
        it.tap("Коллекция")
        it.menu(title)
        it.tap("Добавить в плейлист")
        // Waiting for the playlist name makes sure the sheet has loaded its list before a test
        // taps an entry in it.
        it.expect(it.sees(playlist))
    }

    /** Replaces the text of the last text field (the one in the sheet or dialog). */
    private fun Screen.enter(text: String) {
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        // Settling lets recomposition finish, so the next check sees the new text and the enabled
        // state of the button that depends on it.
        settle()
    }

    /**
     * Opens a playlist page from the Collection playlist list. The final check accepts either pin
     * label, so it confirms the page itself is showing whatever the pin state.
     */
    private fun Screen.openPlaylist(name: String) {
        tap("Коллекция")
        tap("Плейлисты")
        expect(sees(name))
        tap(name)
        expect(sees("Закрепить плейлист") || sees("Открепить плейлист"))
    }

    /** Runs the background work now, as if its delays and backoffs had passed, until none is left. */
    private fun Screen.sync() {
        val work = WorkManager.getInstance(activity)
        // Each round releases delayed work and waits up to a second for idleness. The loop retries
        // for up to 30 s, and the assert fails if the work never settles.
        assertTrue(until(30.0) { work.runDelayedNow(); work.awaitIdle(1, TimeUnit.SECONDS) })
    }

    /**
     * Returns the hub's starred refs as one JSON text, so checks such as "hm:103" in starred() are
     * substring tests on that text.
     */
    private fun starred(user: String = "anna") = JSONObject(hub.read(user, "/api/starred")).getJSONArray("refs").toString()

    /** The refs of the hub's playlist, in order. */
    private fun refs(id: Int): List<String> =
        JSONObject(hub.read("anna", "/api/playlists/$id")).getJSONArray("tracks").let { list -> List(list.length()) { list.getJSONObject(it).getString("ref") } }

    /**
     * Returns the user's first hub playlist whose name matches exactly, or null. Tests poll for
     * non-null after a create and expect null after leaving a playlist.
     */
    private fun playlistNamed(name: String, user: String = "anna"): JSONObject? =
        JSONArray(hub.read(user, "/api/playlists")).let { list -> (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("name") == name } }

    @Test
    fun likeAndUnlikeFromTheMenuShowAtOnceReachTheHubThroughSyncAndSurviveARestart() {
        val screen = signedIn()
        // A first like, before the liked list was ever loaded, shows there with the others at once.
        screen.menu("Северное сияние")
        screen.tap("Мне нравится")
        screen.tap("Коллекция")
        // order lists the given titles in the order they appear on screen, so a size of 3 means
        // all three earlier liked tracks are still listed beside the new one.
        screen.expect(screen.sees("Северное сияние") && screen.order("Первый снег", "Low Tide", "Ледяной дом").size == 3)
        screen.menu("Первый снег")
        screen.tap("Убрать из «Мне нравится»")
        screen.expect(screen.lacks("Первый снег") && screen.sees("Северное сияние"))
        // Likes and unlikes reach the hub only through background work, so that work is drained
        // before the hub is read.
        screen.sync()
        // Passing starred() as the message shows the hub's list if the check fails.
        assertTrue(starred(), "hm:103" in starred() && "hm:101" !in starred())
        // After the restart the liked list must still match what was done before it.
        screen.restart()
        screen.tap("Коллекция")
        screen.expect(screen.sees("Северное сияние") && screen.lacks("Первый снег"))
        screen.menu("Северное сияние")
        // The menu offering removal proves the track is still marked liked after the restart.
        screen.expect(screen.sees("Убрать из «Мне нравится»"))
    }

    @Test
    fun anUnlikeMadeWhileTheHubIsDownReachesItOnceItIsBack() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.expect(screen.sees("Первый снег"))
        // The hub answers 503 from here on, so the unlike cannot be stored yet.
        hub.setUnavailableStatus(503)
        hub.setAvailable(false)
        screen.menu("Первый снег")
        screen.tap("Убрать из «Мне нравится»")
        // Runs the queued work once without waiting for idleness, because with the hub down the
        // work would keep failing.
        WorkManager.getInstance(screen.activity).runDelayedNow()
        // The POST shows an attempt was made, and the next check shows the hub refused it.
        assertTrue(screen.until(10.0) { "POST /api/star" in hub.requests() })
        assertTrue(starred(), "hm:101" in starred())
        hub.setAvailable(true)
        // With the hub back, draining the work delivers the retried unlike.
        screen.sync()
        assertTrue(starred(), "hm:101" !in starred())
    }

    @Test
    fun createPlaylistFromTheLibraryButtonAndFromATrackMenuRefusingAnEmptyName() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Плейлисты")
        screen.tap("New playlist")
        // Save stays disabled while the name field is empty.
        compose.onNode(hasText("Сохранить") and hasClickAction()).assertIsNotEnabled()
        screen.enter("Мой микс")
        screen.tap("Сохранить")
        screen.expect(screen.sees("Мой микс"))
        // The new playlist reaches the hub asynchronously, so the hub is polled for up to 5 s.
        assertTrue(screen.until(5.0) { playlistNamed("Мой микс") != null })

        screen.tap("Мне нравится")
        screen.menu("Low Tide")
        screen.tap("Добавить в плейлист")
        // A name of only spaces counts as empty, so the create button stays disabled.
        screen.enter("   ")
        compose.onNode(hasText("Создать и добавить") and hasClickAction()).assertIsNotEnabled()
        screen.enter("Из меню")
        screen.tap("Создать и добавить")
        // The sheet closes once the playlist has been created and the track added.
        screen.expect(screen.lacks("Создать и добавить"))
        screen.tap("Плейлисты")
        screen.expect(screen.sees("Из меню"))
        // The new playlist holds just the one track added from its menu. Its id comes from the
        // hub's own record of the playlist.
        assertEquals(listOf("hm:104"), refs(playlistNamed("Из меню")!!.getString("id").toInt()))
    }

    @Test
    fun aCreateWhoseOutcomeIsUnknownIsNotSentAgain() {
        val screen = picker("Low Tide", "Дорога")
        // With the hub unavailable, the create request cannot complete.
        hub.setAvailable(false)
        screen.enter("Из меню")
        screen.tap("Создать и добавить")
        // The error may take up to 30 s to appear.
        screen.expect(screen.sees("Не удалось создать плейлист", 30.0))
        hub.setAvailable(true)
        // Clearing the log means only requests made after the hub came back are checked.
        hub.clearRequests()
        // Waits up to 10 s for the create button to be enabled again.
        assertTrue(screen.until(10.0) { runCatching { compose.onNode(hasText("Создать и добавить") and hasClickAction()).assertIsEnabled() }.isSuccess })
        screen.tap("Создать и добавить")
        screen.expect(screen.sees("Не удалось создать плейлист"))
        // The second tap shows the same error without sending a new create request, so an attempt
        // whose result was never learned is not repeated.
        assertFalse(hub.requests().toString(), "POST /api/playlists" in hub.requests())
    }

    @Test
    fun addFromThePickerThenRemoveByTogglingItThereShowsOnThePlaylistPage() {
        val screen = picker("Low Tide", "Дорога")
        screen.press("Дорога")
        screen.expect(screen.lacks("Создать и добавить"))
        // Hub playlist 12 is the one named in the picker. The add reaches it asynchronously.
        assertTrue(screen.until(5.0) { "hm:104" in refs(12) })
        screen.tap("Плейлисты")
        screen.tap("Дорога")
        screen.menu("Low Tide")
        screen.tap("Добавить в плейлист")
        // The picker marks a playlist that already holds the track with a hint that pressing it
        // removes the track.
        screen.expect(screen.sees("Нажмите, чтобы убрать"))
        screen.press("Дорога")
        // Pressing that playlist again removes the track, and the playlist page drops it.
        screen.expect(screen.gone("Low Tide"))
        assertFalse("hm:104" in refs(12))
    }

    @Test
    fun aTrackNotYetInTheLibraryShowsAsPendingInThePicker() {
        val screen = picker("Ледяной дом", "Утро")
        screen.press("Утро")
        // The track is not in the library yet, so the picker shows it as being added.
        screen.expect(screen.sees("Добавление…"))
        // The app also asks the hub to download the track.
        assertTrue(hub.requests().toString(), "POST /api/downloads" in hub.requests())
    }

    @Test
    fun selectedTracksGoToAPlaylistAndLeaveTheSelection() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Выбрать треки")
        screen.tap("Выбрать все")
        // Selecting all picks the three liked tracks.
        screen.expect(screen.sees("Выбрано: 3"))
        screen.press("Добавить в плейлист")
        screen.expect(screen.sees("Дорога"))
        screen.press("Дорога")
        // A successful add empties the selection.
        screen.expect(screen.sees("Выбрано: 0"))
        // containsAll is used because the playlist already held other tracks.
        assertTrue(refs(12).toString(), refs(12).containsAll(listOf("hm:101", "hm:104", "dz:3003")))
        // A bulk add goes through both the download request and the bulk membership endpoint.
        assertTrue("POST /api/downloads" in hub.requests() && "POST /api/playlists/membership-many" in hub.requests())
    }

    @Test
    fun aBulkAddThatFailsShowsTheSummaryAndKeepsTheSelection() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Выбрать треки")
        screen.tap("Выбрать все")
        screen.press("Добавить в плейлист")
        screen.expect(screen.sees("Дорога"))
        hub.setUnavailableStatus(503)
        hub.setAvailable(false)
        screen.press("Дорога")
        // The summary counts added, pending and failed tracks. All three failed here.
        screen.expect(screen.sees("Добавлено / ожидает / ошибок: 0 / 0 / 3") && screen.sees("Не все треки удалось добавить"))
        // After the failure the selection is kept, so the user can try again.
        screen.expect(screen.sees("Выбрано: 3"))
    }

    @Test
    fun inAnOwnPlaylistMoveRemoveAndRenameReachTheHub() {
        val screen = signedIn()
        screen.openPlaylist("Утро")
        screen.menu("Первый снег")
        screen.tap("Переместить вниз")
        // The hub list started as hm:101, hm:104, hm:106, dz:3001. Moving the first track down
        // swaps positions 0 and 1, which gives the list checked here.
        assertTrue(screen.until(5.0) { refs(11) == listOf("hm:104", "hm:101", "hm:106", "dz:3001") })
        screen.expect(screen.sees("Night Glass") && screen.order("Первый снег", "Low Tide") == listOf("Low Tide", "Первый снег"))
        screen.menu("Night Glass")
        screen.tap("Убрать из плейлиста")
        // Removing that track drops hm:106 and keeps the others in order.
        assertTrue(screen.until(5.0) { refs(11) == listOf("hm:104", "hm:101", "dz:3001") })
        screen.expect(screen.gone("Night Glass"))
        screen.tap("Переименовать плейлист")
        screen.enter("Утро!")
        screen.tap("Сохранить")
        screen.expect(screen.sees("Утро!"))
        // The rename reaches the hub asynchronously, so the hub is polled for the new name.
        assertTrue(screen.until(5.0) { playlistNamed("Утро!") != null })
    }

    @Test
    fun aStaleRevisionIsRefusedAndThePageReloads() {
        val screen = signedIn()
        screen.openPlaylist("Утро")
        screen.expect(screen.sees("Harbor Lights"))
        // Reads the hub's current revision so the direct write below is accepted.
        val revision = JSONObject(hub.read("anna", "/api/playlists/11")).getString("revision")
        // That write removes the fourth entry behind the app's back, so the revision the app holds
        // no longer matches.
        hub.write("anna", "POST", "/api/playlists/11/remove", """{"expected_revision":"$revision","indexes":[3]}""")
        screen.menu("Первый снег")
        screen.tap("Убрать из плейлиста")
        // The app's remove, sent with its older revision, is refused and the user is told.
        screen.expect(screen.sees("Плейлист изменён на другом устройстве"))
        // The hub shows only the other write's effect: the track the app tried to remove is still
        // there.
        assertEquals(listOf("hm:101", "hm:104", "hm:106"), refs(11))
        // The page then reloads from the hub, so the track removed elsewhere leaves the page.
        screen.expect(screen.gone("Harbor Lights"))
    }

    @Test
    fun aPinnedPlaylistComesFirstAndStaysPinnedAfterARestart() {
        val screen = signedIn()
        screen.openPlaylist("Дорога")
        screen.tap("Закрепить плейлист")
        screen.expect(screen.sees("Открепить плейлист"))
        screen.restart()
        screen.tap("Коллекция")
        screen.tap("Плейлисты")
        screen.expect(screen.sees("Утро"))
        // The pinned playlist is listed before the other one even after the restart.
        assertEquals(listOf("Дорога", "Утро"), screen.order("Утро", "Дорога"))
        screen.tap("Дорога")
        screen.tap("Открепить плейлист")
        screen.expect(screen.sees("Закрепить плейлист"))
        screen.restart()
        screen.openPlaylist("Дорога")
        // The unpin survives a restart too: the pin action is offered again.
        screen.expect(screen.sees("Закрепить плейлист"))
    }

    @Test
    fun theOwnerListsSearchesGrantsAndRevokesAccessAndTheOtherUserCanLeave() {
        val screen = signedIn()
        screen.openPlaylist("Дорога")
        screen.tap("Доступ к плейлисту")
        // One user has access at the start.
        screen.expect(screen.sees("Пользователей с доступом: 1") && screen.sees("Борис Ковалёв"))
        screen.enter("в")
        // A one-letter query keeps search disabled. onLast picks the search button, since more
        // than one node matches that text.
        compose.onAllNodes(hasText("Поиск") and hasClickAction()).onLast().assertIsNotEnabled()
        screen.enter("zz")
        screen.press("Поиск")
        screen.expect(screen.sees("Пользователь не найден"))
        screen.enter("ве")
        screen.press("Поиск")
        // Tapping a found user toggles access, so the count moves 1, 2, 1, 2 over the next taps.
        screen.tap("Вера Лис")
        screen.expect(screen.sees("Пользователей с доступом: 2"))
        screen.tap("Вера Лис")
        screen.expect(screen.sees("Пользователей с доступом: 1"))
        // The revoke has reached the hub.
        assertFalse(hub.read("anna", "/api/playlists/12/access").contains("vera"))
        screen.tap("Вера Лис")
        screen.expect(screen.sees("Пользователей с доступом: 2"))
        screen.press("Готово")

        // Signs out and signs in as the user who was just granted access.
        screen.tap("Профиль")
        screen.tap("Выйти")
        screen.press("Выйти")
        screen.signIn("vera")
        screen.tap("Коллекция")
        screen.tap("Плейлисты")
        // For that user the shared playlist is listed together with its owner.
        screen.expect(screen.sees("Дорога") && screen.sees("Владелец: Анна Смирнова"))
        screen.tap("Дорога")
        screen.tap("Покинуть плейлист")
        // Leaving returns to the list, where the shared playlist is gone and the user's own
        // playlist is still shown.
        screen.expect(screen.gone("Дорога") && screen.sees("Вечер"))
        // The hub no longer lists the left playlist for that user.
        assertTrue(playlistNamed("Дорога", "vera") == null)
    }

    @Test
    fun shareHandsTheTracksOpenLinkToTheShareSheet() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.menu("Первый снег")
        screen.tap("Поделиться треком")
        // The share sheet receives the track's link with its ref percent-encoded, the colon
        // becoming %3A. Browser.printed records what was handed over.
        assertTrue(Browser.printed.toString(), "shared: https://music.example/open?ref=hm%3A101" in Browser.printed)
    }
}
