/*
 * Routes work onto three executors, the main-thread Handler and a coroutine scope, all created
 * once when the object first loads. Delayed background work waits on the scheduler and is only
 * then handed to the background pool. The repeating helper keeps its attempt count and a done flag
 * inside one scheduled lambda, so the final callback and the cancellation both happen within a
 * scheduled run. shutdownAll stops the three executors together, after which later calls here are
 * rejected and the error is ignored.
 */
package tech.jalvalor.altenia.core.domain.manager

import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Internal helper for running work on background, main and scheduled threads safely.
 * Every call swallows any error thrown while handing the task over.
 */
@Keep
internal object ThreadManager {

    /**
     * Falls back to 4 when the runtime reports zero or fewer processors or throws, so the pool
     * sizes below are never zero.
     */
    private val CORES = try {
        Runtime.getRuntime().availableProcessors()
            .takeIf { it > 0 } ?: 4
    } catch (_: Throwable) {
        4
    }

    /**
     * Capped at four threads; on a two-core device minOf(4, 2) gives a pool of 2.
     */
    private val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(
        minOf(4, CORES)
    )

    /**
     * A single thread runs user-data tasks one at a time, in the order they were submitted.
     */
    private val userDataExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    internal val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(
        minOf(4, CORES)
    )

    /**
     * Bound to the main looper, so posted tasks run on the UI thread whatever thread posts them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    val sdkIOScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Executes work on the background executor.
     */
    @Keep
    fun runBackgroundTask(task: Runnable) {
        try {
            backgroundExecutor.submit(task)
        } catch (_: Throwable) {
        }
    }

    /**
     * Waits delay milliseconds on a scheduler thread, then submits task to the background pool, so
     * the task itself never occupies a scheduler thread.
     */
    @Keep
    fun runBackgroundTaskWithDelay(
        task: Runnable,
        delay: Long
    ) {
        try {
            scheduler.schedule(
                {
                    try {
                        backgroundExecutor.submit(task)
                    } catch (_: Throwable) {
                    }
                },
                delay, TimeUnit.MILLISECONDS
            )
        } catch (_: Throwable) {
        }
    }

    @Keep
    fun runOnMainThread(task: Runnable) {
        try {
            // On the main thread the task runs inline and synchronously; from any other thread it
            // is queued to run later.
            if (Looper.myLooper() == Looper.getMainLooper()) task.run()
            else mainHandler.post(task)
        } catch (_: Throwable) {
        }
    }

    /**
     * Always posts, even from the main thread, so the task runs after timeDelay milliseconds and
     * never inline.
     */
    @Keep
    fun runOnMainThreadWithDelayed(task: Runnable, timeDelay: Long) {
        try {
            mainHandler.postDelayed(task, timeDelay)
        } catch (_: Throwable) {
        }
    }

    /**
     * Runs [task] with the incremented attempt count until [condition] holds or
     * [maxAttempts] runs have happened, then cancels and reports the count to [onComplete].
     */
    @Keep
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxAttempts: Int,
        condition: () -> Boolean,
        task: (Int) -> Unit,
        onComplete: ((Int) -> Unit)? = null
    ): ScheduledFuture<*>? {
        // Only the scheduled lambda touches attempts, and fixed-delay runs never overlap, so no
        // lock is used.
        var attempts = 0
        var future: ScheduledFuture<*>? = null
        // Set once onComplete has fired, so any later run only cancels instead of reporting again.
        val done = AtomicBoolean(false)

        try {
            future = scheduler.scheduleWithFixedDelay(
                {
                    try {
                        if (done.get()) {
                            future?.cancel(false)
                            return@scheduleWithFixedDelay
                        }
                        // With maxAttempts 3 and a condition that stays false, runs one to three
                        // call task(1), task(2) and task(3), and the fourth run reports 3 to
                        // onComplete.
                        if (!condition()) {
                            if (attempts < maxAttempts) {
                                attempts++
                                task(attempts)
                                return@scheduleWithFixedDelay
                            }
                        }
                        done.set(true)
                        future?.cancel(false)
                        // Reports 0 if the condition already held on the first run.
                        onComplete?.invoke(attempts)
                    } catch (_: Throwable) {
                    }
                },
                initialDelay,
                period,
                unit
            )
            // Covers a first run that finished before future was assigned, when the cancel inside
            // the lambda saw null.
            if (done.get()) future?.cancel(false)
        } catch (_: Throwable) {
        }

        // Null when scheduling threw, for example after shutdownAll; callers may also cancel the
        // returned future themselves.
        return future
    }

    @Keep
    fun runScheduledTask(
        task: Runnable,
        delay: Long,
        unit: TimeUnit
    ): ScheduledFuture<*>? {
        var future: ScheduledFuture<*>? = null

        try {
            future = scheduler.schedule(task, delay, unit)
        } catch (_: Throwable) {
        }

        // Null if the scheduler rejected the task, such as after shutdownAll.
        return future
    }

    @Keep
    fun runUserDataTask(task: Runnable)  {
        try {
            userDataExecutor.submit(task)
        } catch (_: Throwable) {

        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones.
     */
    internal fun shutdownAll() {
        try {
            backgroundExecutor.shutdownNow()
            userDataExecutor.shutdownNow()
            scheduler.shutdownNow()

        } catch (_: Throwable) {
        }
    }
}
