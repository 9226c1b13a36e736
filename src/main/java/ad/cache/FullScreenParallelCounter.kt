/*
 * Keeps an AtomicInteger per request id, parsed to Long, in a concurrent map. increment creates
 * and bumps it, getCount reads it, and remove discards it. Each read also schedules clearExpired
 * through MainThreadRunner.runBackgroundTask, which prunes entries against a cutoff in epoch
 * milliseconds. Ids that do not parse as Long are ignored on write and read as 0, and failures are
 * reported rather than thrown.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.core.MainThreadRunner

/**
 * Tracks the number of parallel full-screen requests per ad request id.
 */
internal object FullScreenParallelCounter {

    private val errorCounterMap = ConcurrentHashMap<Long, AtomicInteger>()

    internal fun getCount(adRequestId: String): Int {
        MainThreadRunner.runBackgroundTask(
            FullScreenParallelCounter::clearExpired
        )
        return try {
            // Example: "123" reads the counter at key 123L, while "abc" yields null and a count of
            // 0.
            val key = adRequestId.toLongOrNull()
            key?.let {
                errorCounterMap[it]?.get() ?: 0
            } ?: 0
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "GET_FULL_SCREEN_PARALLEL_EXCEPTION")
            return 0
        }
    }

    internal fun clearExpired() {
        try {
            // Entries older than the configured number of minutes are removed
            val cutoffTime =
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.parallelCounterExpiryMinutes.toLong())
            errorCounterMap.entries.removeAll(KeyAtMostPredicate(cutoffTime))
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "CLEAR_FULL_SCREEN_EXCEPTION")
        }
    }

    internal fun increment(adRequestId: String) {
        try {
            val key = adRequestId.toLongOrNull() ?: return
            // computeIfAbsent followed by incrementAndGet keeps concurrent increments for one id
            // from being lost.
            val counter = errorCounterMap.computeIfAbsent(key) { AtomicInteger(0) }
            counter.incrementAndGet()
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "INC_FULL_SCREEN_PARALLEL_EXCEPTION")
        }
    }

    internal fun remove(adRequestId: String) {
        try {
            val key = adRequestId.toLongOrNull() ?: return
            errorCounterMap.remove(key)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "REMOVE_FULL_SCREEN_PARALLEL_EXCEPTION")
        }
    }
}

/** The name the unified and native loaders use for [FullScreenParallelCounter]. */
internal typealias RequestCounter = FullScreenParallelCounter
