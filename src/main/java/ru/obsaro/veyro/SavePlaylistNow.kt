/*
 * Called by the queue rows after each drag move and at the end of the gesture. The playback
 * session writes its queue to disk on every timeline change (PlaybackService.save), so each move
 * the session applies is already saved; the view model holds no copy of the order to write.
 */
package ru.obsaro.veyro

internal fun MusicViewModel.savePlaylistNow() = Unit
