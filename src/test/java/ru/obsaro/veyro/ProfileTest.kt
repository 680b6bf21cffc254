/*
 * Profile screen tests. One checks that the diagnostics report, saved while the hub returns 503,
 * goes to a chooser through a content URI and lists the recorded failure. The other checks that
 * the AMOLED switch makes part of the screen pure black and that this survives a restart, measured
 * from a screenshot.
 */
package ru.obsaro.veyro

import device.Browser
import device.Screen
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTest() {
    @Test
    fun saveDiagnosticsSharesTheReportWithTheRecentRecordsThroughTheFileProvider() {
        Browser.printed.clear()
        // Clearing both records means the report and the printed output come only from this test.
        Diagnostics.clear()
        val screen = signedIn()
        hub.setUnavailableStatus(503)
        // Making the hub fail gives the report a failure record to include.
        hub.setAvailable(false)
        screen.tap("Коллекция")
        screen.tap("Профиль")
        screen.tap("Сохранить диагностику")
        val shared = Browser.printed.indexOf("shared: content://ru.obsaro.veyro.files/diagnostics/veyro-diagnostics.txt")
        // The line just before the shared URI must be the chooser intent.
        assertTrue(Browser.printed[shared - 1].startsWith("intent: android.intent.action.CHOOSER"))
        // The report's lines follow the share line.
        val report = Browser.printed.drop(shared + 1)
        assertEquals(listOf("  Veyro 2.2.11 (2002011)", "  Android API 35"), report.take(2))
        assertTrue(report.toString(), report.any { it.endsWith(" read HttpFailure HTTP 503") })
    }

    @Test
    fun amoledSwitchTurnsTheThemeBlackAndKeepsItAfterARestart() {
        val screen = launch()
        screen.tap("Профиль")
        // With the usual theme not a single pixel is pure black.
        assertEquals(0.0, screen.black(), 0.0)
        screen.tap("Чёрная тема (AMOLED)")
        assertTrue(screen.black() > 0.2)
        screen.restart()
        assertTrue(screen.black() > 0.2)
    }

    /** The share of the screen that is pure black: the AMOLED background (the usual one is not). */
    private fun Screen.black(): Double {
        val file = File.createTempFile("screen", ".png")
        shot(file.path)
        val image = ImageIO.read(file).also { file.delete() }
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // The mask drops the alpha byte so only the colour is compared. For example, 250 black
        // pixels out of 1000 gives 0.25.
        return pixels.count { (it and 0xffffff) == 0 }.toDouble() / pixels.size
    }
}
