/*
 * Downloads the session's queue snapshot page by page, collecting entry/track pairs and the set of
 * entries flagged manual. Each request asks for the rows after those already collected. Any page
 * that fails, carries a different revision, arrives after the controller was replaced or after the
 * account owner changed ends the run without touching the view model. Only a complete set of rows
 * is published to logicalItems and logicalManual, followed by a player state refresh. Errors reset
 * snapshotVersion to -1 and are recorded.
 */
package ru.obsaro.veyro

import android.app.Application
import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionResult
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import java.util.concurrent.CancellationException

internal class MusicViewModelRequestSnapshot(
    private val controller: MediaController,
    private val version: Long,
    private val viewModel: MusicViewModel,
    private val account: Account,
    private val lease: HubSessionSnapshot,
) {
    suspend fun run() {
        val rows = ArrayList<Pair<String, MusicTrack>>()
        val manual = linkedSetOf<String>()
        try {
            var page = requestPage(rows)
            while (true) {
                // Checking the revision on every page keeps rows from different queue versions
                // from being mixed.
                if (page.resultCode != SessionResult.RESULT_SUCCESS || page.extras.getLong("revision") != version || viewModel.controller !== controller) return
                if (viewModel.ui.value.account?.owner != account.owner) return
                val total = page.extras.getInt("total")
                // A total outside 0..5000 throws here and takes the error path.
                require(total >= 0 && total <= 5000)
                val chunk = JSONArray(page.extras.getString("items") ?: "[]")
                // An empty page before the total is reached would never advance the offset. For
                // example, with total 3, 2 rows collected and 0 items returned, it stops instead
                // of looping forever.
                if (chunk.length() == 0 && rows.size < total) return
                for (i in 0 until chunk.length()) {
                    val item = chunk.getJSONObject(i)
                    val entry = item.getString("entry")
                    rows += entry to MusicTrack.parse(item.getJSONObject("track"))
                    if (item.optBoolean("manual")) manual += entry
                }
                // Ends the loop once the collected rows reach the announced total, even if the
                // final page overshoots it.
                if (rows.size >= total) break
                page = requestPage(rows)
            }
            viewModel.logicalItems = rows
            viewModel.logicalManual = manual
            viewModel.playerState(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.snapshotVersion = -1L
            Diagnostics.record("queue-snapshot", e)
        }
    }

    private suspend fun requestPage(rows: List<Pair<String, MusicTrack>>): SessionResult {
        val response = controller.sendCustomCommand(PlaybackCommands.SNAPSHOT, Bundle().apply {
            putString("owner", account.owner)
            putLong("generation", lease.generation)
            // The offset is the number of rows already collected, so after a first page of 50
            // items the next request starts at 50.
            putInt("offset", rows.size)
        })
        // Resumes on the main executor once the session replies.
        return suspendCancellableCoroutine { continuation ->
            response.addListener({
                if (continuation.isActive) {
                    continuation.resumeWith(runCatching { response.get() })
                }
            }, viewModel.mainExecutorCompat(viewModel.getApplication<Application>()))
        }
    }
}
