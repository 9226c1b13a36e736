package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import tech.jalvalor.core_sdk.core.MainThreadRunner

/**
 * Tracks the ad requests whose network load has been started, by request id (an epoch-millisecond
 * string). The first isLastAttempt for an id records it and answers false, so the caller loads;
 * when the load comes back with the same id the answer is true, so the caller answers with what
 * the cache holds. shouldRetry gives the same answer without recording the id.
 */
object AdRetryChecker {
    private val loadStartedIds = ConcurrentHashMap<Long, Boolean>()

    /**
     * True once a load has been started for this request; the cache may then be searched without
     * a floor.
     */
    fun shouldRetry(adRequestId: String): Boolean {
        val id = adRequestId.toLongOrNull() ?: return false
        return loadStartedIds.containsKey(id)
    }

    /**
     * False the first time (the id is recorded), true afterwards. An id that is not a number cannot
     * be recorded, so it is answered at once (true).
     */
    fun isLastAttempt(adRequestId: String): Boolean {
        MainThreadRunner.runBackgroundTask(AdRetryChecker::clearExpired)
        val id = adRequestId.toLongOrNull() ?: return true
        return loadStartedIds.putIfAbsent(id, true) != null
    }

    // Drops ids older than the configured number of minutes, as AdReturnTracker does.
    private fun clearExpired() {
        try {
            val expiryThreshold =
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            loadStartedIds.entries.removeAll(KeyAtMostPredicate(expiryThreshold))
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "CLEAR_LOAD_STARTED_EXCEPTION")
        }
    }
}
