/*
 * Writes the pin set for the account owner as a JSON array string under "pinned_playlists" and
 * closes the store after the write.
 */
package ru.obsaro.veyro

import android.app.Application
import org.json.JSONArray

internal class MusicViewModelSavePins(
    private val viewModel: MusicViewModel,
    private val account: Account,
    private val pins: Set<String>,
) {
    suspend fun run() {
        Store(viewModel.getApplication<Application>()).use {
            it.save(
                account.owner,
                "pinned_playlists",
                JSONArray(pins.toList()).toString(),
            )
        }
    }
}
