/*
 * Stand-in for androidx.work.WorkManager (not served by any reachable registry): a small working
 * scheduler for unique one-time work, one per application. Work runs on one background thread
 * after its initial delay once its constraints hold (a connected network is checked every second),
 * is retried after the request's backoff (linear or exponential, at most five hours), and follows
 * the unique-work policies KEEP and APPEND_OR_REPLACE. A worker is made through its public
 * (Context, WorkerParameters) constructor. awaitIdle lets a test or the device stand-in wait for
 * the work to end, and runDelayedNow runs work that waits for a delay or a backoff at once.
 */
package androidx.work

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    private val lock = Object()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }

    /** Per unique name, the pending work in order; the first one is scheduled or running. */
    private val chains = HashMap<String, ArrayDeque<Work>>()
    private var running = 0

    private class Work(val name: String, val request: OneTimeWorkRequest) {
        val id: UUID = UUID.randomUUID()
        var attempt = 0
        var cancelled = false
        var started = false
        var future: ScheduledFuture<*>? = null
        var worker: ListenableWorker? = null
    }

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(lock) {
            val chain = chains[uniqueWorkName]
            val work = Work(uniqueWorkName, request)
            if (chain.isNullOrEmpty()) {
                chains[uniqueWorkName] = ArrayDeque(listOf(work))
                schedule(work, request.initialDelayMillis)
            } else if (existingWorkPolicy == ExistingWorkPolicy.APPEND_OR_REPLACE) {
                chain.addLast(work)
            }
        }
    }

    /** Drops the pending work of that name; a running worker is told to stop and its result is ignored. */
    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(lock) {
            chains.remove(uniqueWorkName)?.forEach { work ->
                work.cancelled = true
                work.future?.cancel(false)
                work.worker?.stop()
            }
            lock.notifyAll()
        }
    }

    /** Waits until no work is pending or running; false if the timeout passed first. */
    fun awaitIdle(timeout: Long, unit: TimeUnit): Boolean {
        val end = System.nanoTime() + unit.toNanos(timeout)
        synchronized(lock) {
            while (chains.isNotEmpty() || running > 0) {
                val left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())
                if (left <= 0) return false
                lock.wait(left)
            }
            return true
        }
    }

    /** Work that waits for its initial delay or a backoff is run at once. */
    fun runDelayedNow() {
        synchronized(lock) {
            chains.values.mapNotNull { it.firstOrNull() }.filter { !it.started }.forEach {
                it.future?.cancel(false)
                schedule(it, 0)
            }
        }
    }

    private fun schedule(work: Work, delayMillis: Long) {
        work.future = executor.schedule({ run(work) }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun run(work: Work) {
        synchronized(lock) {
            if (work.cancelled) return
            if (!constraintsMet(work.request.constraints)) {
                schedule(work, 1_000)
                return
            }
            work.started = true
            running++
        }
        var result: ListenableWorker.Result = ListenableWorker.Result.failure()
        try {
            val worker = work.request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(work.id, work.attempt))
            synchronized(lock) { work.worker = worker }
            if (!work.cancelled) result = worker.startWork().get()
        } catch (error: Throwable) {
            if (error is InterruptedException) Thread.currentThread().interrupt()
        } finally {
            work.worker?.foregroundId?.let { id ->
                runCatching { context.getSystemService(NotificationManager::class.java)!!.cancel(id) }
            }
            synchronized(lock) {
                running--
                work.started = false
                work.worker = null
                if (!work.cancelled) finished(work, result)
                lock.notifyAll()
            }
        }
    }

    private fun finished(work: Work, result: ListenableWorker.Result) {
        val chain = chains[work.name] ?: return
        when (result) {
            is ListenableWorker.Result.Retry -> {
                work.attempt++
                schedule(work, backoffMillis(work.request, work.attempt))
            }
            is ListenableWorker.Result.Success -> {
                chain.removeFirst()
                val next = chain.firstOrNull()
                if (next == null) chains.remove(work.name) else schedule(next, next.request.initialDelayMillis)
            }
            // A failed work fails the work chained after it.
            else -> chains.remove(work.name)
        }
    }

    private fun backoffMillis(request: OneTimeWorkRequest, attempt: Int): Long {
        val delay = when (request.backoffPolicy) {
            BackoffPolicy.LINEAR -> request.backoffDelayMillis * attempt
            BackoffPolicy.EXPONENTIAL -> request.backoffDelayMillis shl (attempt - 1).coerceIn(0, 20)
        }
        return delay.coerceAtMost(OneTimeWorkRequest.MAX_BACKOFF_MILLIS)
    }

    private fun constraintsMet(constraints: Constraints): Boolean = when (constraints.requiredNetworkType) {
        NetworkType.NOT_REQUIRED -> true
        NetworkType.CONNECTED -> runCatching {
            @Suppress("DEPRECATION")
            context.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo?.isConnected == true
        }.getOrDefault(true)
    }

    private fun shutdown() {
        synchronized(lock) {
            chains.values.flatten().forEach { it.cancelled = true; it.worker?.stop() }
            chains.clear()
            lock.notifyAll()
        }
        executor.shutdownNow()
    }

    companion object {
        private var instance: WorkManager? = null

        /** One WorkManager per application; a new application (a new test) gets a new one. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app }?.let { return it }
            instance?.shutdown()
            return WorkManager(app).also { instance = it }
        }
    }
}
