package ru.obsaro.veyro

import device.Browser
import device.Screen
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTest() {
    @Test
    fun saveDiagnosticsSharesTheReportThroughTheFileProvider() {
        Browser.printed.clear()
        val screen = launch()
        screen.tap("Профиль")
        screen.tap("Сохранить диагностику")
        println(Browser.printed)
        val shared = Browser.printed.indexOf("shared: content://ru.obsaro.veyro.files/diagnostics/veyro-diagnostics.txt")
        assertTrue(shared > 0)
        assertEquals("intent: android.intent.action.CHOOSER  android.intent.extra.INTENT", Browser.printed[shared - 1])
        assertEquals(listOf("  Veyro 2.2.11 (2002011)", "  Android API 35"), Browser.printed.subList(shared + 1, shared + 3))
    }

    @Test
    fun amoledSwitchTurnsTheThemeBlackAndKeepsItAfterARestart() {
        val screen = launch()
        screen.tap("Профиль")
        assertNotEquals(0x000000, screen.background())
        screen.tap("Чёрная тема (AMOLED)")
        assertEquals(0x000000, screen.background())
        screen.restart()
        assertEquals(0x000000, screen.background())
    }

    /** The colour at the screen's right edge, halfway down: the theme's background. */
    private fun Screen.background(): Int {
        val file = File.createTempFile("screen", ".png")
        shot(file.path)
        val image = ImageIO.read(file).also { file.delete() }
        return image.getRGB(image.width - 2, image.height / 2) and 0xffffff
    }
}
