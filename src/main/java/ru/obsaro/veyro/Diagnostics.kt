/*
 * Keeps an in-memory list of the latest diagnostic events and renders them under version, API
 * level, hub status and playback lines. All three methods synchronize on the object, so recording,
 * clearing and reporting never interleave.
 */
package ru.obsaro.veyro

import android.os.Build
import java.time.Instant
import java.util.ArrayDeque

object Diagnostics {
    private val events = ArrayDeque<String>()

    @Synchronized
    fun record(stage: String, error: Throwable? = null) {
        val status = if (error is Api.HttpFailure) " HTTP ${error.status}" else ""
        events.addLast(
            "${Instant.now()} ${stage.take(48).replace(Regex("[^A-Za-z0-9_.-]"), "_")} ${error?.javaClass?.simpleName.orEmpty()}$status",
        )
        // Drops the oldest entries, so at most 64 events remain.
        while (events.size > 64) events.removeFirst()
    }

    @Synchronized
    fun clear() = events.clear()

    @Synchronized
    internal fun report(service: String, playback: PlayerUi): String = buildString {
        appendLine("Veyro ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        appendLine("Android API ${Build.VERSION.SDK_INT}")
        appendLine("${HubConnection.status.value}; playback service: $service")
        appendLine("Playing: ${playback.playing}; buffering: ${playback.loading}; waiting: ${playback.waiting}; queue entries: ${playback.queue.size}")
        events.forEach(::appendLine)
    }
}
