/*
 * Keeps a queue of request times for each ad unit in cacheData and uses it to decide whether a
 * load may go ahead. recordRequest appends the current time under a lock on this object. The two
 * check methods first drop old times from the same queue without that lock, then compare what
 * remains with a limit. When capped, checkFrequencyCap can schedule one delayed cacheFunc, guarded
 * by isAdRequestInitiated.
 */
package ad.cache

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.FrequencyCapRecord
import tech.jalvalor.core_sdk.core.FrequencyCapState
import tech.jalvalor.core_sdk.core.MainThreadRunner

object FrequencyCapManager {
    @Volatile
    var cacheData: FrequencyCapState = FrequencyCapState()

    /**
     * A negative sessionLimit records nothing, matching the checks, which treat a negative limit
     * as uncapped.
     */
    fun recordRequest(sessionLimit: Int, adUnitId: String) {
        if (sessionLimit < 0) return
        try {
            val now = System.currentTimeMillis()
            // Lookup and insert share one lock, so two calls for a new ad unit cannot both add a
            // record.
            synchronized(this) {
                val records = cacheData.a.items
                val entry = records.firstOrNull { it.a == adUnitId }
                if (entry != null) {
                    entry.b.backing.add(now)
                } else {
                    val newQueue = ConcurrentLinkedQueue(listOf(now))
                    cacheData.a.items.add(FrequencyCapRecord(adUnitId, ConcurrentQueueCollection(newQueue)))
                }
            }
        } catch (ex: Throwable) {
            ErrorReporter.reportError(ex.stackTraceToString(), "UPDATE_FREQ_CAP_EXCEPTION")
        }
    }

    fun releaseAndCache(isAdRequestInitiated: AtomicBoolean, cacheFunc: () -> Unit) {
        isAdRequestInitiated.set(false)
        cacheFunc.invoke()
    }

    fun checkFrequencyCap(
        adUnitInfo: AdUnitConfig,
        shouldReportOnSuccess: Boolean,
        isAdRequestInitiated: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        cacheFunc: () -> Unit,
        func: () -> Unit
    ) {
        // This is set before each callback, so the catch block runs func only when no callback was
        // entered, and a callback that throws is not followed by func.
        var callbackStarted = false
        try {
            val sessionLimit = adUnitInfo.l
            if (sessionLimit < 0) {
                callbackStarted = true
                func.invoke()
                return
            }

            val now = System.currentTimeMillis()
            // The value from m is multiplied by 1000 to give the window in milliseconds, so 60
            // gives 60000.
            val cap = 1000L * adUnitInfo.m
            val records = cacheData.a.items
            val entry = records.firstOrNull { it.a == adUnitInfo.b }
            entry?.b?.let { it.removeAll(LessThanLongPredicate(now - cap)) }

            val count = entry?.b?.backing?.size ?: 0
            // A limit of 0 caps every request, since the count is never below 0.
            if (count >= sessionLimit) {
                // The queue head is the oldest time kept, because times are appended in order. The
                // delay is how long until that time leaves the window: with cap 60000, now 100000
                // and earliest 50000, the delay is 10000 ms.
                val earliest = entry?.b?.firstOrNull() ?: now
                val delay = cap - (now - earliest)

                // compareAndSet lets only one delayed release be pending for each flag.
                if (AdCache.shouldCacheAd(adUnitInfo, false)
                    && isAdRequestInitiated.compareAndSet(false, true)
                ) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        { releaseAndCache(isAdRequestInitiated, cacheFunc) }, delay
                    )
                }

                if (shouldReportOnSuccess) {
                    callbackStarted = true
                    onAdLoadCompleted.invoke()
                }
            } else {
                callbackStarted = true
                func.invoke()
            }
        } catch (ex: Throwable) {
            ErrorReporter.reportError(ex.stackTraceToString(), "CHECK_FREQ_CAP_EXCEPTION")
            // On a failure before any callback runs, the load proceeds as if it were uncapped.
            if (!callbackStarted) func.invoke()
        }
    }

    fun isInHouseFrequencyCapped(inHouseInfo: ErrorLog2): Boolean {
        if (inHouseInfo.g < 0) return false
        return try {
            val now = System.currentTimeMillis()
            val cap = 1000L * inHouseInfo.h
            val records = cacheData.a.items
            val entry = records.firstOrNull { it.a == inHouseInfo.adUnitId }
            entry?.b?.let { it.removeAll(LessThanLongPredicate(now - cap)) }
            val count = entry?.b?.backing?.size ?: 0
            count >= inHouseInfo.g
        } catch (ex: Throwable) {
            ErrorReporter.reportError(ex.stackTraceToString(), "CHECK_IN_HOUSE_FREQ_CAP_EXCEPTION")
            // A failure here counts as not capped.
            false
        }
    }
}
