/*
 * The device stand-in: the phone's screen and finger for ./run. Robolectric creates VeyroApp from
 * the manifest and launches MainActivity as Android would; this shows the activity's composition
 * (and the Android dialogs the app shows over it) on a phone's portrait screen and reads one
 * command a line from stdin (tap, type, back, wait, open, shot, action, hub, quit), printing the
 * texts on the screen after each. It also starts the hub replacement, plays the browser for
 * sign-in (Browser, installed as a browser package with a Custom Tabs service) and prints every
 * intent the app hands to Android. It holds no app logic.
 */
@file:OptIn(ExperimentalTestApi::class)

package device

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.compose.content
import androidx.browser.customtabs.CustomTabsClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import hub.HubServer
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import ru.obsaro.veyro.MainActivity

/** Drives one running MainActivity; tests use it too. */
class Screen(private val compose: ComposeContentTestRule, controller: ActivityController<MainActivity>) {
    var controller = controller
        private set
    val activity: MainActivity get() = controller.get()
    private var shown by mutableStateOf<(@Composable () -> Unit)?>(null)

    init {
        Browser.install(activity)
        ShadowPackageArchives.installApp(activity)
    }

    fun show() {
        val first = shown == null
        shown = checkNotNull(activity.content) { "MainActivity set no content" }
        if (first) compose.setContent { shown?.invoke() }
        settle()
    }

    /**
     * The activity is destroyed and a new one launched in the same application, as after closing
     * the app's task; between the two runs whatever a test makes of the process (e.g. its end).
     */
    fun restart(between: () -> Unit = {}) {
        controller.pause().stop().destroy()
        between()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        show()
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

    /** Lets [seconds] of real time pass, the main looper's and the composition's clocks with it. */
    fun wait(seconds: Double) {
        val start = System.nanoTime()
        var clock = 0L
        while (clock < seconds * 1000) {
            settle(1)
            val now = (System.nanoTime() - start) / 1_000_000
            // The round moved the looper 40 ms; the rest of the real time passes on both clocks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clock - 40).coerceAtLeast(0)))
            compose.mainClock.advanceTimeBy(now - clock)
            clock = now
        }
        settle()
    }

    /**
     * Taps the [n]-th node showing [text] in the order a finger meets them: an Android dialog's
     * first (one the app shows itself lies over the composition), then the composition's layers
     * from the topmost (a sheet or dialog over the page), in each the clickable nodes before text
     * fields and those before plain labels. A list scrolls the node fully into view first. A
     * disabled control takes the tap as under a finger: nothing happens.
     */
    fun tap(text: String, n: Int = 1) {
        dialogTexts().filter { it.text.toString() == text || it.contentDescription == text }.getOrNull(n - 1)?.let {
            if (it.isEnabled) it.performClick()
            settle()
            return
        }
        reveal(text)
        val node = node(hasText(text) or hasContentDescription(text), n) { node ->
            when {
                SemanticsActions.OnClick !in node.config -> 2
                SemanticsActions.SetText in node.config -> 1
                else -> 0
            }
        }
        runCatching { node.performScrollTo() }
        val config = node.fetchSemanticsNode().config
        when {
            SemanticsProperties.Disabled in config -> {}
            SemanticsActions.OnClick in config -> node.performSemanticsAction(SemanticsActions.OnClick)
            else -> node.performClick()
        }
        settle()
    }

    /** Runs the custom accessibility action [label] of the node showing [text], as a screen reader's actions menu does. */
    fun action(text: String, label: String) {
        val offers = SemanticsMatcher("offers $label") { node -> node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == label } }
        node((hasText(text) or hasContentDescription(text)) and offers).performCustomAccessibilityActionWithLabel(label)
        settle()
    }

    /**
     * The [n]-th node matching [matcher], counting the composition's layers from the topmost (the
     * last root) and in each by [rank], then in tree order.
     */
    private fun node(matcher: SemanticsMatcher, n: Int = 1, rank: (SemanticsNode) -> Int = { 0 }): SemanticsNodeInteraction {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOfNotNull(node.takeIf(matcher::matches)) + node.children.flatMap(::walk)
        val found = compose.onAllNodes(isRoot()).fetchSemanticsNodes().reversed().flatMap { walk(it).sortedBy(rank) }
        val id = checkNotNull(found.getOrNull(n - 1)) { "no ${matcher.description} #$n on screen" }.id
        return compose.onNode(SemanticsMatcher("node $id") { it.id == id })
    }

    /** A node showing [text] that a list holds out of view is scrolled into view, as a finger would. */
    fun reveal(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        if (compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) return
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) break
        settle()
    }

    /** Types into the focused field of the topmost layer that holds a field (else into its first field). */
    fun type(text: String) {
        node(hasSetTextAction()) { if (it.config.getOrNull(SemanticsProperties.Focused) == true) 0 else 1 }.performTextInput(text)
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

    /** Saves what the screen shows, sheets and dialogs included, as a PNG file. */
    fun shot(file: String) {
        val test = compose.javaClass.getDeclaredField("composeTest").apply { isAccessible = true }.get(compose) as SkikoComposeUiTest
        ImageIO.write(test.captureToImage().toAwtImage(), "png", File(file))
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
        dialogTexts().forEach { out += it.text.toString() }
        return out.filter { it.isNotBlank() }
    }

    /** The shown TextViews (buttons and switches included) of the Android dialogs on screen. */
    private fun dialogTexts(): List<TextView> {
        fun shown(view: View): List<TextView> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
            else -> emptyList()
        }
        return ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { dialog -> dialog.window?.decorView?.let(::shown).orEmpty() }
    }
}

/**
 * The browser: an http(s) VIEW the app starts (a Custom Tab, an Auth Tab or a plain browser) is
 * fetched without following redirects; a redirect back to the app's callback is handed to the app
 * the way Android would (an Auth Tab's activity result, else a VIEW intent). Other intents are
 * printed; a shared content uri (a SEND, or one inside a share sheet) is read through the content
 * resolver as the chosen app would and its first lines printed, a shared text is printed, and on
 * the unknown-sources settings page the user allows installs from the app.
 */
object Browser {
    val printed = ArrayList<String>()
    private const val PACKAGE = "device.browser"

    /**
     * Makes the browser an installed package, as on a phone: an activity for https links and a
     * Custom Tabs service that offers Auth Tabs.
     */
    fun install(context: Context) {
        val manager = shadowOf(context.packageManager)
        val app = ApplicationInfo().apply { packageName = PACKAGE; enabled = true }
        val page = ActivityInfo().apply { packageName = PACKAGE; name = "$PACKAGE.Page"; exported = true; applicationInfo = app }
        val tabs = ServiceInfo().apply {
            packageName = PACKAGE; name = "$PACKAGE.Tabs"; exported = true; applicationInfo = app
            metaData = Bundle().apply { putBoolean(CustomTabsClient.META_DATA_AUTH_TAB, true) }
        }
        manager.addOrUpdateActivity(page)
        manager.addOrUpdateService(tabs)
        manager.addIntentFilterForActivity(ComponentName(PACKAGE, page.name), IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
        })
        manager.addIntentFilterForService(ComponentName(PACKAGE, tabs.name), IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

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
            val lines = mutableListOf("intent: ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""} ${intent.extras?.keySet()?.joinToString() ?: ""}".trim())
            val chosen = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else intent
            val shared = chosen?.takeIf { it.action == Intent.ACTION_SEND }
            val stream = shared?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            if (stream?.scheme == "content") {
                // Read through the descriptor with the JDK's stream: closing the ParcelFileDescriptor
                // itself needs java.io opened to Robolectric (--add-opens), which the runs do not pass.
                val file = activity.contentResolver.openFileDescriptor(stream, "r")!!.fileDescriptor
                val read = java.io.FileInputStream(file).bufferedReader().use { it.lineSequence().take(5).toList() }
                lines += listOf("shared: $stream") + read.map { "  $it" }
            }
            shared?.getStringExtra(Intent.EXTRA_TEXT)?.let { lines += "shared: $it" }
            lines.forEach { printed += it; println(it) }
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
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
    /** A phone's portrait screen, 411 x 891 dp. */
    @get:Rule
    val compose = Class.forName("androidx.compose.ui.test.junit4.DesktopComposeTestRule").getDeclaredConstructor(DesktopComposeUiTest::class.java)
        .apply { isAccessible = true }.newInstance(DesktopComposeUiTest(411, 891)) as ComposeContentTestRule

    @Test
    fun run() {
        val hub = if (System.getenv("VEYRO_HUB") == "off") null else HubServer.launch()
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
                    "tap" -> Regex("(.*) #(\\d+)").matchEntire(argument)?.let { screen.tap(it.groupValues[1], it.groupValues[2].toInt()) } ?: screen.tap(argument)
                    "type" -> screen.type(argument)
                    "back" -> screen.back()
                    "wait" -> screen.wait(argument.toDoubleOrNull() ?: 1.0)
                    "open" -> screen.open(argument)
                    "shot" -> screen.shot(argument)
                    // TEXT and LABEL may hold spaces: the first split whose node offers the action.
                    "action" -> argument.split(' ').let { words ->
                        (1 until words.size).firstNotNullOf { i -> runCatching { screen.action(words.take(i).joinToString(" "), words.drop(i).joinToString(" ")) }.getOrNull() }
                    }
                    "hub" -> checkNotNull(hub) { "the hub replacement is off (VEYRO_HUB=off)" }
                        .setAvailable(when (argument) { "on" -> true; "off" -> false; else -> error("hub on or hub off") })
                    "quit" -> break
                    else -> println("unknown command: $command")
                }
            } catch (error: Throwable) {
                println("failed: ${error.message?.lineSequence()?.firstOrNull()}")
            }
            print(screen)
        }
        screen.controller.pause().stop().destroy()
        hub?.stop()
    }

    private fun print(screen: Screen) {
        println(screen.texts().joinToString(" | "))
        System.out.flush()
    }
}
