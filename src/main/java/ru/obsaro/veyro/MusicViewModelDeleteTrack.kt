/*
 * Finds the track's stored song by file key and ref and removes it.
 */
package ru.obsaro.veyro

import android.app.Application

internal suspend fun MusicViewModel.deleteTrackFromStore(account: Account, track: MusicTrack) {
        Store(getApplication<Application>()).use {
            val song = it.find(
                account.owner,
                MusicPolicy.fileKey(account.owner, track),
                track.ref
            )
            // If no song matches, nothing is removed.
            if (song != null) it.removeTrack(account.owner, song.id)
        }
    }
