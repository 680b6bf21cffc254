/*
 * Syncs session state into the view model; an owner change resets account UI, stores the account
 * and loads its pins.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionStateCollector(
    private val model: MusicViewModel,
) : FlowCollector<HubSessionState> {
    override suspend fun emit(state: HubSessionState) {
        val incoming = state.account?.owner
        val existing = model.ui.value.account?.owner
        if (incoming != existing) {
            // Reset comes first, so the new account is stored on cleared UI.
            model.resetAccountUi()
            model._ui.update { current -> current.copy(account = state.account) }
            state.account?.let { model.loadPins(it) }
            if (!model.injectedPlayer && model.controller == null) {
                model.retryController()
            }
        } else if (state.account != null) {
            model._ui.update { current -> current.copy(account = state.account) }
        }
    }
}
