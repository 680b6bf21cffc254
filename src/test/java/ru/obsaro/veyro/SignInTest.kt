/*
 * Tests sign-in and session handling end to end against the test hub, from password and browser
 * single sign-on through restarts, sign-out and loss of connection. Each test drives the UI
 * through a Screen, by tapping visible texts and waiting with sees or until, and then checks two
 * things: what the screen shows and which requests the hub recorded. The hub records each request
 * as a "METHOD path" string. Process restarts are simulated by restartProcess, which rebuilds the
 * app's connection and session singletons inside Screen.restart.
 */
package ru.obsaro.veyro

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import device.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signInWithPasswordShowsTheUserInTheProfile() {
        val screen = signedIn()
        screen.tap("Профиль")
        assertTrue(screen.sees("Анна Смирнова"))
    }

    @Test
    fun wrongPasswordShowsTheLocalSignInErrorAndNoAccount() {
        val screen = launch()
        // Any password other than the account's is refused; the error is shown on the sign-in
        // form, and cancelling returns to the welcome entry.
        screen.signIn(password = "wrong")
        assertTrue(screen.sees("Неверный логин или пароль"))
        screen.tap("Отмена")
        assertTrue(screen.sees("Войти в Veyro"))
    }

    @Test
    fun signInEntryShowsTheOptionsTheHubOffers() {
        val screen = launch()
        screen.tap("Войти в Veyro")
        assertTrue(screen.sees("Войти через единый вход"))
        assertTrue(screen.sees("Логин") && screen.sees("Пароль"))
        // The options on the entry page come from the hub, so the request that fetched them must
        // appear in its log.
        assertTrue("GET /api/auth/options" in hub.requests())
    }

    @Test
    fun optionsFromAHubThatDoesNotAnswerShowItUnavailableAndRetryLoadsThem() {
        hub.setAvailable(false)
        val screen = launch()
        screen.tap("Войти в Veyro")
        assertTrue(screen.sees("Сервер входа недоступен"))
        // texts() is read directly so that the absence of the single sign-on option is checked
        // against what is on screen now.
        assertFalse(screen.texts().contains("Войти через единый вход"))
        hub.setAvailable(true)
        screen.tap("Повторить")
        assertTrue(screen.sees("Войти через единый вход"))
    }

    @Test
    fun browserSignInCompletesAndShowsTheUserInTheProfile() {
        hub.setSsoUser("boris")
        val screen = launch()
        screen.tap("Войти в Veyro")
        screen.tap("Войти через единый вход")
        // Gives the browser round trip and the token exchange time to finish before the profile is
        // opened.
        screen.wait(1.0)
        screen.tap("Профиль")
        assertTrue(screen.sees("Борис Ковалёв"))
        assertTrue("POST /api/auth/native/exchange" in hub.requests())
    }

    @Test
    fun browserSignInCancelledOnTheSignInPageShowsItCancelledAndDropsTheTransaction() {
        hub.setSsoError("authorization_cancelled")
        val screen = launch()
        screen.tap("Войти в Veyro")
        screen.tap("Войти через единый вход")
        assertTrue(screen.sees("Вход отменён"))
        // until polls, because the cancel request may reach the hub after the cancelled message is
        // already shown.
        assertTrue(screen.until { "POST /api/auth/native/cancel" in hub.requests() })
        assertFalse("POST /api/auth/native/exchange" in hub.requests())
    }

    @Test
    fun restartWithAStoredSessionStaysSignedInAfterTheHubConfirmsIt() {
        val screen = signedIn()
        // The log is cleared first, so the /api/auth/me request at the end can only come from the
        // restarted app confirming its stored session.
        hub.clearRequests()
        screen.restartProcess()
        screen.tap("Профиль")
        assertTrue(screen.sees("Анна Смирнова"))
        assertTrue("GET /api/auth/me" in hub.requests())
    }

    @Test
    fun restartWithASessionTheHubRevokedAsksToSignInAgain() {
        val screen = signedIn()
        hub.revokeSessions("anna")
        screen.restartProcess()
        assertTrue(screen.sees("Требуется вход"))
    }

    @Test
    fun signOutFromTheProfileShowsTheWelcomeAndEndsTheHubSession() {
        val screen = signedIn()
        screen.tap("Профиль")
        screen.tap("Выйти")
        assertTrue(screen.sees("Выйти из аккаунта?"))
        // The dialog's confirm button carries the same text as the profile's sign-out entry. The
        // unmerged tree exposes the text inside the button, and the test takes the dialog's button
        // to be the last match.
        compose.onAllNodes(hasText("Выйти"), useUnmergedTree = true).onLast().performClick()
        assertTrue(screen.sees("Войти в Veyro"))
        assertTrue(screen.until { "POST /api/auth/logout" in hub.requests() })
    }

    @Test
    fun hubNotAnsweringShowsTheBannerUntilTheProbeFindsItAgain() {
        val screen = signedIn()
        hub.setAvailable(false)
        screen.tap("Коллекция")
        assertTrue(screen.sees("Нет подключения к серверу"))
        hub.setAvailable(true)
        assertTrue(screen.untilHubBack(90.0) { "Нет подключения к серверу" !in screen.texts() })
        assertTrue(hub.requests().any { it.startsWith("GET /healthz") })
    }

    /** The process ends and starts again: the app's singletons are built anew from what it stored. */
    private fun Screen.restartProcess() = restart {
        // The order matters: the connection is stopped, the session manager is rebuilt from stored
        // state, and only then is the connection started, so it runs against the reloaded session.
        HubConnection.stop()
        HubSessionManager.initialize(activity.application)
        HubConnection.start(activity.application)
    }
}
