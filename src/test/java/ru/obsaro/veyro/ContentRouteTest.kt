package ru.obsaro.veyro

import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.SavedStateHandle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tab lists what the page holds: the day's mix tracks and the recently played albums. */
@RunWith(RobolectricTestRunner::class)
class ContentRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun homeShowsThePagesTrackAndCard() {
        val app = RuntimeEnvironment.getApplication()
        val model = MusicViewModel(app, SavedStateHandle())
        val ui = MusicUi(
            account = Account(BuildConfig.SERVER_URL, "listener", 1, "Listener"),
            page = MusicPage(
                "Mix",
                tracks = listOf(MusicTrack("nd:1", "Morning Track", "Some Artist")),
                cards = listOf(MusicCard("nd:2", "Evening Album", "Other Artist", "", "album")),
            ),
        )
        compose.setContent {
            CompositionLocalProvider(LocalContext provides app) {
                ContentRoute(
                    model = model,
                    uiState = mutableStateOf(ui),
                    wavePlayer = mutableStateOf(PlayerUi()),
                    searchKind = mutableIntStateOf(0),
                    menuTrack = mutableStateOf(null),
                    deleteRequest = mutableStateOf(null),
                    clearRequest = mutableStateOf(false),
                )
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        compose.onNodeWithText("Morning Track").assertExists()
        compose.onNodeWithText("Evening Album").assertExists()
    }
}
