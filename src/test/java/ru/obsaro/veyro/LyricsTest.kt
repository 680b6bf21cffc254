package ru.obsaro.veyro

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.text.TextLayoutResult
import device.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The lyrics of the playing track, from the hub replacement's /api/lyrics, in the full player. */
class LyricsTest : AppTest() {

    /** The colour a shown text is drawn in. */
    private fun color(text: String): Color {
        val node = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().first()
        val layout = ArrayList<TextLayoutResult>()
        node.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layout)
        return layout.first().layoutInput.style.color
    }

    /** Signs in, plays [track] from Коллекция → Плейлисты → [playlist] and opens the full player. */
    private fun Screen.play(playlist: String, track: String) {
        signIn()
        tap("Коллекция")
        tap("Плейлисты")
        tap(playlist)
        tap(track)
        wait(1.0)
        back()
        // The mini player is all that still shows the track.
        tap(track)
    }

    @Test
    fun syncedLyricsFollowThePositionATapSeeksAndTheSwitchShowsThePlainText() {
        val screen = launch()
        screen.play("Утро", "Первый снег")
        screen.press("Текст песни")
        screen.expect(screen.sees("Первый снег ложится тихо"))
        screen.expect(screen.sees("Источник: hub"))
        // Seeking to the third line marks it as current; the others stay muted.
        screen.press("Город спит и ждёт рассвета")
        screen.wait(0.5)
        screen.expect(screen.model().controller!!.currentPosition >= 6_200)
        val current = color("Город спит и ждёт рассвета")
        assertFalse(current == color("На пустые крыши"))
        assertEquals(color("На пустые крыши"), color("Мы его услышим"))
        // The switch shows the plain text instead of the lines.
        screen.press("Синхронный текст")
        screen.expect(screen.sees("Первый снег ложится тихо\nНа пустые крыши\nГород спит и ждёт рассвета\nМы его услышим"))
        assertFalse(screen.texts().contains("На пустые крыши"))
    }

    @Test
    fun plainInstrumentalAndMissingLyricsFromTheTrackMenu() {
        val screen = signedIn()
        screen.tap("Коллекция")
        screen.tap("Плейлисты")
        screen.tap("Дорога")
        screen.tap("Огни города")
        screen.wait(1.0)
        // The playing track's menu opens the player on the lyrics.
        screen.tap("Действия с треком")
        screen.press("Текст песни")
        screen.expect(screen.sees("Огни города горят до утра\nИ нам с тобой не спится"))
        assertFalse(screen.texts().contains("Синхронный текст"))
        screen.press("Следующий трек")
        screen.press("Следующий трек")
        screen.expect(screen.sees("Инструментальная композиция"))
        screen.press("Следующий трек")
        screen.expect(screen.sees("Текст не найден"))
        // A shared link closes the player; the track menu opens it on the lyrics again.
        screen.open("https://music.example/open?ref=hm%3A105")
        screen.menu("Glass Harbor")
        screen.press("Текст песни")
        screen.expect(screen.sees("Текст не найден"))
    }
}
