/*
 * Serializes playlist creation behind a mutex shared through the application, keying each creation
 * in saved state by account owner, operation and normalized name. A recorded id short-circuits to
 * the existing writable playlist, while a pending marker blocks new creates until cleared.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
  private val app = application as VeyroApp
  private val creationWrites: Mutex = app.playlistCreations
  private val repository: MusicRepository = app.musicRepository
  private val saved: SavedStateHandle = app.savedState

  private val ui: StateFlow<MusicUi> = app.musicUi

  // Creates the playlist at most once per account, operation and name; a create whose outcome
  // is unknown is marked "uncertain" so it is not blindly repeated.
  suspend fun ensurePlaylist(name: String, operation: String): MusicCard =
    creationWrites.withLock {
      val account = ui.value.account ?: throw Api.LoginRequired()
      val key = "created:${account.owner}:$operation:${Identity.key(name.trim())}"
      val id = saved.get<String>(key)
      if (id != null) {
        // A recorded id missing from the writable list surfaces as 404 rather than creating again.
        return@withLock writablePlaylists().firstOrNull { it.id == id }
          ?: throw Api.HttpFailure(404)
      }
      if (saved.get<Boolean>("$key:uncertain") == true) {
        throw IOException("Confirm the existing playlist before creating another")
      }
      // Set before the request so a crash, timeout or non-HTTP error leaves the marker in place.
      saved["$key:uncertain"] = true
      val result = try {
        repository.changePlaylist(
          account,
          "/api/playlists",
          "POST",
          JSONObject().put("name", name.trim()),
          expectMissing = false
        )
      } catch (error: Api.HttpFailure) {
        // Only these statuses clear the marker, so a retry is allowed; a 500, for example, keeps
        // it set.
        if (error.status in listOf(400, 401, 403, 404, 422)) {
          saved.remove<Boolean>("$key:uncertain")
        }
        throw error
      }
      val json = JSONObject(result.body)
      val createdId = json.getString("id")
      // If the account switched mid-request, nothing is recorded and the marker stays set.
      if (ui.value.account?.owner != account.owner) throw CancellationException("Account changed")
      saved[key] = createdId
      saved.remove<Boolean>("$key:uncertain")
      MusicCard(
        createdId,
        json.optString("name", name),
        "",
        "",
        "playlist",
        canEdit = json.optBoolean("can_edit")
      )
    }
}
