package ru.obsaro.veyro

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import device.Screen
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Downloads through DownloadWorker from the hub replacement, and what the phone keeps for offline use. */
class OfflineTest : AppTest() {

    private fun Screen.music(): List<String> = File(activity.filesDir, "music").list()?.filter { it.endsWith(".audio") }.orEmpty()

    /** Signs in and opens Коллекция → Плейлисты → [playlist]. */
    private fun Screen.playlist(playlist: String) {
        signIn()
        tap("Коллекция")
        tap("Плейлисты")
        tap(playlist)
    }

    /** Downloads the open page from its header and waits for its four tracks. */
    private fun Screen.downloadAll() {
        tap("Скачать всё")
        expect(downloaded(4))
    }

    /** Waits until [count] rows of the open list show the downloaded mark. */
    private fun Screen.downloaded(count: Int) = until(20.0) { texts().count { it == "Скачано" } >= count }

    /** The refs of the audio the hub served, each marked when it was asked for without X-Veyro-Prefetch. */
    private fun streams(): List<String> = (hub.requestLog() as List<Any>).map { JSONObject(it.toString()) }
        .filter { it.optString("path").startsWith("/api/listen/stream") }
        .map { it.optString("path").substringAfter("ref=").substringBefore('&').replace("%3A", ":") + if (it.optBoolean("prefetch")) "" else " (no prefetch)" }

    @Test
    fun downloadsAPageOneTrackAndTheSelectedTracks() {
        val screen = launch()
        screen.playlist("Утро")
        screen.downloadAll()
        assertEquals(listOf("dz:3001", "hm:101", "hm:104", "hm:106"), streams().sorted())
        screen.back()
        screen.tap("Дорога")
        // One track from its menu, then two through the selection bar.
        screen.tap("Действия с треком")
        screen.tap("Скачать трек")
        screen.expect(screen.downloaded(1))
        screen.tap("Выбрать треки")
        screen.tap("Пауза")
        screen.tap("Glass Harbor")
        screen.tap("Скачать выбранные")
        screen.expect(screen.downloaded(3))
        assertEquals(7, screen.music().size)
        screen.back()
        screen.tap("Скачано")
        screen.expect(screen.sees("4 из 4 · 0 МБ"))
        // The selected tracks join the single track's card under its own name.
        screen.expect(screen.sees("3 из 3 · 0 МБ") && screen.sees("Отдельные треки"))
    }

    @Test
    fun aFailedDownloadTellsWhyAndRetryRequeuesIt() {
        hub.setStreamStatus("hm:105", 404)
        hub.setStreamCutAfter("hm:107", 100)
        val screen = launch()
        screen.playlist("Дорога")
        screen.tap("Скачать всё")
        // The cut track makes the work retry after a backoff (run at once here) until its attempts
        // run out; the missing one fails at once when its turn comes.
        val work = WorkManager.getInstance(screen.activity)
        screen.expect(screen.until(90.0) {
            work.runDelayedNow()
            screen.texts().containsAll(listOf("Трек недоступен для загрузки", "Ошибка загрузки. Повторите попытку."))
        })
        assertEquals(2, screen.music().size)
        hub.setStreamStatus("hm:105", 0)
        hub.setStreamCutAfter("hm:107", -1)
        screen.back()
        screen.tap("Скачано")
        // The cut transfers made the hub look unreachable for a while; retrying waits for it.
        screen.expect(screen.until(20.0) { "Нет подключения к серверу" !in screen.texts() })
        screen.tap("Повторить загрузки")
        screen.tap("Дорога")
        screen.expect(screen.downloaded(4))
        assertFalse(screen.texts().contains("Трек недоступен для загрузки"))
    }

    @Test
    fun removesATrackACollectionAndEverything() {
        val screen = launch()
        screen.playlist("Утро")
        screen.downloadAll()
        screen.back()
        screen.tap("Дорога")
        screen.downloadAll()
        assertEquals(8, screen.music().size)
        // One track from the phone.
        screen.tap("Действия с треком")
        screen.tap("Удалить с телефона")
        screen.expect(screen.sees("Трек удалён"))
        assertEquals(7, screen.music().size)
        // A collection, confirmed.
        screen.back()
        screen.tap("Скачано")
        screen.tap("Удалить коллекцию")
        screen.tap("Удалить")
        screen.wait(1.0)
        assertEquals(1, screen.texts().count { it == "Удалить коллекцию" })
        assertEquals(4, screen.music().size)
        // Everything, from the profile, confirmed.
        screen.tap("Профиль")
        screen.tap("Удалить загрузки")
        screen.tap("Удалить")
        screen.wait(1.0)
        assertEquals(0, screen.music().size)
        assertFalse(screen.texts().contains("Удалить загрузки"))
    }

    @Test
    fun offlineTheDownloadsPlayFromThePhoneWithTheirSavedLyricsAndTheQueueGoesOnLater() {
        val screen = launch()
        screen.playlist("Утро")
        screen.downloadAll()
        screen.back()
        screen.tap("Дорога")
        hub.setAvailable(false)
        screen.tap("Скачать всё")
        screen.expect(screen.sees("Нет подключения к серверу", 30.0))
        screen.back()
        screen.tap("Скачано")
        screen.expect(screen.sees("4 из 4 · 0 МБ"))
        screen.expect(screen.sees("0 из 4 · 0 МБ"))
        screen.tap("Утро")
        hub.clearRequests()
        screen.tap("Первый снег")
        screen.expect(screen.until(20.0) { screen.model().player.value.playing })
        assertTrue(hub.requests().none { it.contains("/api/listen/stream") })
        // The saved lyrics, in the offline dialog over the player.
        screen.back()
        screen.tap("Первый снег")
        screen.press("Текст песни")
        screen.expect(screen.sees("Первый снег ложится тихо", 15.0))
        screen.tap("Закрыть")
        assertFalse(screen.texts().contains("Первый снег ложится тихо"))
        assertFalse(screen.model().lyricsOpen.value)
        // The queued collection is fetched once the hub answers again.
        hub.setAvailable(true)
        screen.expect(screen.untilHubBack(90.0) { screen.music().size == 8 })
    }

    @Test
    fun queuedDownloadsGoOnAfterSigningInAgain() {
        val screen = launch()
        screen.playlist("Утро")
        hub.revokeSessions("anna")
        screen.tap("Скачать всё")
        screen.expect(screen.sees("Требуется вход", 20.0))
        assertEquals(0, screen.music().size)
        screen.tap("Войти")
        screen.tap("Логин")
        screen.type("anna")
        screen.tap("Пароль")
        screen.type("anna-pass")
        // The sheet's button, below the banner's.
        compose.onAllNodes(hasText("Войти")).onLast().performClick()
        screen.expect(screen.downloaded(4))
        assertEquals(4, screen.music().size)
    }

    @Test
    fun theDownloadNotificationOpensTheDownloads() {
        val screen = launch()
        screen.playlist("Утро")
        // The notification shows while the worker runs, so it is looked for at once.
        compose.onAllNodes(hasContentDescription("Скачать всё")).onFirst().performClick()
        val manager = shadowOf(screen.activity.getSystemService(NotificationManager::class.java))
        var notification = manager.getNotification(80)
        val end = System.nanoTime() + 20_000_000_000L
        while (notification == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            notification = manager.getNotification(80)
        }
        screen.expect(screen.downloaded(4))
        screen.tap("Профиль")
        screen.controller.newIntent(shadowOf(notification!!.contentIntent).savedIntent)
        screen.settle()
        screen.expect(screen.sees("Повторить загрузки"))
        screen.expect(screen.sees("4 из 4 · 0 МБ"))
    }
}
