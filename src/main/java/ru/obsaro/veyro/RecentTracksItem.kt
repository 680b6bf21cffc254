/*
 * Shows the recent-tracks strip, which plays from the recent list and loads covers through the
 * account.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecentTracksItem(private val ui: MusicUi, private val model: MusicViewModel, private val onMore: (MusicTrack) -> Unit, private val account: Account) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        // A track counts as downloading only in offline mode, while LocalFiles.contains does not
        // find it in readyRefs.
        RecentTracks(ui.recent, onPlay = { model.play(ui.recent, it, context = "queue") }, onMore = onMore, cover = { t, m -> Cover(account, t.cover, model, m) }, downloading = { ui.offline && !LocalFiles.contains(ui.readyRefs, it) })
    }
}
