/*
 * Builds MainActivity under Robolectric, takes the composable it set as its content and renders
 * that again in a compose test rule. Then it checks that each of the four tab labels exists.
 */
package ru.obsaro.veyro

import android.os.Looper
import androidx.activity.compose.content
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity starts and shows the root screen with its four tabs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsTheFourTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // activity.content is null when setContent was never called, and checkNotNull then fails
        // with this message.
        val content = checkNotNull(activity.content) { "MainActivity did not call setContent" }
        compose.setContent { content() }
        // The main looper is drained before waiting for compose to go idle, so work posted during
        // activity setup runs first.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        for (id in listOf(R.string.home, R.string.search, R.string.library, R.string.profile)) {
            // onFirst lets a label appear more than once; only its first match must exist.
            compose.onAllNodesWithText(activity.getString(id)).onFirst().assertExists()
        }
    }
}
