/*
 * Removes downloaded tracks for the current account and starts wave playback. File work runs on
 * the IO dispatcher, and the UI updates happen back in the view model's scope. Both removal paths
 * capture the account before launching, and they skip their follow-up refresh if the account
 * changed meanwhile.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    fun deleteTrack(track: MusicTrack) {
        // Nothing happens when the UI state holds no account; the captured value drives both the
        // deletion and the later switch check.
        val a = ui.value.account ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    offline.delete(a, track)
                }
                // The account may have been switched while the files were being removed.
                if (ui.value.account != a) return@launch
                message(getApplication<Application>().getString(R.string.track_removed))
                refreshDownloads()
                // Reloads the current view only when its detail kind is "offline", so other views
                // keep their state.
                if (ui.value.detail?.kind == "offline") {
                    loadCurrent()
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into a failure message by
                // the generic catch below.
                throw e
            } catch (e: Exception) {
                message(getApplication<Application>().getString(R.string.wait_download))
            }
        }
    }

    fun clearOffline() {
        val a = ui.value.account ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    offline.clear(a)
                }
                // The account may have been switched while the downloads were being cleared.
                if (ui.value.account != a) return@launch
                refreshDownloads()
                library("Скачано")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(getApplication<Application>().getString(R.string.clear_downloads_failed))
            }
        }
    }

    fun wave() {
        startWave(null)
    }

    fun chartWave(id: String) {
        // Seeds the wave with an object such as {"chart": id}, whereas wave passes null.
        startWave(JSONObject().put("chart", id))
    }
}
