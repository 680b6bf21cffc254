/*
 * Holds the music screen's state in one StateFlow and drives it from tab changes, home loads and
 * background refreshes of listening history and frequent tracks. Each refresh runs in
 * viewModelScope and captures the account shown at launch, so it changes state only while that
 * account is still shown. visible() resumes playback through a media controller and reloads the
 * current view.
 */
package ru.obsaro.veyro

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MusicViewModel @JvmOverloads constructor(
    app: Application,
    private val saved: SavedStateHandle,
    player: Player? = null,
) : AndroidViewModel(app) {
    /**
     * An application that implements TrackStoreProvider lends its shared store; otherwise this
     * view model opens its own.
     */
    val repository = if (app is TrackStoreProvider) {
        MusicRepository(app.trackStore)
    } else {
        MusicRepository(
            TrackStore.open(
                context = app,
                databaseFactory = ::MusicDatabase,
                trustProfileVerified = { owner -> SessionManager(app).isOfficiallyVerified(owner) },
            ),
        )
    }
    private val releaseUpdates = ReleaseUpdates(app)
    /**
     * Scrobbling starts on when the preference has never been written.
     */
    private val _ui = MutableStateFlow(MusicUi(scrobble = app.getSharedPreferences("veyro", 0).getBoolean("scrobble", true)))
    val ui: StateFlow<MusicUi> = _ui
    private var controller: Player? = player
    /**
     * With an injected player, visible() never tries to reconnect a controller.
     */
    private val injectedPlayer = player != null
    private var recentJob: Job? = null
    private var frequentJob: Job? = null

    fun selectTab(tab: Int) {
        // Out-of-range tab indexes are ignored without touching state.
        if (tab !in 0..3) {
            return
        }
        if (tab != 0) {
            // Only tab 0 keeps a frequent-tracks refresh running.
            frequentJob?.cancel()
        }
        // Keeping the tab in SavedStateHandle lets it survive process recreation.
        saved["tab"] = tab
        _ui.update { it.copy(tab = tab) }
        restorePage()
        loadCurrent()
    }

    fun loadHome(force: Boolean = false) {
        refreshHistory(force)
        refreshFrequent(force)
        load { current -> repository.home(current, force) }
    }

    /**
     * An active job is left alone unless manual is true, in which case it is cancelled and
     * replaced; loadHome passes its force flag here.
     */
    private fun refreshFrequent(manual: Boolean = false) {
        val current = _ui.value.account ?: return
        val job = frequentJob
        if (job?.isActive == true) {
            if (!manual) {
                return
            }
            job.cancel()
        }
        frequentJob = viewModelScope.launch {
            _ui.update { it.copy(frequentSyncing = true) }
            try {
                val page = repository.frequent(current, manual)
                // Results for an account that is no longer shown are dropped.
                if (_ui.value.account == current) {
                    _ui.update { it.copy(frequent = page.tracks, frequentPartial = page.problems.isNotEmpty()) }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic Exception branch below cannot swallow
                // it.
                throw error
            } catch (error: Exception) {
                if (_ui.value.account == current) {
                    _ui.update { it.copy(frequentPartial = true) }
                }
            } finally {
                // The syncing flag is cleared in finally, so it also resets after errors or
                // cancellation, but only for the same account.
                if (_ui.value.account == current) {
                    _ui.update { it.copy(frequentSyncing = false) }
                }
            }
        }
    }

    /**
     * Unlike refreshFrequent, this defaults to forcing, so callers without arguments always
     * restart a running load.
     */
    fun refreshHistory(force: Boolean = true) {
        val current = _ui.value.account ?: return
        val job = recentJob
        if (job?.isActive == true) {
            if (!force) return
            job.cancel()
        }
        recentJob = viewModelScope.launch {
            _ui.update { it.copy(recentSyncing = true) }
            try {
                val page = repository.recent(current, force)
                if (_ui.value.account == current) {
                    // A successful page clears any earlier partial flag.
                    _ui.update { it.copy(recentVisited = page, recentPartial = false) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (_ui.value.account == current) {
                    _ui.update { it.copy(recentPartial = true) }
                }
                Diagnostics.record("history", error)
            } finally {
                if (_ui.value.account == current) _ui.update { it.copy(recentSyncing = false) }
            }
        }
    }

    fun showFrequent() {
        selectTab(2)
        // Switches to tab 2 first, then calls library with this title.
        library("Часто слушаю")
    }


    fun visible() {
        releaseUpdates.checkInBackground()
        val player = controller
        val current = _ui.value.account
        // The resume command carries the account owner and is sent only through a MediaController.
        if (player != null && current != null && player is MediaController) {
            player.sendCustomCommand(
                PlaybackCommands.RESUME,
                Bundle().apply { putString("owner", current.owner) },
            )
        }
        // Reconnects only when no player exists and a connection attempt is not already under way.
        if (!injectedPlayer && controller == null && _ui.value.serviceState != "connecting") retryController()
        // Without an account, nothing is reconciled or reloaded.
        val resumed = _ui.value.account ?: return
        StoreInvalidation.reconcile(resumed.owner)
        loadCurrent()
    }
}
