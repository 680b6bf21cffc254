/*
 * The device stand-in: the phone's screen and finger for ./run. Robolectric creates VeyroApp from
 * the manifest and launches MainActivity as Android would; this shows the activity's composition and
 * reads one command a line from stdin (tap, type, back, wait, open, shot, quit), printing the texts
 * on the screen after each. It also plays the browser for sign-in (Browser) and prints every intent
 * the app hands to Android. It holds no app logic.
 */
package device

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.content
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.obsaro.veyro.MainActivity

/** Drives one running MainActivity; tests use it too. */
class Screen(private val compose: ComposeContentTestRule, val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    fun show() {
        val content = checkNotNull(activity.content) { "MainActivity set no content" }
        compose.setContent { content() }
        settle()
    }

    /** Lets the main looper, background work and the composition catch up. */
    fun settle(rounds: Int = 8) {
        repeat(rounds) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            compose.waitForIdle()
            Browser.serve(activity)
        }
    }

    fun wait(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) settle(1)
        settle()
    }

    fun tap(text: String) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).onFirst().performClick()
        settle()
    }

    fun type(text: String) {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused()).fetchSemanticsNodes()
        (if (focused.isNotEmpty()) compose.onAllNodes(hasSetTextAction() and isFocused()) else compose.onAllNodes(hasSetTextAction()))
            .onFirst().performTextInput(text)
        settle()
    }

    fun back() {
        activity.onBackPressed()
        settle()
    }

    fun open(url: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        settle()
    }

    fun shot(file: String) {
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", File(file))
    }

    /** Every text and content description on screen (dialogs and sheets included), in tree order. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let(out::addAll)
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }
}

/**
 * The browser: an http(s) VIEW the app starts (a Custom Tab, an Auth Tab or a plain browser) is
 * fetched without following redirects; a redirect back to the app's callback is handed to the app
 * the way Android would (an Auth Tab's activity result, else a VIEW intent). Other intents are
 * printed.
 */
object Browser {
    val printed = ArrayList<String>()

    fun serve(activity: Activity) {
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult
            val intent = started?.intent ?: break
            val target = intent.data
            if (intent.action == Intent.ACTION_VIEW && target != null && target.scheme == "https" && intent.`package` != activity.packageName) {
                val redirect = follow(target.toString())
                if (redirect != null && redirect.startsWith(ru.obsaro.veyro.BuildConfig.AUTH_REDIRECT_URI)) {
                    if (started.requestCode >= 0) shadow.receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.parse(redirect)))
                    else activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).setPackage(activity.packageName))
                    continue
                }
            }
            val line = "intent: ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""} ${intent.extras?.keySet()?.joinToString() ?: ""}".trim()
            printed += line
            println(line)
        }
    }

    private fun follow(url: String): String? {
        var current = url
        repeat(4) {
            val connection = java.net.URL(current).openConnection() as java.net.HttpURLConnection
            connection.instanceFollowRedirects = false
            try {
                if (connection.responseCode !in 300..399) return null
                current = java.net.URL(java.net.URL(current), connection.getHeaderField("Location")).toString()
                if (!current.startsWith("https://hub.example/api/")) return current
            } finally {
                connection.disconnect()
            }
        }
        return null
    }
}

@RunWith(AppRunner::class)
class Device {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun run() {
        val screen = Screen(compose, Robolectric.buildActivity(MainActivity::class.java).setup())
        screen.show()
        print(screen)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            println("> $line")
            try {
                when (command) {
                    "tap" -> screen.tap(argument)
                    "type" -> screen.type(argument)
                    "back" -> screen.back()
                    "wait" -> screen.wait(argument.toDoubleOrNull() ?: 1.0)
                    "open" -> screen.open(argument)
                    "shot" -> screen.shot(argument)
                    "quit" -> break
                    else -> println("unknown command: $command")
                }
            } catch (error: Throwable) {
                println("failed: ${error.message?.lineSequence()?.firstOrNull()}")
            }
            print(screen)
        }
        screen.controller.pause().stop().destroy()
    }

    private fun print(screen: Screen) {
        println(screen.texts().joinToString(" | "))
        System.out.flush()
    }
}
