/*
 * Decides Media3 stream load retries, returning C.TIME_UNSET to give up or else a delay in
 * milliseconds. The default policy is consulted first, and then the exception's cause chain is
 * inspected.
 */
package ru.obsaro.veyro

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

// Retries only network failures, at most three times; login errors fail immediately.
class StreamLoadPolicy : DefaultLoadErrorHandlingPolicy(3) {
    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // Gives up after the third error or whenever the default policy already refuses to retry.
        if (info.errorCount > 3 || super.getRetryDelayMsFor(info) == C.TIME_UNSET) return C.TIME_UNSET
        // Walks the whole cause chain, so wrapped login and HTTP failures are still found.
        val causes = generateSequence<Throwable>(info.exception) { it.cause }.toList()
        if (causes.any { it is Api.LoginRequired }) return C.TIME_UNSET
        if (!StreamResume.networkFailure(info.exception, false)) return C.TIME_UNSET
        val http = causes.filterIsInstance<Api.HttpFailure>().firstOrNull()
        val serverDelay = http?.retryAfterMillis ?: 0L
        // Error counts 1, 2 and 3 give 1, 3 and 10 seconds. A second error with a server delay of
        // 5,000 returns 5,000, and a server delay of 300,000 is cut to 120,000.
        val fallback = longArrayOf(1_000, 3_000, 10_000)[(info.errorCount - 1).coerceAtLeast(0)]
        // Honour the server's retry delay, capped at two minutes.
        return maxOf(fallback, serverDelay.coerceIn(0, 120_000))
    }
}
