/*
 * Waits for a playback job, then turns on shuffle only if no newer playback or shuffle request
 * came meanwhile.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.Job

internal suspend fun MusicViewModel.playShuffled(job: Job, requestId: Long, shuffleGeneration: Long) {
    job.join()
    // A null controller skips the change.
    if (playbackRequest == requestId && shuffleRequest == shuffleGeneration) controller?.shuffleModeEnabled = true
}
