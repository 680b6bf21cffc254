/*
 * A Runnable that reads a session command's result code and resumes a waiting coroutine with it.
 */
package ru.obsaro.veyro

import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

private class QueueEditResult(
    private val scope: CoroutineScope,
    private val future: ListenableFuture<SessionResult>,
    private val continuation: CancellableContinuation<Int>,
) : Runnable {
    /**
     * future.get() blocks until the result is ready. Any exception it throws resumes the
     * continuation as a failure instead of a code.
     */
    override fun run() { scope.runCatching { future.get().resultCode }.let(continuation::resumeWith) }
}
