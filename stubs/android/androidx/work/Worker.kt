/*
 * Stand-in for androidx.work's workers (not served by any reachable registry): ListenableWorker with
 * its Result (success, retry, failure), the synchronous Worker, the parameters WorkManager hands a
 * worker, and ForegroundInfo. setForegroundAsync posts the notification (there is no foreground
 * service); WorkManager removes it when the work ends.
 */
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID

class WorkerParameters internal constructor(val id: UUID, val runAttemptCount: Int)

class ForegroundInfo @JvmOverloads constructor(
    val notificationId: Int,
    val notification: Notification,
    val foregroundServiceType: Int = 0,
)

abstract class ListenableWorker(val applicationContext: Context, private val workerParams: WorkerParameters) {
    val id: UUID get() = workerParams.id
    val runAttemptCount: Int get() = workerParams.runAttemptCount

    @Volatile
    var isStopped = false
        private set

    @Volatile
    internal var foregroundId: Int? = null

    abstract fun startWork(): ListenableFuture<Result>

    open fun onStopped() {}

    internal fun stop() {
        if (isStopped) return
        isStopped = true
        onStopped()
    }

    fun setForegroundAsync(foregroundInfo: ForegroundInfo): ListenableFuture<Void?> = try {
        applicationContext.getSystemService(NotificationManager::class.java)!!
            .notify(foregroundInfo.notificationId, foregroundInfo.notification)
        foregroundId = foregroundInfo.notificationId
        Futures.immediateFuture(null)
    } catch (error: Exception) {
        Futures.immediateFailedFuture(error)
    }

    abstract class Result internal constructor() {
        class Success internal constructor() : Result()
        class Retry internal constructor() : Result()
        class Failure internal constructor() : Result()

        override fun equals(other: Any?) = other != null && other.javaClass == javaClass
        override fun hashCode() = javaClass.hashCode()
        override fun toString() = javaClass.simpleName

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }
}

/** doWork runs on WorkManager's background thread; a thrown exception counts as failure. */
abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    abstract fun doWork(): Result

    final override fun startWork(): ListenableFuture<Result> = try {
        Futures.immediateFuture(doWork())
    } catch (error: Throwable) {
        Futures.immediateFailedFuture(error)
    }
}
