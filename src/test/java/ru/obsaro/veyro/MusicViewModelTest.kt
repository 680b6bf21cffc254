package ru.obsaro.veyro

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * MusicViewModel is built the way MainActivity's view model provider builds it, from the
 * application and a SavedStateHandle. Its first ui state takes tab and category from the saved
 * state and amoled from the "app" preferences.
 */
@RunWith(RobolectricTestRunner::class)
class MusicViewModelTest {
    @Test
    fun firstLaunchReadsAmoledFromAppPreferences() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("amoled", true).commit()

        val model = MusicViewModel(app, SavedStateHandle())

        val ui = model.ui.value
        assertEquals(0, ui.tab)
        assertEquals("Мне нравится", ui.category)
        assertTrue(ui.amoled)
    }

    @Test
    fun restoredStateKeepsTabAndCategory() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("amoled", false).commit()

        val model = MusicViewModel(app, SavedStateHandle(mapOf("tab" to 2, "category" to "Плейлисты")))

        val ui = model.ui.value
        assertEquals(2, ui.tab)
        assertEquals("Плейлисты", ui.category)
        assertFalse(ui.amoled)
    }
}
