/*
 * Drives the signed-in app through home, search, library and detail pages, and checks the screen's
 * texts and the hub's request log. Each test gets a Screen from signedIn() or launch() and taps by
 * visible text. It asserts with sees and lacks inside expect, or with plain JUnit asserts. Calls
 * such as setAvailable, clearRequests and write change what the hub answers between steps, so
 * their order matters. clearRequests must come right before the action whose requests are checked.
 * Availability is switched before the tap that should fail or recover.
 */
package ru.obsaro.veyro

import device.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home, search, library and detail pages against the hub replacement, signed in (as anna unless named). */
class BrowseTest : AppTest() {
    /** Waits up to five seconds for [text] to show, scrolling a list to it. */
    private fun Screen.shows(text: String) = until(5.0) { reveal(text); text in texts() }

    @Test
    fun homeShowsTheMixTheRecentAlbumsAndAPlayInTheHistoryAfterRefreshing() {
        val screen = signedIn()
        screen.expect(screen.sees("Микс дня") && screen.sees("Северное сияние") && screen.sees("Зимние огни"))
        screen.tap("Glass Harbor")
        screen.expect(screen.sees("Пауза"))
        // A second of playback passes before the history is refreshed.
        screen.wait(1.0)
        // Clearing the log just before the refresh tap means the check below can only match a
        // request made after this point, not earlier ones.
        hub.clearRequests()
        screen.tap("Обновить историю")
        screen.wait(1.0)
        assertTrue(hub.requests().any { it.startsWith("GET /api/plays/recent") })
        screen.shows("Недавние")
        val texts = screen.texts()
        // The entry right after the Недавние heading must be the track just played. If the heading
        // were missing, indexOf would give -1 and this would read texts[0].
        assertEquals("Glass Harbor", texts[texts.indexOf("Недавние") + 1])
    }

    @Test
    fun frequentlyPlayedListsTheMonthsTopTracksMostPlayedFirst() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Часто слушаю")
        screen.expect(screen.sees("Северное сияние"))
        // order returns the given titles in the order they appear on screen. Only the first one is
        // checked, so the rest of the ranking may change without failing this test.
        assertEquals("Первый снег", screen.order("Первый снег", "Северное сияние", "Harbor Lights", "Low Tide").first())
    }

    @Test
    fun searchShowsEveryKindTheChipsNarrowItAndClearingEmptiesThePage() {
        val screen = signedIn()
        screen.tap("Поиск")
        // Typing ор shows results of every kind. The chip checks below pin which is which: Огни
        // города is a track, Без слов an album, Оркестр Тишины an artist and Дорога a playlist.
        screen.type("ор")
        screen.expect(screen.sees("Огни города") && screen.sees("Оркестр Тишины") && screen.sees("Без слов") && screen.sees("Дорога"))
        screen.tap("Треки")
        screen.expect(screen.sees("Огни города") && screen.lacks("Дорога") && screen.lacks("Без слов"))
        screen.tap("Альбомы")
        screen.expect(screen.sees("Без слов") && screen.lacks("Огни города") && screen.lacks("Дорога"))
        screen.tap("Исполнители")
        screen.expect(screen.sees("Оркестр Тишины") && screen.lacks("Без слов") && screen.lacks("Пауза"))
        screen.tap("Плейлисты")
        screen.expect(screen.sees("Дорога") && screen.lacks("Оркестр Тишины"))
        // Все is chosen again before the next query, so the empty result below cannot come from a
        // chip filter.
        screen.tap("Все")
        screen.type("zzz")
        screen.expect(screen.sees("Ничего не найдено"))
        screen.tap("Очистить поиск")
        // Clearing returns the page to its prompt, not to an empty result list.
        screen.expect(screen.sees("Найдите музыку") && screen.lacks("Огни города"))
    }

    @Test
    fun libraryCategoriesListWhatTheHubHolds() {
        val screen = signedIn()
        screen.tap("Коллекция")
        // The expected rows for each category. For Скачано the only text is the empty-state
        // message, since nothing is downloaded in this test.
        val expected = listOf(
            "Мне нравится" to listOf("Ледяной дом", "Low Tide", "Первый снег"),
            "Плейлисты" to listOf("Утро", "Дорога"),
            "Альбомы" to listOf("Зимние огни", "Tidal Lines", "Без слов"),
            "Исполнители" to listOf("Северный Ветер", "Lumen Drift", "Оркестр Тишины"),
            "Чарты" to listOf("Топ России", "Новинки"),
            "Жанры" to listOf("Эмбиент", "Поп"),
            "Скачано" to listOf("Здесь пока пусто"),
        )
        // Each check runs right after its own category's tap, so a row found here shows under the
        // category just opened. Rows from earlier categories are not checked as gone.
        for ((category, items) in expected) {
            screen.tap(category)
            items.forEach { assertTrue("$category: $it", screen.sees(it)) }
        }
        // After the loop Скачано is open, so Топ России from Чарты must be gone, and Boris mix
        // must show nowhere.
        screen.expect(screen.lacks("Boris mix") && screen.lacks("Топ России"))
    }

    @Test
    fun cardsOpenTheirPagesAndBackReturnsToTheTabThenHome() {
        val screen = signedIn()
        screen.tap("Зимние огни")
        // The album page replaces the home content, so the mix heading is gone.
        screen.expect(screen.sees("Огни города") && screen.lacks("Микс дня"))
        // Each tab keeps its own open page.
        screen.tap("Коллекция")
        screen.tap("Главная")
        // Back on Главная, the album page opened earlier is still there instead of the home page.
        screen.expect(screen.sees("Огни города"))
        screen.tap("Назад")
        screen.expect(screen.sees("Микс дня"))
        screen.tap("Показать все")
        screen.expect(screen.sees("Метель") && screen.lacks("Альбомы"))
        screen.back()
        screen.tap("Коллекция")
        screen.tap("Исполнители")
        screen.tap("Lumen Drift")
        // shows scrolls the artist page until Tidal Lines appears, since it may sit below the
        // artist's tracks.
        screen.expect(screen.sees("Low Tide") && screen.shows("Tidal Lines"))
        screen.tap("Tidal Lines")
        // Night Glass shows on the artist page but not on this album, so its absence proves the
        // album page replaced the artist page. The back below brings it again.
        screen.expect(screen.sees("Glass Harbor") && screen.lacks("Night Glass"))
        screen.back()
        screen.expect(screen.sees("Night Glass"))
        screen.back()
        screen.expect(screen.sees("Оркестр Тишины"))
        screen.tap("Чарты")
        screen.tap("Топ России")
        screen.expect(screen.sees("Метель"))
        screen.back()
        // The first back closes the chart page. The second leaves the Коллекция tab and lands on
        // Главная with the mix.
        screen.back()
        screen.expect(screen.sees("Микс дня"))
    }

    @Test
    fun filterAndSortTheOpenList() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Плейлисты")
        screen.tap("Утро")
        screen.expect(screen.sees("Harbor Lights"))
        val titles = arrayOf("Первый снег", "Low Tide", "Night Glass", "Harbor Lights")
        screen.tap("По названию")
        // Sorting by title puts the Latin titles before the Cyrillic one: Harbor Lights, Low Tide,
        // Night Glass, then Первый снег.
        assertEquals(listOf("Harbor Lights", "Low Tide", "Night Glass", "Первый снег"), screen.order(*titles))
        screen.tap("По исполнителю")
        // Sorting by artist gives a different order from sorting by title, with Night Glass first.
        assertEquals(listOf("Night Glass", "Low Tide", "Harbor Lights", "Первый снег"), screen.order(*titles))
        screen.tap("Filter this list")
        screen.type("glass")
        // The lowercase glass matches Night Glass, leaving it as the only row of the four.
        assertEquals(listOf("Night Glass"), screen.order(*titles))
        // Another page has its own filter; this one keeps it.
        screen.tap("Назад")
        screen.tap("Дорога")
        screen.expect(screen.sees("Огни города"))
        screen.tap("Назад")
        screen.tap("Утро")
        // Back on Утро, the glass filter still applies: Night Glass shows and Low Tide does not.
        screen.expect(screen.sees("Night Glass") && screen.lacks("Low Tide"))
        screen.type("zzz")
        screen.expect(screen.sees("Ничего не найдено"))
        screen.tap("Очистить поиск")
        // Clearing the filter brings all four titles back.
        assertEquals(4, screen.order(*titles).size)
    }

    @Test
    fun refreshReloadsAFailedPageAndRetryLoadsOneTheHubCouldNotServe() {
        val screen = signedIn()
        hub.setAvailable(false)
        screen.tap("Коллекция")
        screen.tap("Альбомы")
        // With the hub down, opening Альбомы shows the retry text instead of the list.
        screen.expect(screen.sees("Попробуйте ещё раз"))
        hub.setAvailable(true)
        screen.tap("Попробуйте ещё раз")
        screen.expect(screen.sees("Зимние огни"))
        screen.tap("Плейлисты")
        screen.tap("Утро")
        screen.expect(screen.sees("Harbor Lights"))
        screen.tap("Назад")
        hub.setAvailable(false)
        screen.tap("Утро")
        // Утро loaded before, so with the hub down its tracks still show, along with an Обновить
        // action that shows scrolls to.
        screen.expect(screen.shows("Обновить") && screen.sees("Harbor Lights"))
        hub.setAvailable(true)
        // The log is cleared so the check below proves that this Обновить tap fetched the
        // playlist.
        hub.clearRequests()
        screen.tap("Обновить")
        screen.expect(screen.sees("Harbor Lights"))
        // Утро is fetched as playlist 11.
        assertTrue("GET /api/playlists/11" in hub.requests())
        screen.expect(screen.lacks("Обновить"))
    }

    @Test
    fun aPageTheHubNowDeniesShowsAccessDeniedWithoutItsOldTracks() {
        // Signs in as boris, since anna's hub write below takes this account's access away.
        val screen = launch().also { it.signIn("boris") }
        screen.tap("Коллекция")
        screen.tap("Плейлисты")
        screen.tap("Дорога")
        screen.expect(screen.sees("Огни города"))
        screen.tap("Назад")
        // Anna removes user 2 from playlist 12, Дорога, while boris's app still holds its tracks
        // from the first visit.
        hub.write("anna", "DELETE", "/api/playlists/12/access/2", "{}")
        screen.tap("Дорога")
        // Reopening the playlist must show the denial and drop the tracks loaded before.
        screen.expect(screen.sees("Нет доступа") && screen.lacks("Огни города"))
    }

    @Test
    fun sharedTrackLinkOpensTheTrackOrTellsItIsUnavailableOrDenied() {
        val screen = launch()
        // A link that arrives signed out opens once signed in; one that does not parse is ignored.
        screen.open("https://music.example/open?ref=hm:107")
        screen.signIn()
        screen.expect(screen.sees("Пауза") && screen.sees("Оркестр Тишины"))
        // The log is cleared so the check below can prove the malformed link made no /api/links/
        // request.
        hub.clearRequests()
        screen.open("https://music.example/open?ref=hm:101&t=x")
        screen.expect(screen.sees("Пауза") && hub.requests().none { it.startsWith("GET /api/links/") })
        screen.open("https://music.example/open?ref=hm:999")
        // An unknown ref gets its own message, not the player and not the generic server-down
        // text.
        screen.expect(screen.sees("Трек по ссылке недоступен") && screen.lacks("Пауза") && screen.lacks("Сервер недоступен"))
        // The unavailable status is set to 403 before the hub is turned off, so the link lookup
        // meets a denial.
        hub.setUnavailableStatus(403)
        hub.setAvailable(false)
        screen.open("https://music.example/open?ref=hm:101")
        screen.expect(screen.sees("Нет доступа"))
        // hm:101 is Первый снег, whose title must not show after the denial.
        assertFalse(screen.texts().contains("Первый снег"))
    }
}
