package ru.obsaro.veyro

import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.SavedStateHandle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZzScratchContentTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun shots() {
        val app = RuntimeEnvironment.getApplication()
        val model = MusicViewModel(app, SavedStateHandle())
        val acc = Account(BuildConfig.SERVER_URL, "listener", 1, "Listener")
        val t = (1..6).map { MusicTrack("nd:$it", "Track $it", "Artist $it", playlistItemId = it.toLong(), explicit = it == 2) }
        val c = listOf(MusicCard("nd:a", "Album A", "Artist", "", "album"), MusicCard("p1", "List", "", "", "playlist"), MusicCard("x", "Stored", "3 of 5", "", "offline", 3, 5))
        val uis = listOf(
            MusicUi(account = acc, page = MusicPage("Mix", t, c.take(1)), recent = t.take(3), frequent = t),
            MusicUi(account = acc, tab = 2, detail = c[1], page = MusicPage("List", t, c.take(1), canEdit = true, shared = true, ownerName = "Bob")),
            MusicUi(account = acc, tab = 2, page = MusicPage("Мне нравится", t, collection = "liked")),
            MusicUi(account = acc, tab = 2, category = "Скачано", page = MusicPage("Скачано", cards = c.drop(2))),
            MusicUi(account = acc, tab = 1, page = MusicPage("Search", t, c)),
            MusicUi(account = acc, tab = 2, category = "Плейлисты", page = MusicPage("Плейлисты"), failed = true),
        )
        val state = mutableStateOf(uis[0])
        compose.setContent {
            CompositionLocalProvider(LocalContext provides app) {
                MaterialTheme { Surface {
                ContentRoute(model, state, mutableStateOf(PlayerUi()), mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false))
                } }
            }
        }
        uis.forEachIndexed { i, u ->
            state.value = u
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            javax.imageio.ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", java.io.File("/tmp/content-shot-$i.png"))
        }
    }
}
