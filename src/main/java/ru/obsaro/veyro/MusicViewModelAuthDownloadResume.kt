/*
 * Restarts the download worker if any of the account's songs is still queued.
 */
package ru.obsaro.veyro

import android.app.Application

internal suspend fun MusicViewModel.resumeQueuedDownloads(app: Application, account: Account) {
        val pending = Store(app).use {
            it.songs(account.owner).any { song -> song.state == "queued" }
        }
        if (pending) DownloadWorker.resume(app)
    }
