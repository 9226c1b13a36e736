/*
 * Keeps one shared concurrent map of numeric ad request ids that have already been returned.
 * checkAndMarkReturned tests and records an id in one atomic step, while isAdReturned only tests.
 * Each of them first queues clearExpiredEntries through MainThreadRunner.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import tech.jalvalor.core_sdk.core.MainThreadRunner

object AdReturnTracker {
    val adReturnedIdMap: ConcurrentHashMap<Long, Boolean> =
        ConcurrentHashMap<Long, Boolean>()

    fun scheduleExpiryCleanup() {
        MainThreadRunner.runBackgroundTask {
            clearExpiredEntries()
        }
    }

    fun checkAndMarkReturned(adRequestId:String): Boolean {
        scheduleExpiryCleanup()
        return runCatching {
            // A non-numeric id makes the whole method return false without recording it.
            val idLong = adRequestId.toLongOrNull() ?: return false

            // The first call for an id stores it and yields false; every later call for that id
            // yields true.
            adReturnedIdMap.putIfAbsent(idLong, true) != null
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "GET_AND_SET IS_AD_RETURNED_EXCEPTION")
        }.getOrDefault(false)
    }

    // Drops ids older than the configured number of minutes.
    fun clearExpiredEntries() {
        runCatching {
            // If ao holds 30, the threshold is now minus 1,800,000 ms.
            val expiryThreshold =
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            adReturnedIdMap.entries.removeAll(KeyAtMostPredicate(expiryThreshold))
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "CLEAR_AD_RETURNED_EXCEPTION")
        }
    }

    fun isAdReturned(adRequestId:String): Boolean {
        scheduleExpiryCleanup()
        return runCatching {
            val id = adRequestId.toLongOrNull() ?: return false
            adReturnedIdMap.containsKey(id)
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "IS_AD_RETURNED_EXCEPTION")
        }.getOrDefault(false)
    }
}
