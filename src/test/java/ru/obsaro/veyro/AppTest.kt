package ru.obsaro.veyro

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.session.MediaSessionService
import device.AppRunner
import device.Screen
import hub.HubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A fresh hub replacement and the app launched on MainActivity, as ./run starts them. */
@RunWith(AppRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createComposeRule()
    lateinit var hub: HubServer
    private val screens = ArrayList<Screen>()

    @Before
    fun freshHub() {
        hub = HubServer.fresh()
    }

    fun launch(): Screen = Screen(compose, Robolectric.buildActivity(MainActivity::class.java).setup()).also { screens += it; it.show() }

    /**
     * The app is closed as ./run closes it, so its view model and player end with the test and
     * none of its work reaches the next test, which runs in the same process.
     */
    @After
    fun close() {
        screens.forEach { runCatching { it.controller.pause().stop().destroy() } }
        // The playback service ends with the process too, so its own work (the resume event stream
        // among it) does not outlive the test; the media3 stand-in keeps it in its registry.
        val running = MediaSessionService::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as Map<*, *>
        synchronized(running) { running.values.toList() }.forEach { runCatching { (it as MediaSessionService).onDestroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app launched and signed in as [user]. */
    fun signedIn(user: String = "anna"): Screen = launch().also { it.signIn(user) }

    fun Screen.signIn(user: String = "anna", password: String = "$user-pass") {
        tap("Войти в Veyro")
        tap("Логин")
        type(user)
        tap("Пароль")
        type(password)
        tap("Войти")
        wait(1.0)
    }

    /** Waits up to [seconds] for [text] to show. */
    fun Screen.sees(text: String, seconds: Double = 5.0) = until(seconds) { texts().any { it == text } }

    fun Screen.lacks(text: String) = text !in texts()

    /** The texts among [names] on screen, in screen order. */
    fun Screen.order(vararg names: String) = texts().filter { it in names }.distinct()

    /** Waits up to [seconds] for [condition], letting the app run. */
    fun Screen.until(seconds: Double = 8.0, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            if (condition()) return true
            settle(1)
        }
        return condition()
    }

    /**
     * Waits as [until] does, moving the looper's clock a second each round: the hub probe's
     * backoff (up to 60 s) runs on that clock, so it passes however slow the machine.
     */
    fun Screen.untilHubBack(seconds: Double, condition: () -> Boolean) =
        until(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); condition() }

    /** Fails with what the screen shows; a test class may tell more. */
    open fun Screen.expect(ok: Boolean) = assertTrue(texts().joinToString(" | "), ok)

    /**
     * Clicks the last clickable node showing [text] (the one in a sheet or dialog over the page)
     * through its click action. The test window is 1024 x 768,
     * so the full player's square cover pushes its lower rows out of the window, where no pointer
     * reaches.
     */
    fun Screen.press(text: String) {
        compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Opens the track menu of the (first) row showing [title]. */
    fun Screen.menu(title: String) {
        val more = hasContentDescription("Действия с треком") and hasParent(hasText(title))
        reveal(title)
        expect(until(5.0) { compose.onAllNodes(more).fetchSemanticsNodes().isNotEmpty() })
        compose.onAllNodes(more).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle()
        expect(sees("Играть следующим"))
    }

    /** The view model MainActivity shows. */
    fun Screen.model() = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(activity) as MusicViewModel
}
