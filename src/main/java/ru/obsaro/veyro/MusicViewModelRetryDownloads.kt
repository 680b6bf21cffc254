/*
 * Has the store retry the account owner's downloads, closing the store afterwards, then starts
 * DownloadWorker.
 */
package ru.obsaro.veyro

import android.app.Application

internal class MusicViewModelRetryDownloads(
    private val viewModel: MusicViewModel,
    private val account: Account,
) {
    suspend fun run() {
        Store(viewModel.getApplication<Application>()).use { it.retry(account.owner) }
        DownloadWorker.start(viewModel.getApplication<Application>())
    }
}
