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
    private fun Screen.model() = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(activity) as MusicViewModel

    private fun Screen.music(): List<String> = File(activity.filesDir, "music").list()?.filter { it.endsWith(".audio") }.orEmpty()

    /** Signs in and opens Коллекция → Плейлисты → [playlist]. */
    private fun Screen.playlist(playlist: String) {
        signIn()
        tap("Коллекция")
        tap("Плейлисты")
        tap(playlist)
    }

    /** Waits up to [seconds] for [done]. */
    private fun Screen.until(seconds: Double = 20.0, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            if (done()) return true
            settle(2)
        }
        return false
    }

    /** Waits until [count] rows of the open list show the downloaded mark. */
    private fun Screen.downloaded(count: Int) = until { texts().count { it == "Скачано" } >= count }

    /** The refs of the audio the hub served, each marked when it was asked for without X-Veyro-Prefetch. */
    private fun streams(): List<String> = (hub.requestLog() as List<Any>).map { JSONObject(it.toString()) }
        .filter { it.optString("path").startsWith("/api/listen/stream") }
        .map { it.optString("path").substringAfter("ref=").substringBefore('&').replace("%3A", ":") + if (it.optBoolean("prefetch")) "" else " (no prefetch)" }

    @Test
    fun downloadsAPageOneTrackAndTheSelectedTracks() {
        val screen = launch()
        screen.playlist("Утро")
        screen.tap("Скачать всё")
        assertTrue(screen.downloaded(4))
        assertEquals(listOf("dz:3001", "hm:101", "hm:104", "hm:106"), streams().sorted())
        screen.back()
        screen.tap("Дорога")
        // One track from its menu, then two through the selection bar.
        screen.tap("Действия с треком")
        screen.tap("Скачать трек")
        assertTrue(screen.downloaded(1))
        screen.tap("Выбрать треки")
        screen.tap("Пауза")
        screen.tap("Glass Harbor")
        screen.tap("Скачать выбранные")
        assertTrue(screen.downloaded(3))
        assertEquals(7, screen.music().size)
        screen.back()
        screen.tap("Скачано")
        assertTrue(screen.sees("4 из 4 · 0 МБ"))
        assertTrue(screen.sees("3 из 3 · 0 МБ"))
    }

    @Test
    fun aFailedDownloadTellsWhyAndRetryRequeuesIt() {
        hub.setStreamStatus("hm:105", 404)
        hub.setStreamCutAfter("hm:107", 100)
        val screen = launch()
        screen.playlist("Дорога")
        screen.tap("Скачать всё")
        assertTrue(screen.sees("Трек недоступен для загрузки", 20.0))
        // The cut track is retried after a backoff (run at once here) until its attempts run out.
        val work = WorkManager.getInstance(screen.activity)
        assertTrue(screen.until(60.0) {
            work.runDelayedNow()
            screen.texts().contains("Ошибка загрузки. Повторите попытку.")
        })
        assertEquals(2, screen.music().size)
        hub.setStreamStatus("hm:105", 0)
        hub.setStreamCutAfter("hm:107", -1)
        screen.back()
        screen.tap("Скачано")
        // The cut transfers made the hub look unreachable for a while; retrying waits for it.
        assertTrue(screen.until { "Нет подключения к серверу" !in screen.texts() })
        screen.tap("Повторить загрузки")
        screen.tap("Дорога")
        assertTrue(screen.downloaded(4))
        assertFalse(screen.texts().contains("Трек недоступен для загрузки"))
    }

    @Test
    fun removesATrackACollectionAndEverything() {
        val screen = launch()
        screen.playlist("Утро")
        screen.tap("Скачать всё")
        assertTrue(screen.downloaded(4))
        screen.back()
        screen.tap("Дорога")
        screen.tap("Скачать всё")
        assertTrue(screen.downloaded(4))
        assertEquals(8, screen.music().size)
        // One track from the phone.
        screen.tap("Действия с треком")
        screen.tap("Удалить с телефона")
        assertTrue(screen.sees("Трек удалён"))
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
        screen.tap("Скачать всё")
        assertTrue(screen.downloaded(4))
        screen.back()
        screen.tap("Дорога")
        hub.setAvailable(false)
        screen.tap("Скачать всё")
        assertTrue(screen.sees("Нет подключения к серверу", 30.0))
        screen.back()
        screen.tap("Скачано")
        assertTrue(screen.sees("4 из 4 · 0 МБ"))
        assertTrue(screen.sees("0 из 4 · 0 МБ"))
        screen.tap("Утро")
        hub.clearRequests()
        screen.tap("Первый снег")
        assertTrue(screen.until { screen.model().player.value.playing })
        assertTrue(hub.requests().none { it.contains("/api/listen/stream") })
        // The saved lyrics, in the offline dialog over the player.
        screen.back()
        screen.tap("Первый снег")
        screen.tap("Текст песни")
        assertTrue(screen.sees("Первый снег ложится тихо"))
        screen.tap("Закрыть")
        assertFalse(screen.texts().contains("Первый снег ложится тихо"))
        assertFalse(screen.model().lyricsOpen.value)
        // The queued collection is fetched once the hub answers again.
        hub.setAvailable(true)
        assertTrue(screen.until(90.0) { screen.music().size == 8 })
    }

    @Test
    fun queuedDownloadsGoOnAfterSigningInAgain() {
        val screen = launch()
        screen.playlist("Утро")
        hub.revokeSessions("anna")
        screen.tap("Скачать всё")
        assertTrue(screen.sees("Требуется вход", 20.0))
        assertEquals(0, screen.music().size)
        screen.tap("Войти")
        screen.tap("Логин")
        screen.type("anna")
        screen.tap("Пароль")
        screen.type("anna-pass")
        // The sheet's button, below the banner's.
        compose.onAllNodes(hasText("Войти")).onLast().performClick()
        assertTrue(screen.downloaded(4))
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
        assertTrue(screen.downloaded(4))
        screen.tap("Профиль")
        screen.controller.newIntent(shadowOf(notification!!.contentIntent).savedIntent)
        screen.settle()
        assertTrue(screen.sees("Повторить загрузки"))
        assertTrue(screen.sees("4 из 4 · 0 МБ"))
    }
}
