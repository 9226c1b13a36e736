/*
 * Loads app-open ads by trying SSPs in turn and falling back when a source is skipped or does not
 * answer in time. loadAd goes through a frequency-cap check. loadWaterfall filters the SSP map,
 * then either sends bid requests or starts loadSspAd on a slice of sources, and loadSspAd picks an
 * SSP ad unit id and goes on to loadFromSsp or a single-SSP bid. The delayed task from
 * createAdHolder leads to tryFallbackSsp or requestAd, and loadSspAd's skip path leads to
 * loadIfTurn, which waits for a whole batch before requestAd. One adRequestId ties a chain
 * together across AdReturnTracker and FullScreenParallelCounter.
 */
package ad.callbacks

import ad.cache.AdFrequencyCapper
import ad.cache.AdRequestHelper
import ad.cache.AdReturnTracker
import ad.cache.AdSource
import ad.cache.AdStatsTracker
import ad.cache.BidPriceCalculator
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FloorPriceUtils
import ad.cache.FrequencyCapManager
import ad.cache.FullScreenParallelCounter
import ad.cache.SspFrequencyCap
import ad.cache.Utils
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.AddOnAdUnit
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Holds no fields; every method works only from its arguments and shared singletons. Many calls go
 * back in through CrackleAppOpenAd.loader rather than this.
 */
internal class AppOpenAdLoader {
    /**
     * Builds the listener bridge for one SSP load and, when allowRetry is set, may schedule a
     * delayed task that takes the chain on if nothing has resolved by then. The AtomicBoolean
     * created here is handed both to that task and to the bridge, and the task does nothing once
     * the flag is true.
     */
    fun createAdHolder(
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        adListener: CrackleAdListener?,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        totalCount: Int,
        crackleInAppBid: InAppBid,
        isRewarded: Boolean,
        sspSequence: String,
        attempt: Int,
        startTime: Long,
        errorLog: ErrorLog2?,
        shouldTimeout: Boolean,
        loadListener: CrackleNewAdListener?,
        isTest: Boolean
    ): NewAdListenerBridge {
        // Starts false; getAndSet(true) in the delayed task or in tryFallbackSsp flips it once, so
        // that path runs at most one time per holder.
        val isAdStatusReturned = AtomicBoolean(false)
        // Without allowRetry no delayed task is scheduled, and a failure here does not call
        // onAdLoadCompleted.
        if (allowRetry) {
            try {
                // Schedule a fallback in case the SSP does not answer within the unit's timeout
                if (adUnitInfo.aq != 0L && errorLog == null && shouldTimeout) {
                    // With t equal to 1, every holder schedules tryFallbackSsp after adUnitInfo.aq
                    // ms; that method does its own AdReturnTracker and flag checks.
                    if (adUnitInfo.t == 1) {
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                CrackleAppOpenAd.loader.tryFallbackSsp(
                                    isAdStatusReturned,
                                    sspName,
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    isTest,
                                    priceCell,
                                    allowRetry,
                                    onAdLoadCompleted,
                                    priority,
                                    retryCount,
                                    totalCount,
                                    crackleInAppBid,
                                    isRewarded,
                                    sspSequence,
                                    attempt,
                                    errorLog
                                )
                            },
                            adUnitInfo.aq
                        )
                    } else if (priority == 0) {
                        // For other values of t only the holder with priority 0 schedules
                        // anything. For example, with t = 2 and retryCount 0, loadWaterfall starts
                        // indices 0 and 1, and only the holder for index 0 gets the delayed
                        // requestAd.
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                // Both checks must pass: the request id is not yet marked returned
                                // and this holder's flag was still false. getAndSet marks the flag
                                // in the same step, so the task cannot fire twice.
                                if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    CrackleAppOpenAd.loader.requestAd(
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        isTest,
                                        priceCell,
                                        allowRetry,
                                        onAdLoadCompleted,
                                        priority,
                                        retryCount,
                                        totalCount,
                                        crackleInAppBid,
                                        isRewarded,
                                        sspSequence,
                                        attempt,
                                        errorLog
                                    )
                                }
                            },
                            adUnitInfo.aq
                        )
                    }
                }
            } catch (th: Throwable) {
                // A failure while scheduling still releases the caller, and the bridge below is
                // built regardless.
                ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "4")
                onAdLoadCompleted()
            }
        }
        // The bridge receives every chain parameter plus the shared flag and startTime; adListener
        // and loadListener are null on every call made in this file.
        val adListener2 = NewAdListenerBridge(
            sspName,
            adUnitInfo,
            adRequestId,
            crackleInAppBid,
            allowRetry,
            onAdLoadCompleted,
            isAdStatusReturned,
            startTime,
            context,
            isTest,
            priceCell,
            priority,
            retryCount,
            totalCount,
            isRewarded,
            sspSequence,
            attempt,
            errorLog,
            adListener,
            loadListener
        )
        return adListener2
    }

    /**
     * Last step of a chain, with two outcomes. Without errorLog it first asks
     * FloorPriceUtils.selectInHouseAd for a pick at the higher of priceCell and adUnitInfo.f. A
     * non-null pick is loaded through loadSspAd on the SSP keyed "13", with the pick passed on as
     * errorLog, and the method returns without calling onAdLoadCompleted. Because that pick then
     * travels as errorLog, a chain that comes back here with it skips this step. Otherwise a fresh
     * loadAd may be scheduled and the caller is released.
     */
    fun requestAd(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTest: Boolean,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        totalCount: Int,
        crackleInAppBid: InAppBid,
        isRewarded: Boolean,
        sspSequence: String,
        attempt: Int,
        errorLog: ErrorLog2?
    ) {
        try {
            if (errorLog == null) {
                val bidFace = FloorPriceUtils.selectInHouseAd(
                    adUnitInfo,
                    maxOf(priceCell, adUnitInfo.f)
                )
                if (bidFace != null) {
                    Utils.sspMap["13"]?.let { inAppBiddingSsp ->
                        CrackleAppOpenAd.loader.loadSspAd(
                            inAppBiddingSsp, context, adUnitInfo, adRequestId, isTest,
                            priceCell, allowRetry, onAdLoadCompleted, priority, retryCount, totalCount,
                            maxOf(priceCell, adUnitInfo.f),
                            crackleInAppBid, isRewarded, sspSequence, attempt, bidFace
                        )
                        // onAdLoadCompleted has been handed to loadSspAd above, so it is not
                        // called here.
                        return
                    }
                }
            }
            // Start a fresh request later while the unit's retry limit is not reached
            if (Utils.shouldCacheAd(adUnitInfo, true))
                if (!AdReturnTracker.isAdReturned(adRequestId)) {
                    // attempt counts retries within the chain. With adUnitInfo.cl at 2, calls with
                    // attempt 0 and 1 schedule loadAd with attempt 1 and 2, and attempt 2 stops.
                    // The new load gets a request id from the clock, loadAd's defaults for
                    // allowRetry and the callback, and a delay from getRetryDelayMillis for the
                    // next attempt.
                    if (attempt < adUnitInfo.cl) {
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                CrackleAppOpenAd.loader.loadAd(
                                    context,
                                    adUnitInfo,
                                    System.currentTimeMillis().toString(),
                                    isTest,
                                    priceCell,
                                    attempt = attempt + 1
                                )
                            },
                            CrackleMediationManager.getRetryDelayMillis(attempt + 1)
                        )
                    }
                }
            // Runs whether or not a retry was scheduled, because the braceless if above covers
            // only the nested checks. The scheduled loadAd carries only loadAd's empty default
            // callback.
            if (allowRetry) { onAdLoadCompleted() }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "7")
            if (allowRetry) { onAdLoadCompleted() }
        }
    }

    /**
     * Entry point for one load. FrequencyCapManager.checkFrequencyCap gets the unit, the load
     * flag, whether CrackleAppOpenAd is initialized, the callback and two action objects built
     * from these arguments; AdStatsTracker then counts a request for adUnitInfo.b. The defaults
     * give a standalone load: a clock-based request id, no retry flag and an empty callback.
     */
    fun loadAd(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String = System.currentTimeMillis().toString(),
        isTest: Boolean = false,
        priceCell: Double = 0.0,
        allowRetry: Boolean = false,
        onAdLoadCompleted: () -> Unit = { },
        attempt: Int = 0
    ) {
        try {
            // Local aliases; they hold the same values as allowRetry and onAdLoadCompleted.
            val isLoad2 = allowRetry
            val onAdLoadCompleted2 = onAdLoadCompleted
            FrequencyCapManager.checkFrequencyCap(
                adUnitInfo,
                isLoad2,
                CrackleAppOpenAd.initialized,
                onAdLoadCompleted2,
                AppOpenLoadAction(context, adUnitInfo, isTest, priceCell, attempt),
                AppOpenShowAction3(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTest,
                    priceCell,
                    allowRetry,
                    onAdLoadCompleted,
                    attempt
                )
            )
            // Runs once checkFrequencyCap returns, so a request is counted whatever that call did
            // with the actions; it is skipped only when checkFrequencyCap throws.
            AdStatsTracker.recordRequest(adUnitInfo.b)
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "1")
            if (allowRetry) { onAdLoadCompleted() }
        }
    }

    /**
     * Sends one app-open load to a single SSP. It works out a per-SSP time value, builds the
     * listener bridge, the failure and price handlers, the rounded price, an identifier list and
     * add-on extras, then calls sspInfo.loadAppOpenAd and records the request. Any exception is
     * reported and, with allowRetry, releases the caller.
     */
    fun loadFromSsp(
        adUnitInfo: AdUnitConfig,
        sspInfo: SSP,
        context: Context,
        adRequestId: String,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        totalCount: Int,
        isRewarded: Boolean,
        sspSequence: String,
        attempt: Int,
        errorLog: ErrorLog2?,
        isTest: Boolean,
        sspAdUnitId: String,
        inAppPrice: Double,
        crackleInAppBid: InAppBid,
        adSources: List<String>,
        isBidding: Boolean
    ) {
        try {
            // Reads the value at the same index in adUnitInfo.cg as the SSP's name has in
            // adUnitInfo.h. For example, h = [A, B] and cg = [3000, 5000] give 5000 for B. A name
            // not in h, or an index past the end of cg, gives 0, and a non-Number item in cg
            // throws into the catch below.
            val startTimeMs = adUnitInfo.h.items.indexOf(sspInfo.name).takeIf {
                it >= 0 && it < adUnitInfo.cg.items.size
            }?.let {
                (adUnitInfo.cg.items[it] as Number).toLong()
            } ?: 0L
            // shouldTimeout is true and startTime is now, so with allowRetry, a nonzero
            // adUnitInfo.aq and no errorLog, the delayed fallback in createAdHolder is armed for
            // this load.
            val adListener = CrackleAppOpenAd.loader.createAdHolder(
                sspInfo.name,
                context,
                adUnitInfo,
                adRequestId,
                null,
                priceCell,
                allowRetry,
                onAdLoadCompleted,
                priority,
                retryCount,
                totalCount,
                crackleInAppBid,
                isRewarded,
                sspSequence,
                attempt,
                System.currentTimeMillis(),
                errorLog,
                true,
                null,
                isTest
            )
            val extras = SspShowFailureAction(context, adUnitInfo, sspInfo, errorLog)
            val adLoadCallback = SspPriceHandler(adUnitInfo, sspInfo)
            // Rounds per SSP name from inAppPrice; priceCell plays no part in this value.
            val roundedPrice = Utils.roundPrice(sspInfo.name, inAppPrice)
            // With errorLog present, its six identifiers are sent in this fixed order; otherwise
            // crackleInAppBid.o is used.
            val adPriceCell = errorLog?.let {
                listOf(it.adId, it.creativeId, it.campaignId, it.placementId, it.siteId, it.zoneId)
            } ?: crackleInAppBid.o
            // Starts as inAppPrice and changes only when floor prices are to be refreshed;
            // otherwise it is passed on unrounded.
            var addOnPrice = inAppPrice
            // Only SSPs that accept add-on ad unit ids for AdFormat.AO get extras; every other SSP
            // gets an empty map.
            val bidExtras = if (sspInfo.isAddOnAdUnitIdSupported(AdFormat.AO)) {
                // Each item of adUnitInfo.q is cast to AddOnAdUnit during the search, so an item
                // of another type throws into the catch below.
                if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)) {
                    // Rescale the price by the add-on unit's margin (or the unit's default one)
                    val addOnAdUnit = adUnitInfo.q.items.find { (it as AddOnAdUnit).a == sspInfo.name } as AddOnAdUnit?
                    val margin = addOnAdUnit?.c ?: adUnitInfo.g
                    // For example, inAppPrice 2.0, margin 0.2 and adUnitInfo.cj 0.5 give 0.8 × 2.0
                    // / 0.5 = 3.2 before rounding. A cj of exactly 1 divides a Double by zero,
                    // which yields Infinity or NaN rather than an exception.
                    addOnPrice = Utils.roundPrice(
                        sspInfo.name,
                        (1 - margin) * addOnPrice / (1 - adUnitInfo.cj)
                    )
                }
                // getAddOnAdUnits receives the price after any rescaling above.
                FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, sspInfo, addOnPrice)
            } else emptyMap()
            // adUnitInfo.aq, ch and v go through unchanged. The time value read above is cut to
            // three quarters for SSPs with isBidSupported, so 4000 becomes 3000.
            sspInfo.loadAppOpenAd(
                context,
                sspAdUnitId,
                adListener,
                extras,
                adLoadCallback,
                roundedPrice,
                adPriceCell,
                bidExtras,
                adUnitInfo.aq,
                adUnitInfo.ch,
                Utils.buildReportBundle(
                    context,
                    sspInfo,
                    sspAdUnitId,
                    adUnitInfo.b,
                    priceCell,
                    sspSequence,
                    allowRetry,
                    adSources
                ),
                adUnitInfo.v,
                if (sspInfo.isBidSupported) (startTimeMs * .75).toLong() else startTimeMs,
                adUnitInfo.b,
                false,
                isTest
            )
            // isBidding comes from loadSspAd as the negation of isBidSupported, so only SSPs
            // without bid support are recorded in SspFrequencyCap. Both records happen after
            // loadAppOpenAd returns, and neither runs if it throws.
            if (isBidding) SspFrequencyCap.recordSspLoad(adUnitInfo, sspInfo.name)
            AdStatsTracker.recordSspRequest(adUnitInfo.b, sspInfo.name, allowRetry)
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3F")
            if (allowRetry) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Counts arrivals per adRequestId and lets only the arrival that reaches the batch size go on
     * to requestAd, so a batch of parallel sources falls back once rather than once per source.
     * Earlier arrivals return without further work and without calling onAdLoadCompleted.
     */
    fun loadIfTurn(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTest: Boolean,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        totalCount: Int,
        crackleInAppBid: InAppBid,
        isRewarded: Boolean,
        sspSequence: String,
        attempt: Int,
        errorLog: ErrorLog2?
    ) {
        try {
            // Incremented before the batch size is compared, so the caller whose increment brings
            // the count to the batch size is the one that proceeds.
            FullScreenParallelCounter.increment(adRequestId)

            // With t equal to 1 the batch is every source counted in totalCount; otherwise it is
            // at most t. For example, t = 3 and totalCount = 5 give 3, while t = 1 and totalCount
            // = 4 give 4.
            val turn = if (adUnitInfo.t == 1) {
                totalCount
            } else {
                min(totalCount, adUnitInfo.t)
            }
            // The check is for equality, and the counter is removed before requestAd, so the id no
            // longer holds the finished batch's count.
            if (FullScreenParallelCounter.getCount(adRequestId) == turn) {
                FullScreenParallelCounter.remove(adRequestId)
                requestAd(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTest,
                    priceCell,
                    allowRetry,
                    onAdLoadCompleted,
                    priority,
                    retryCount,
                    totalCount,
                    crackleInAppBid,
                    isRewarded,
                    sspSequence,
                    attempt,
                    errorLog
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "CrackleAppOpenAd_static_Function", "6")
            if (allowRetry) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Picks the SSPs that may serve this request and starts the next step of the waterfall.
     * Candidates pass four filters in order: test support, or listing in adUnitInfo.h other than
     * key "13"; app-open or bid support; the floor price; and no frequency cap. retryCount is the
     * index of the next source to try, and priority counts rounds that found no candidate.
     */
    fun loadWaterfall(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTest: Boolean,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        crackleInAppBid: InAppBid,
        isRewarded: Boolean,
        adsError: AdsError,
        attempt: Int
    ) {
        try {
            // In test mode, set globally or by isTest, the unit's list and the "13" exclusion are
            // ignored and only isCrackleTestAdSupported decides.
            val filteredSsps = Utils.sspMap.entries.filter { entry ->
                if (CrackleSettings.isTestAdEnabled == true || isTest) entry.value.isCrackleTestAdSupported else
                    (adUnitInfo.h.items.contains(entry.key) && entry.key != "13")
            }
            val appOpenBiddingSsps = filteredSsps.filter { entry ->
                entry.value.isAppOpenSupported || entry.value.isBidSupported
            }

            // The floor is the highest of the three prices: priceCell 1.0, bid p 1.5 and
            // adUnitInfo.f 0.8 check against 1.5.
            val sspsWithFloorPrice = appOpenBiddingSsps.filter { entry ->
                FloorPriceUtils.isFloorPriceSatisfied(
                    adUnitInfo,
                    context,
                    entry.value,
                    maxOf(priceCell, maxOf(crackleInAppBid.p, adUnitInfo.f))
                )
            }

            val sspsAfterFrequencyCap = sspsWithFloorPrice.filter { entry ->
                !SspFrequencyCap.isFrequencyCapped(adUnitInfo, entry.key)
            }

            val eligibleSsps = sspsAfterFrequencyCap.takeIf { it.isNotEmpty() }
            if (eligibleSsps != null) {
                // Waterfall units ask the bidding SSPs for bids first
                if (adUnitInfo.t == 1 && !isRewarded) {
                    val biddingSsps = eligibleSsps.filter { it.value.isBidSupported }.map { it.value }.toList()
                    if (biddingSsps.isNotEmpty()) {
                        // calculateBids gets an empty string here in place of adRequestId.
                        val bidSources = BidPriceCalculator.calculateBids(
                            biddingSsps,
                            adUnitInfo,
                            "",
                            crackleInAppBid,
                            priceCell
                        )
                        // Results go on through the two handlers, which receive this call's
                        // arguments; this method returns without loading anything itself. Rewarded
                        // calls never take this branch.
                        BidRequester.requestBids(
                            context,
                            bidSources,
                            listOf(AdFormat.AO),
                            adUnitInfo,
                            allowRetry,
                            AppOpenFailureHandler(
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTest,
                                priceCell,
                                allowRetry,
                                onAdLoadCompleted,
                                priority,
                                retryCount,
                                crackleInAppBid,
                                attempt
                            ),
                            AppOpenErrorCallback(
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTest,
                                priceCell,
                                allowRetry,
                                onAdLoadCompleted,
                                priority,
                                retryCount,
                                adsError,
                                attempt
                            )
                        )
                        return
                    }
                }

                // For t equal to 1, SSPs with bid support are dropped from the source list, so
                // with isRewarded true they are not loaded on this path at all; otherwise every
                // eligible SSP becomes a source.
                val sspList = if (adUnitInfo.t == 1) {
                    eligibleSsps.filter { !it.value.isBidSupported }.map { it.value }.toList()
                } else {
                    eligibleSsps.map { it.value }.toList()
                }

                val adSources = BidPriceCalculator.calculateBids(
                    sspList,
                    adUnitInfo,
                    adRequestId,
                    crackleInAppBid,
                    priceCell
                )

                // When t is 1, the string is the in-app bid's name, then the sources in
                // calculateBids order, then the bidders other than the bid winner. For example,
                // bid "A", sources B and C, and bidder D give "ABCD". The names are joined with no
                // separator.
                val sspSequence = if (adUnitInfo.t == 1) {
                    val excludedBiddingSsps = eligibleSsps.filter {
                        it.value.isBidSupported && it.value.name != crackleInAppBid.n
                    }.map { it.value }.toList()
                    buildString {
                        append(crackleInAppBid.n)
                        adSources.forEach {
                            append(it.ssp.name)
                        }
                        excludedBiddingSsps.forEach {
                            append(it.name)
                        }
                    }
                } else {
                    // Otherwise only the sources are used, sorted by price. The in-app
                    // bid's name is not included.
                    adSources.sortedBy { it.price }.joinToString("") { it.ssp.name }
                }

                // One extra slot counts the in-app bid when it has a name: 3 sources and bid name
                // "A" give 4, and an empty name gives 3. loadIfTurn uses this as the batch size
                // when t is 1.
                val totalCount: Int = adSources.size + (if (crackleInAppBid.n.isNotEmpty()) 1 else 0)
                // While a source exists at index retryCount, up to t sources start in parallel and
                // the method returns. For example, t = 2, retryCount = 1 and 4 sources start
                // indices 1 and 2; with retryCount = 3 only index 3 starts, since getOrNull skips
                // index 4. Each call gets its index as priority and the source count as
                // retryCount, which tryFallbackSsp uses to find the next index.
                if (retryCount < adSources.size) {
                    val end = adUnitInfo.t + retryCount
                    for (index in retryCount until end) {
                        adSources.getOrNull(index)?.let { adSource ->
                            CrackleAppOpenAd.loader.loadSspAd(
                                adSource.ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTest,
                                priceCell,
                                allowRetry,
                                onAdLoadCompleted,
                                index,
                                adSources.size,
                                totalCount,
                                adSource.price,
                                crackleInAppBid,
                                isRewarded,
                                sspSequence,
                                attempt,
                                null
                            )
                        }
                    }
                    return
                }
                // All sources have been tried, so the in-app bid's SSP is loaded at bid price p if
                // hasBid allows it. A bid SSP not among the eligible ones goes on to requestAd
                // instead.
                if (AdFrequencyCapper.hasBid(crackleInAppBid)) {
                    eligibleSsps.find { it.key == crackleInAppBid.n }?.value?.let {
                        CrackleAppOpenAd.loader.loadSspAd(
                            it,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTest,
                            priceCell,
                            allowRetry,
                            onAdLoadCompleted,
                            retryCount,
                            adSources.size,
                            totalCount,
                            crackleInAppBid.p,
                            crackleInAppBid,
                            isRewarded,
                            sspSequence,
                            attempt,
                            null
                        )
                        return
                    }
                }
                // Nothing is left to try, so requestAd ends the chain with an empty sequence and
                // no errorLog; retryCount is passed as its priority.
                CrackleAppOpenAd.loader.requestAd(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTest,
                    priceCell,
                    allowRetry,
                    onAdLoadCompleted,
                    retryCount,
                    adSources.size,
                    totalCount,
                    crackleInAppBid,
                    isRewarded,
                    "",
                    attempt,
                    null
                )
                return
            }
            // No eligible SSP: a priority below 1 is raised by one and retried after 200 ms, so a
            // chain starting at 0 gets exactly one extra try. A priority of 1 or more goes to
            // requestAd with zero counts.
            if (priority < 1) {
                MainThreadRunner.runBackgroundTaskWithDelay(
                    {
                        this.loadWaterfall(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTest,
                            priceCell,
                            allowRetry,
                            onAdLoadCompleted,
                            priority + 1,
                            retryCount,
                            crackleInAppBid,
                            isRewarded,
                            adsError,
                            attempt
                        )
                    }, 200L
                )
            } else {
                requestAd(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTest,
                    priceCell,
                    allowRetry,
                    onAdLoadCompleted,
                    retryCount,
                    0,
                    0,
                    crackleInAppBid,
                    isRewarded,
                    "",
                    attempt,
                    null
                )
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "2")
            if (allowRetry) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Loads one source. It resolves the SSP ad unit id, then checks that
     * AdRequestHelper.getSspList lists the SSP for AdFormat.AO and that there is an id or an
     * errorLog. If so, it either requests a single bid (bid-capable SSP, t not 1) or loads
     * directly through loadFromSsp; if not, it moves the chain on.
     */
    fun loadSspAd(
        sspInfo: SSP,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTest: Boolean,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        totalCount: Int,
        inAppPrice: Double,
        crackleInAppBid: InAppBid,
        isRewarded: Boolean,
        sspSequence: String,
        attempt: Int,
        errorLog: ErrorLog2?
    ) {
        try {
            // The in-app bid's own id is used only when this SSP won the bid and t is 1. Otherwise
            // FloorPriceUtils.selectFloorPriceAdUnit picks an id for inAppPrice, and an empty id
            // leads to the skip branch below unless errorLog is set.
            val sspAdUnitId = if (crackleInAppBid.n != sspInfo.name || adUnitInfo.t != 1) {
                FloorPriceUtils.selectFloorPriceAdUnit(
                    adUnitInfo,
                    context,
                    sspInfo,
                    sspInfo.name,
                    inAppPrice
                )
            } else {
                crackleInAppBid.i
            }
            val adFormat = AdFormat.AO
            // The pair's second list decides whether this SSP may load; its first list goes to
            // loadFromSsp as adSources for the report bundle.
            val adSources = AdRequestHelper.getSspList(context, adFormat)
            if (adSources.second.contains(sspInfo.name) &&
                (sspAdUnitId.isNotEmpty() || errorLog != null)
            ) {
                // The bridge returned by createAdHolder is not kept; what lasts from the call is
                // the delayed task it may schedule. The bid request then covers this SSP alone at
                // inAppPrice.
                if (sspInfo.isBidSupported && adUnitInfo.t != 1) {
                    createAdHolder(
                        sspInfo.name,
                        context,
                        adUnitInfo,
                        adRequestId,
                        null,
                        priceCell,
                        allowRetry,
                        onAdLoadCompleted,
                        priority,
                        retryCount,
                        totalCount,
                        crackleInAppBid,
                        isRewarded,
                        sspSequence,
                        attempt,
                        System.currentTimeMillis(),
                        errorLog,
                        true,
                        null,
                        isTest
                    )

                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(sspInfo, inAppPrice)),
                        listOf(adFormat),
                        adUnitInfo,
                        allowRetry,
                        BidSuccessHandler(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTest,
                            priceCell,
                            allowRetry,
                            onAdLoadCompleted,
                            priority,
                            retryCount,
                            totalCount,
                            crackleInAppBid,
                            isRewarded,
                            sspSequence,
                            attempt,
                            errorLog
                        ),
                        SspLoadCallbackA(
                            adSources,
                            adUnitInfo,
                            sspInfo,
                            context,
                            adRequestId,
                            priceCell,
                            allowRetry,
                            onAdLoadCompleted,
                            priority,
                            retryCount,
                            totalCount,
                            isRewarded,
                            sspSequence,
                            attempt,
                            errorLog,
                            isTest
                        )
                    )
                } else {
                    // The c value of an errorLog replaces the chosen id when present, and
                    // isBidding is passed as the negation of isBidSupported.
                    loadFromSsp(
                        adUnitInfo,
                        sspInfo,
                        context,
                        adRequestId,
                        priceCell,
                        allowRetry,
                        onAdLoadCompleted,
                        priority,
                        retryCount,
                        totalCount,
                        isRewarded,
                        sspSequence,
                        attempt,
                        errorLog,
                        isTest,
                        errorLog?.c ?: sspAdUnitId,
                        inAppPrice,
                        crackleInAppBid,
                        adSources.first,
                        !sspInfo.isBidSupported
                    )
                }
            } else {
                // Skipped SSP: with t equal to 1, tryFallbackSsp runs at once with a fresh flag,
                // so only AdReturnTracker can stop it. loadIfTurn is called in every case, so this
                // source still counts toward the batch.
                if (adUnitInfo.t == 1) {
                    tryFallbackSsp(
                        AtomicBoolean(false),
                        sspInfo.name,
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTest,
                        priceCell,
                        allowRetry,
                        onAdLoadCompleted,
                        priority,
                        retryCount,
                        totalCount,
                        crackleInAppBid,
                        isRewarded,
                        sspSequence,
                        attempt,
                        errorLog
                    )
                }
                loadIfTurn(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTest,
                    priceCell,
                    allowRetry,
                    onAdLoadCompleted,
                    priority,
                    retryCount,
                    totalCount,
                    crackleInAppBid,
                    isRewarded,
                    sspSequence,
                    attempt,
                    errorLog
                )
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3")
            if (allowRetry) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Decides what follows a source named sspName that was skipped or did not answer in time. It
     * loads the in-app bid's SSP when allowRetry is set and the bid is from a different SSP; else
     * it moves the waterfall to the next index if one is left; else it loads the bid's SSP if that
     * SSP differs. When none of these applies, nothing further starts and onAdLoadCompleted is not
     * called here.
     */
    fun tryFallbackSsp(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTest: Boolean,
        priceCell: Double,
        allowRetry: Boolean,
        onAdLoadCompleted: () -> Unit,
        priority: Int,
        retryCount: Int,
        totalCount: Int,
        crackleInAppBid: InAppBid,
        isRewarded: Boolean,
        sspSequence: String,
        attempt: Int,
        errorLog: ErrorLog2?
    ) {
        try {
            // Skip when the ad was already handled
            if (AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)) {
                // Because || short-circuits, the flag is left untouched when AdReturnTracker
                // already reports the id; otherwise getAndSet marks it, so a second call with the
                // same flag stops here.
                return
            }

            // The literal true passed below equals allowRetry, which this branch requires. A bid
            // name missing from Utils.sspMap makes the let skip, and no further load starts.
            if (allowRetry && AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                (Utils.sspMap[crackleInAppBid.n])?.let { sspInfo ->
                    CrackleAppOpenAd.loader.loadSspAd(
                        sspInfo,
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTest,
                        priceCell,
                        true,
                        onAdLoadCompleted,
                        priority,
                        retryCount,
                        totalCount,
                        crackleInAppBid.p,
                        crackleInAppBid,
                        isRewarded,
                        sspSequence,
                        attempt,
                        errorLog
                    )
                }
            } else if (priority < retryCount - 1) {
                // priority is this source's index and retryCount the source count set in
                // loadWaterfall, so the next round starts one index on. With 4 sources, index 1
                // gives retryCount 2, while index 3 is the last and falls to the else branch. The
                // result of excludeSsp replaces the bid for that round, and priority restarts at
                // 0.
                val c2 = AdFrequencyCapper.excludeSsp(crackleInAppBid, sspName)
                loadWaterfall(
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTest,
                    priceCell,
                    allowRetry,
                    onAdLoadCompleted,
                    0,
                    priority + 1,
                    c2,
                    isRewarded,
                    CrackleAdErrors.internalError,
                    attempt
                )
            } else {
                // A load can start here only when allowRetry is false, since the first branch
                // takes every other case with a bid from a different SSP; allowRetry is passed on
                // as given.
                if (AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    (Utils.sspMap[crackleInAppBid.n])?.let { sspInfo ->
                        CrackleAppOpenAd.loader.loadSspAd(
                            sspInfo,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTest,
                            priceCell,
                            allowRetry,
                            onAdLoadCompleted,
                            priority,
                            retryCount,
                            totalCount,
                            crackleInAppBid.p,
                            crackleInAppBid,
                            isRewarded,
                            sspSequence,
                            attempt,
                            errorLog
                        )
                    }
                }
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleAppOpenAd_static_Function", "5")
            if (allowRetry) {
                onAdLoadCompleted()
            }
        }
    }
}
