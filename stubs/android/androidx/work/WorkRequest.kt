/*
 * Stand-in for androidx.work's requests (not served by any reachable registry): a one-time request
 * for a worker class with an initial delay, constraints (only the network) and backoff criteria,
 * and the policies for unique work that the code uses.
 */
package androidx.work

import java.util.concurrent.TimeUnit

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val initialDelayMillis: Long,
    val constraints: Constraints,
    val backoffPolicy: BackoffPolicy,
    val backoffDelayMillis: Long,
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var initialDelayMillis = 0L
        private var constraints = Constraints.Builder().build()
        private var backoffPolicy = BackoffPolicy.EXPONENTIAL
        private var backoffDelayMillis = DEFAULT_BACKOFF_DELAY_MILLIS

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { initialDelayMillis = timeUnit.toMillis(duration) }

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) = apply {
            this.backoffPolicy = backoffPolicy
            backoffDelayMillis = timeUnit.toMillis(backoffDelay).coerceIn(MIN_BACKOFF_MILLIS, MAX_BACKOFF_MILLIS)
        }

        fun build() = OneTimeWorkRequest(workerClass, initialDelayMillis, constraints, backoffPolicy, backoffDelayMillis)
    }

    internal companion object {
        const val DEFAULT_BACKOFF_DELAY_MILLIS = 30_000L
        const val MIN_BACKOFF_MILLIS = 10_000L
        const val MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L
    }
}

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var requiredNetworkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }

        fun build() = Constraints(requiredNetworkType)
    }
}

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

/**
 * KEEP: pending or running work of that name stays and the new request is dropped.
 * APPEND_OR_REPLACE: the new request runs after the pending work of that name succeeds, or at once
 * when there is none (work that failed or was cancelled has left the chain).
 */
enum class ExistingWorkPolicy { KEEP, APPEND_OR_REPLACE }
