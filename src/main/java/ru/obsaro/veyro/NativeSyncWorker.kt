/*
 * Runs NativeSync.flush as a background job and maps the outcome to a job Result. On retries it
 * first forces a session refresh. resultFor applies the policy: success when nothing is pending or
 * login is required, and retry when work remains after a clean run. It also retries transient
 * failures while the attempt count is below five, and any other failure becomes a final failure.
 */
package ru.obsaro.veyro

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException

class NativeSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // Returning success here stops the job from retrying while the user has to sign in.
        if (HubConnection.needsLogin()) return Result.success()
        return try {
            // Only retries force a refresh; the first attempt uses the existing session.
            if (runAttemptCount > 0) {
                val owner = applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
                    .getString("owner", "") ?: ""
                if (owner.isNotBlank()) {
                    HubSessionManager.get(applicationContext).require(
                        BuildConfig.SERVER_URL,
                        owner,
                        force = true,
                    )
                }
            }
            NativeSync.flush(applicationContext)
            // Even with no failure, leftover queue items make this a retry.
            resultFor(null, runAttemptCount, NativeSync.hasPending(applicationContext))
        } catch (required: Api.LoginRequired) {
            Result.success()
        } catch (failure: CancellationException) {
            // Rethrown ahead of the generic catch so a cancellation never becomes a Result.
            throw failure
        } catch (failure: Exception) {
            resultFor(failure, runAttemptCount, NativeSync.hasPending(applicationContext))
        }
    }

    companion object {
        /**
         * Examples: no failure with pending work gives retry; HttpFailure 503 at attempt 2 gives
         * retry; 501 gives failure; 429 at attempt 5 gives failure because attempt < 5 is false.
         */
        internal fun resultFor(failure: Exception?, attempt: Int, pending: Boolean): Result {
            if (failure is CancellationException) throw failure
            if (!pending || failure is Api.LoginRequired) return Result.success()
            if (failure == null) return Result.retry()
            // Only timeouts, rate limits, transient server errors and I/O failures are retried
            val retryable = when (failure) {
                is Api.HttpFailure -> failure.status == 408 || failure.status == 429 ||
                    (failure.status >= 500 && failure.status !in setOf(501, 505))
                is IOException -> true
                else -> false
            } && attempt < 5
            // The log carries only the exception type and status, not its message.
            Log.w(
                "VeyroSync",
                "Sync ${if (retryable) "retry" else "stopped"}: attempt=$attempt, " +
                    "type=${failure.javaClass.simpleName}, status=${(failure as? Api.HttpFailure)?.status ?: 0}",
            )
            return if (retryable) Result.retry() else Result.failure()
        }
    }
}
