/*
 * Tests the in-app update path against the hub's latest-release answer, starting from a check made
 * from the profile or on return to the foreground. The path then runs through the update notice,
 * the install-permission step, the download and its checks, and the handoff of the APK to the
 * system installer. Intents the app starts are observed through Browser.printed, which is cleared
 * before each test so that one test's intents cannot satisfy another's assertions. The last two
 * tests call UpdatePolicy directly, to cover its URL and identity rules case by case.
 */
package ru.obsaro.veyro

import device.Browser
import device.Screen
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    /** The build's APK of this app with version 2.2.12 (2002012), signed like the installed app. */
    private val apk = Paths.get(System.getProperty("hub.keystore")).resolveSibling("update.apk")
    private val installer = "intent: android.intent.action.VIEW content://ru.obsaro.veyro.files/updates/veyro.apk application/vnd.android.package-archive"

    @Before
    fun clearPrinted() = Browser.printed.clear()

    private fun allowInstalls() = shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)

    private fun Screen.toFront() {
        // Drives the activity to the background and back to the front; the tests that use this
        // rely on that return to trigger a background update check.
        controller.pause().stop().restart().resume()
        settle()
    }

    @Test
    fun checkFromTheProfileSaysUpToDateWhenTheReleaseIsNotNewer() {
        // Release 2002011 is not newer than the installed app, so the check must report that the
        // app is up to date and show no notice.
        hub.setLatestRelease("2.2.11", 2002011, apk, null)
        val screen = launch()
        screen.tap("Профиль")
        screen.tap("Проверить обновления")
        assertTrue(screen.sees("Установлена последняя версия"))
        assertFalse(screen.texts().contains("Доступна версия 2.2.11"))
    }

    @Test
    fun checkFromTheProfileShowsTheNoticeAndInstallHandsTheCheckedApkToTheInstaller() {
        val screen = launch()
        // The release is published only after launch, so the app did not see it at startup.
        hub.setLatestRelease("2.2.12", 2002012, apk, null)
        screen.tap("Профиль")
        screen.tap("Проверить обновления")
        assertTrue(screen.sees("Доступна версия 2.2.12"))
        // The app may not install packages yet: the unknown-sources settings come first, nothing is downloaded.
        assertTrue(Browser.printed.contains("intent: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:ru.obsaro.veyro"))
        // Requests ending in -release.apk are APK downloads; none may happen, and the installer
        // may not be opened, before the user taps install.
        assertFalse(Browser.printed.contains(installer) || hub.requests().any { it.endsWith("-release.apk") })
        screen.tap("Установить")
        assertTrue(screen.until(10.0) { Browser.printed.contains(installer) })
        val handed = File(RuntimeEnvironment.getApplication().cacheDir, "updates/veyro.apk")
        // The file handed to the installer must be byte-for-byte identical to the release's APK.
        assertTrue(handed.readBytes().contentEquals(apk.toFile().readBytes()))
    }

    @Test
    fun apkFailingItsChecksIsNotHandedOn() {
        allowInstalls()
        val screen = launch()
        // The SHA-256 the release names is not the APK's.
        hub.setLatestRelease("2.2.12", 2002012, apk, "0".repeat(64))
        screen.tap("Профиль")
        screen.tap("Проверить обновления")
        assertTrue(screen.sees("Не удалось обновить приложение"))
        // The release names 2.2.13 while the APK inside is 2.2.12.
        hub.setLatestRelease("2.2.13", 2002013, apk, null)
        screen.tap("Проверить обновления")
        // Each of the two checks downloads the APK; the APK is rejected only after it has been
        // fetched, once for the hash and once for the version mismatch.
        assertTrue(screen.until(10.0) { hub.requests().count { it.endsWith("-release.apk") } == 2 })
        // Waits a moment, so that a late handoff to the installer would show up in the assertions
        // that follow.
        screen.wait(1.0)
        assertTrue(screen.sees("Не удалось обновить приложение"))
        assertFalse(Browser.printed.any { it.startsWith("intent: android.intent.action.VIEW") })
        // A rejected APK must not be left behind in the cache.
        assertFalse(File(RuntimeEnvironment.getApplication().cacheDir, "updates/veyro.apk").exists())
    }

    @Test
    fun backgroundCheckShowsTheNoticeAndDismissingKeepsThatVersionAway() {
        val screen = launch()
        hub.setLatestRelease("2.2.12", 2002012, apk, null)
        screen.toFront()
        assertTrue(screen.sees("Доступна версия 2.2.12"))
        screen.tap("Скрыть уведомление об обновлении")
        // Counts the latest-release requests, to prove that a fresh check ran after the notice was
        // dismissed.
        fun checks() = hub.requests().count { it.endsWith("/releases/latest") }
        val before = checks()
        screen.toFront()
        assertTrue(screen.until(10.0) { checks() > before })
        screen.wait(1.0)
        assertFalse(screen.texts().contains("Доступна версия 2.2.12"))
        hub.setLatestRelease("2.2.13", 2002013, apk, null)
        screen.toFront()
        assertTrue(screen.sees("Доступна версия 2.2.13"))
    }

    @Test
    fun assetsMustBePlainHttpsOnTheReleaseServer() {
        // Accepted: https on the release host, with the default port or an explicit 443. Rejected:
        // http, another port, another host, user info, a fragment, a space and null; each rejected
        // URL is also the assertion's message.
        assertTrue(UpdatePolicy.assetUrl("https://code.veyro.example/veyro/veyro-android/releases/download/v2.2.12/a.apk"))
        assertTrue(UpdatePolicy.assetUrl("https://code.veyro.example:443/attachments/a"))
        listOf(
            "http://code.veyro.example/a", "https://code.veyro.example:8443/a", "https://hub.example/a",
            "https://user@code.veyro.example/a", "https://code.veyro.example/a#b", "https://code.veyro.example/a b", null,
        ).forEach { assertFalse(it, UpdatePolicy.assetUrl(it)) }
    }

    @Test
    fun apkMustBeThisAppAtTheReleasedVersionWithTheInstalledSigners() {
        val signers = setOf("ab")
        // The first three arguments fix the expected package, version code and name; each
        // parameter here changes one field of the candidate APK. identity returns normally on a
        // match and throws IOException on any mismatch.
        fun identity(pkg: String = "ru.obsaro.veyro", code: Long = 2002012, name: String = "2.2.12", installed: Set<String> = signers, candidate: Set<String> = signers) =
            UpdatePolicy.identity("ru.obsaro.veyro", 2002012, "2.2.12", pkg, code, name, installed, candidate)
        // The baseline, with all fields matching, must not throw.
        identity()
        // Each case must throw: another package, a lower code, another name, other candidate
        // signers, or no signers at all. The last case shows that two equal empty signer sets are
        // still refused.
        listOf<() -> Unit>(
            { identity(pkg = "ru.obsaro.other") }, { identity(code = 2002011) }, { identity(name = "2.2.11") },
            { identity(candidate = setOf("cd")) }, { identity(installed = emptySet(), candidate = emptySet()) },
        ).forEach { assertThrows(IOException::class.java, it) }
    }
}
