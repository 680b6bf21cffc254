/*
 * Gates a smart start on a job finishing and on two request values still matching.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.Job

// Runs the smart "start" command once playback has finished, unless a newer
// shuffle or playback request has come in meanwhile.
suspend fun smartStart(playing: Job?, model: MusicViewModel, shuffleGeneration: Long, requestId: Long, context: String) {
    // A null job skips the wait.
    playing?.join()
    if (model.shuffleRequest != shuffleGeneration || model.playbackRequest != requestId) return
    model.smartCommand("start", context)
}
