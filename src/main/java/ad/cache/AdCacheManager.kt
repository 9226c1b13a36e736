/*
 * Looks up ads held in SdkState.cachedAds for full-screen load, show and availability checks, and
 * tracks per-unit request counts and request ids that were already returned. findCachedAds is the
 * shared core: it filters the cache and gives a callback the count and best match. Load, show and
 * hasCachedAd each wrap their own arguments in a callback object and pass it in. Errors go to
 * ErrorReporter and become failure calls on both listeners or a neutral return value. The two
 * ConcurrentHashMaps are shared state that any thread can reach.
 */
package ad.cache

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

object AdCacheManager {

    fun loadFullScreenAd(
        floorPrice: Double,
        adRequestId: String,
        loadAndCacheAd: () -> Unit,
        loadAndReturnAd: (String) -> Unit,
        function: (CacheAd) -> Unit,
        adUnitInfo: AdUnitConfig,
        mediationAdListener: CrackleAdListener?,
        crackleAdListener: CrackleNewAdListener?
    ) {
        try {
            var overridePrice = 0.0
            // Without a floor price, derive one from the matching price entry
            if (SdkState.config.g && adUnitInfo.bg && floorPrice == 0.0) {
                // Takes the bidPrice of the first limit item whose adUnitId equals adUnitInfo.b,
                // or 0.0 when none matches.
                overridePrice =
                    SdkState.limits.adItemList.items.firstOrNull { it.adUnitId == adUnitInfo.b }?.bidPrice ?: 0.0
                // Discounts by the fraction bh; for example, bidPrice 2.0 and bh 0.25 give 1.5.
                overridePrice *= (1 - adUnitInfo.bh)
            }
            // The search floor is the larger of the two, so floor 0.0 with an override of 1.5
            // searches at 1.5. AdLoadFunction still receives the caller's original floorPrice.
            val price = Math.max(floorPrice, overridePrice)
            findCachedAds(
                adUnitInfo,
                price,
                AdLoadFunction(
                    floorPrice,
                    adRequestId,
                    loadAndCacheAd,
                    loadAndReturnAd,
                    function,
                    adUnitInfo,
                    mediationAdListener,
                    crackleAdListener
                )
            )
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "LOAD_AD_FULL_SCREEN_EXCEPTION"
            )
            // Either listener may be null; each non-null one is told there was no fill.
            mediationAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
            crackleAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
        }
    }

    fun showFullScreenAd(
        activity: Activity,
        cacheAd: CacheAd?,
        adUnitInfo: AdUnitConfig,
        floorPrice: Double,
        mediationAdListener: CrackleAdListener?,
        crackleAdListener: CrackleNewAdListener?,
        loadAndCacheAd: () -> Unit,
        function: (SSP, CacheAd) -> Unit
    ) {
        try {
            // A supplied ad skips the cache search and is shown through the SSP registered under
            // its ssp name.
            if (cacheAd != null) {
                val ssp = SdkState.sspMap[cacheAd.ssp]
                if (ssp != null) {
                    function(ssp, cacheAd)
                } else {
                    ErrorReporter.reportError(
                        "ssp" + "NotExist?sspName=" + cacheAd.ssp,
                        "SHOW_AD_WITHOUT_CACHE_EXCEPTION"
                    )
                    mediationAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
                    crackleAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
                }
                // Returning here keeps a supplied ad, whether shown or failed, from also falling
                // through to the cache search.
                return
            }
            // Without a supplied ad, the best cached match at floorPrice is handed to
            // ShowCachedAdCallback.
            findCachedAds(
                adUnitInfo,
                floorPrice,
                ShowCachedAdCallback(
                    adUnitInfo,
                    activity,
                    floorPrice,
                    mediationAdListener,
                    crackleAdListener,
                    loadAndCacheAd,
                    function
                )
            )
        } catch (e: Throwable) {
            // Exceptions on this path are reported and the show fails on both listeners.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "SHOW_AD_FULL_SCREEN_EXCEPTION"
            )
            mediationAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
            crackleAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
        }
    }

    /**
     * Request counts keyed by ad unit id.
     */
    val adRequestCounts = ConcurrentHashMap<String, Int>()

    /**
     * Lowers the count for adUnitId by one, clamps it at zero, stores it and returns it. A missing
     * key counts as 0, so it becomes and stays 0. The read-modify-write is atomic only against
     * code that also synchronizes on this map.
     */
    fun decrementCounter(adUnitId: String): Int {
        return try {
            synchronized(adRequestCounts) {
                (adRequestCounts[adUnitId] ?: 0)
                    .minus(1)
                    .let { Math.max(it, 0) }
                    .also { adRequestCounts[adUnitId] = it }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "decrementCounter_EXCEPTION"
            )
            // On failure the caller sees 0 and the stored count is left as it was.
            0
        }
    }

    /**
     * Request ids parsed as Long; clearExpiredFullScreenIds compares these keys against epoch
     * milliseconds.
     */
    val fullScreenAdReturnedIdMap = ConcurrentHashMap<Long, Boolean>()

    fun clearExpiredFullScreenIds() {
        try {
            // Cutoff is now minus config.ao minutes; with ao set to 30, keys older than 30 minutes
            // are dropped. Only ids that are millisecond timestamps expire in a meaningful way.
            val expiryTime = System.currentTimeMillis() -
                    TimeUnit.MINUTES.toMillis(SdkState.config.ao.toLong())
            fullScreenAdReturnedIdMap.entries.removeAll {
                it.key < expiryTime
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "IS_FULL_SCREEN_AD_EXCEPTION"
            )
        }
    }

    fun isFullScreenAdReturned(adRequestId: String): Boolean {
        // Pruning runs as a background task and is not awaited, so it may finish before or after
        // the check below.
        MainThreadRunner.runBackgroundTask(AdCacheManager::clearExpiredFullScreenIds)
        return try {
            // Non-numeric ids are never recorded and always read as not returned. putIfAbsent both
            // checks and marks in one step: the first call for an id returns false, and later
            // calls return true.
            val requestId = adRequestId.toLongOrNull() ?: return false
            // True when this request id had already been marked as returned
            fullScreenAdReturnedIdMap.putIfAbsent(requestId, true)?.let { true } ?: false
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "IS_FULL_SCREEN_AD_OUT_EXCEPTION"
            )
            false
        }
    }

    fun hasCachedAd(
        cacheAd: CacheAd?,
        adUnitInfo: AdUnitConfig,
        floorPrice: Double
    ) = if (cacheAd != null) true else {
        try {
            // findCachedAds invokes its callback before returning, so this value is read after
            // FlagUpdater has run.
            val result = Ref.BooleanRef()
            findCachedAds(adUnitInfo, floorPrice, FlagUpdater(adUnitInfo, result))
            result.element
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "AD_CACHE_LIST_EXCEPTION"
            )
            false
        }
    }

    /**
     * The callback always runs exactly once: with the number of matching ads and the first of
     * them (the best, as cachedAds is kept in ResponseComparator order), or with (0, null) on an
     * exception.
     */
    fun findCachedAds(
        adUnitInfo: AdUnitConfig,
        floorPrice: Double,
        callback: (Int, CacheAd?) -> Unit
    ) {
        // Set just before the callback runs. An exception thrown inside the callback is then
        // reported without a second call with (0, null).
        var delivered = false
        try {
            val availableAds = SdkState.cachedAds
                .filter {
                    // Primary match: same formatId and same b, eCpm at or above the floor, and not
                    // yet expired. The current time is read separately for each item.
                    it.adUnitInfo.formatId == adUnitInfo.formatId &&
                            it.adUnitInfo.b == adUnitInfo.b &&
                            it.crackleAd.eCpm >= floorPrice &&
                            it.expiryTime > System.currentTimeMillis()
                }

            // Fall back to ads that only match on the first key
            val adsToShow = availableAds.ifEmpty {
                // Fallback ignores b. For example, if no ad exists for this unit key but one of
                // the same format has eCpm 2.0 against floor 1.5, that ad is used.
                SdkState.cachedAds.filter {
                    it.adUnitInfo.formatId == adUnitInfo.formatId &&
                            it.crackleAd.eCpm >= floorPrice &&
                            it.expiryTime > System.currentTimeMillis()
                }
            }
            delivered = true
            callback(adsToShow.size, adsToShow.firstOrNull())
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "AD_CACHE_LIST_EXCEPTION"
            )
            if (!delivered) callback(0, null)
        }
    }
}
