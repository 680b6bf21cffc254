/*
 * Collects connection status changes, mirrors the offline and login-required flags into UI state,
 * and reloads data once when the connection returns.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal class MusicViewModelOnlineCollector(private val model: MusicViewModel, private val previous: Ref.BooleanRef) : FlowCollector<HubConnection.Status> {
    override suspend fun emit(value: HubConnection.Status) {
        // Online state is read from HubConnection.online, not from the emitted status.
        val isOnline = HubConnection.online.value
        model._ui.update {
            it.copy(
                offline = !isOnline,
                loginRequired = value == HubConnection.Status.LOGIN_REQUIRED
            )
        }
        // Runs only on an offline-to-online transition; previous persists across emissions, so
        // repeated online statuses trigger nothing.
        if (isOnline && !previous.element) {
            model.ui.value.account?.let { model.loadSmartCapabilities(it) }
            model.repository.recovered()
            if (HubConnection.isForeground()) model.loadCurrent()
        }
        previous.element = isOnline
    }
}
