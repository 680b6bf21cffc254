/*
 * Holds the music screen's UI state and runs two background jobs in viewModelScope: account
 * verification and sharing a diagnostic report. verifyAccount leases a session on the IO
 * dispatcher and checks that it is still current and matches the known owner. It then publishes
 * the account, loads and saves favorites when nothing has changed in the meantime, and ends by
 * starting resume, sync scheduling and loadCurrent. favoriteRevision and the favoriteWrites mutex
 * together keep a slow favorites load from overwriting newer favorites.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(MusicUi())
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()
    private val player: StateFlow<PlayerUi> = AppState.player
    private val favoriteWrites = Mutex()
    /**
     * Incremented whenever loaded favorites are applied. A load compares the value read before
     * loading with the value afterwards to detect a competing update.
     */
    private var favoriteRevision = 0L
    fun verifyAccount() {
        // Captured before launch, so the failure report and the currency check in the catch block
        // refer to this attempt's ticket.
        val ticket = HubConnection.ticket(getApplication<Application>())
        viewModelScope.launch {
            HubConnection.started()
            try {
                val snapshot = withContext(Dispatchers.IO) { leaseSession(ticket) }
                // A snapshot that is no longer current ends quietly without touching state, though
                // finally still calls finished.
                if (!snapshot.manager.current(snapshot)) return@launch
                val account = Account(snapshot.base, snapshot.owner, snapshot.userId, snapshot.name)
                val currentOwner = _ui.value.account?.owner
                // If owner A is already shown and the snapshot belongs to owner B, this throws,
                // and the generic catch below reports the failure.
                if (currentOwner != null && currentOwner != account.owner) {
                    throw Api.LoginRequired()
                }
                HubConnection.success(HubConnection.ticket(getApplication<Application>(), snapshot))
                _ui.update { it.copy(account = account, loginRequired = false) }
                val revision = favoriteRevision
                val generation = StoreInvalidation.version(account.owner).favorites
                // A fresh ticket is taken after success so the later currency check compares
                // against the post-success connection.
                val current = HubConnection.ticket(getApplication<Application>())
                val favorites = withContext(Dispatchers.IO) { loadFavorites(account, current, this@MusicViewModel) }
                // Apply the loaded favorites only if nothing changed for this account while they were loading.
                if (favorites != null && _ui.value.account == account && favoriteRevision == revision && generation == StoreInvalidation.version(account.owner).favorites && HubConnection.current(current)) {
                    // Bumping the revision makes any other in-flight load that read the old value
                    // discard its result.
                    favoriteRevision++
                    _ui.update { it.copy(favorites = favorites) }
                    // Saves run one at a time so concurrent writes of favorites cannot interleave.
                    favoriteWrites.withLock {
                        withContext(Dispatchers.IO) { saveFavorites(this@MusicViewModel, account, favorites) }
                    }
                }
                initializeResume(account)
                NativeSync.schedule(getApplication<Application>())
                loadCurrent()
            } catch (exception: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being reported as a
                // failure.
                throw exception
            } catch (exception: Exception) {
                HubConnection.failed(ticket, exception)
                // On failure, current data is still refreshed if this attempt is still current and
                // an account is already known.
                if (HubConnection.current(ticket) && _ui.value.account != null) loadCurrent()
            } finally {
                // Runs on every exit, including the early return and cancellation.
                HubConnection.finished()
            }
        }
    }
    fun message(text: String) { _ui.update { it.copy(message = text) } }
    fun dismissMessage() { _ui.update { it.copy(message = "", notice = "") } }
    /**
     * The report is built from a snapshot taken on the calling thread, and the owner is kept to
     * detect an account switch.
     */
    fun diagnosticReport() {
        val context = getApplication<Application>()
        val owner = ui.value.account?.owner
        val state = ui.value.serviceState
        val playerState = player.value
        val report = Diagnostics.report(state, playerState)
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { diagnosticFile(context, report) }
                // The account changed while the report was being written.
                if (ui.value.account?.owner != owner) return@launch
                // The authority must match a FileProvider declared for this package.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                // The read grant lets the chosen app open the file, and NEW_TASK is required when
                // starting an activity from the application context.
                val intent = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (_: Exception) {
                // Any failure, including a missing provider or no matching app, shows a single
                // generic message.
                message(context.getString(R.string.diagnostics_failed))
            }
        }
    }
}
