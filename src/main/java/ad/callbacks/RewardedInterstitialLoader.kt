package ad.callbacks

import ad.cache.AdCache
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
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Loads rewarded interstitials through waterfall, parallel and bidding paths. Each method catches
 * every Throwable, reports it with its own code, and invokes onAdLoadCompleted when
 * notifyOnComplete is set.
 */
class RewardedInterstitialLoader {

    fun createListener(
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        listener: CrackleAdListener?,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        size: Int,
        totalCount: Int,
        inAppBid: InAppBid,
        isCached: Boolean,
        sspSequence: String,
        retryCount: Int,
        startTime: Long,
        cachedBid: ErrorLog2?,
        isCrackleBiddingRequest: Boolean,
        newListener: CrackleNewAdListener?,
        isTestMode: Boolean
    ): RewardedInterstitialListener {
        // Shared by the fallback timer and the returned listener. getAndSet(true) lets only the
        // first of them act on this SSP attempt.
        val isAdStatusReturned = AtomicBoolean(false)
        if (notifyOnComplete) {
            try {
                // Fallback timer in case the SSP does not report back in time.
                if (adUnitInfo.aq != 0L && cachedBid == null && isCrackleBiddingRequest) {
                    // In sequential mode the timer counts as this SSP failing, so the waterfall
                    // moves on. In parallel mode only index 0 arms a timer, which gives one timer
                    // per batch; it goes straight to handleNoFill.
                    if (adUnitInfo.t == 1) {
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                CrackleRewardedInterstitialAd.loader.onSspFailed(
                                    isAdStatusReturned,
                                    sspName,
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    isTestMode,
                                    price,
                                    notifyOnComplete,
                                    onAdLoadCompleted,
                                    index,
                                    size,
                                    totalCount,
                                    inAppBid,
                                    isCached,
                                    sspSequence,
                                    retryCount,
                                    cachedBid
                                )
                            },
                            adUnitInfo.aq
                        )
                    } else if (index == 0) {
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                // Skipped if the request already reported a status or this
                                // attempt's flag was already taken. Taking the flag here means the
                                // timer and the listener cannot both act on the same attempt.
                                if (!AdReturnTracker.isAdReturned(adRequestId) &&
                                    !isAdStatusReturned.getAndSet(true)
                                ) {
                                    CrackleRewardedInterstitialAd.loader.handleNoFill(
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        isTestMode,
                                        price,
                                        notifyOnComplete,
                                        onAdLoadCompleted,
                                        index,
                                        size,
                                        totalCount,
                                        inAppBid,
                                        isCached,
                                        sspSequence,
                                        retryCount,
                                        cachedBid
                                    )
                                }
                            },
                            adUnitInfo.aq
                        )
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleRewardedInterstitialAd_static_Function",
                    "4"
                )
                // The listener is still returned. Only the fallback timer is lost, and the caller
                // is released now.
                onAdLoadCompleted.invoke()
            }
        }
        return RewardedInterstitialListener(
            sspName,
            adUnitInfo,
            adRequestId,
            inAppBid,
            notifyOnComplete,
            onAdLoadCompleted,
            isAdStatusReturned,
            startTime,
            context,
            isTestMode,
            price,
            index,
            size,
            totalCount,
            isCached,
            sspSequence,
            retryCount,
            cachedBid,
            listener,
            newListener
        )
    }

    fun handleNoFill(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestMode: Boolean,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        size: Int,
        totalCount: Int,
        inAppBid: InAppBid,
        isCached: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedBid: ErrorLog2?
    ) {
        try {
            // Only looked up when this attempt did not itself come from a cached bid. A failed
            // cached serve then goes to retry instead of back into the cache.
            if (cachedBid == null) {
                // A cached bid that clears the floor is served through SSP "13".
                val foundBid = FloorPriceUtils.selectInHouseAd(adUnitInfo, max(price, adUnitInfo.f))
                if (foundBid != null) {
                    val ssp = AdCache.sspMap["13"]
                    if (ssp != null) {
                        CrackleRewardedInterstitialAd.loader.requestSsp(
                            ssp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestMode,
                            price,
                            notifyOnComplete,
                            onAdLoadCompleted,
                            index,
                            size,
                            totalCount,
                            max(price, adUnitInfo.f),
                            inAppBid,
                            isCached,
                            sspSequence,
                            retryCount,
                            foundBid
                        )
                        // Skips the retry and the completion call below. Completion is left to the
                        // request made through SSP "13".
                        return
                    }
                }
            }
            // Retries only while no status has been returned for this request id and retries
            // remain. Example: maxRetryCount 3 schedules retries with retryCount 1, 2 and 3, then
            // stops.
            if (AdCache.shouldCacheAd(adUnitInfo, true) &&
                !AdReturnTracker.isAdReturned(adRequestId) &&
                retryCount < adUnitInfo.cl
            ) {
                MainThreadRunner.runBackgroundTaskWithDelay(
                    {
                        // The retry uses a fresh id and the default notifyOnComplete (false), so
                        // it never invokes the caller's callback. The caller is released just
                        // below.
                        CrackleRewardedInterstitialAd.loader.loadAd(
                            context,
                            adUnitInfo,
                            System.currentTimeMillis().toString(),
                            isTestMode,
                            price,
                            retryCount = retryCount + 1
                        )
                    },
                    CrackleMediationManager.getRetryDelayMillis(retryCount + 1)
                )
            }
            // Runs even when a retry has just been scheduled.
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "7"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    fun loadAd(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String = System.currentTimeMillis().toString(),
        isTestMode: Boolean = false,
        price: Double = 0.0,
        notifyOnComplete: Boolean = false,
        onAdLoadCompleted: () -> Unit = {},
        retryCount: Int = 0
    ) {
        try {
            FrequencyCapManager.checkFrequencyCap(
                adUnitInfo,
                notifyOnComplete,
                CrackleRewardedInterstitialAd.adTypeName,
                onAdLoadCompleted,
                RewardedInterstitialAction(context, adUnitInfo, isTestMode, price, retryCount),
                RewardedInterstitialLoadAction2(
                    context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                    onAdLoadCompleted, retryCount
                )
            )
            AdStatsTracker.trackLoadRequest(adUnitInfo.b)
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "1"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    fun loadFromSsp(
        adUnitInfo: AdUnitConfig,
        ssp: SSP,
        context: Context,
        adRequestId: String,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        size: Int,
        totalCount: Int,
        isCached: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedBid: ErrorLog2?,
        isTestMode: Boolean,
        adUnitId: String,
        sspPrice: Double,
        inAppBid: InAppBid,
        sspNames: List<String>,
        recordRequest: Boolean
    ) {
        try {
            val position = adUnitInfo.h.items.indexOf(ssp.name)
            // Timeout is taken from sspTimeouts at this SSP's position in sspOrder. An absent or
            // out-of-range position gives 0.
            val timeout: Long = position
                .takeIf { it >= 0 && it < adUnitInfo.cg.items.size }
                ?.let { adUnitInfo.cg.items[it] }
                ?: 0L

            val listener = CrackleRewardedInterstitialAd.loader.createListener(
                ssp.name,
                context,
                adUnitInfo,
                adRequestId,
                null,
                price,
                notifyOnComplete,
                onAdLoadCompleted,
                index,
                size,
                totalCount,
                inAppBid,
                isCached,
                sspSequence,
                retryCount,
                System.currentTimeMillis(),
                cachedBid,
                true,
                null,
                isTestMode
            )
            val nameReporter = SspNameReporter(context, adUnitInfo, ssp, cachedBid)
            val ecpmCallback = EcpmSspReportCallback(adUnitInfo, ssp)
            val adjustedPrice = AdCache.roundPrice(ssp.name, sspPrice)
            val bidTokens = cachedBid?.let {
                // A cached bid supplies its own tokens, in this order. Otherwise the in-app bid's
                // tokens are used.
                listOf(it.bidToken, it.bidId, it.auctionId, it.dealId, it.seatId, it.creativeId)
            } ?: inAppBid.o

            var addOnPrice = sspPrice
            val addOnAdUnits = if (ssp.isAddOnAdUnitIdSupported(AdFormat.RI)) {
                if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)) {
                    // Rescale the price by this SSP's share relative to the base share.
                    val sspShare = adUnitInfo.q.items.firstOrNull { it.a == ssp.name }
                    val share = sspShare?.c ?: adUnitInfo.g
                    // Rescales by this SSP's share against the base share. Example: share 0.3,
                    // baseShare 0.2 and price 2.0 give 0.7 × 2.0 / 0.8 = 1.75 before roundPrice.
                    addOnPrice = AdCache.roundPrice(
                        ssp.name,
                        (1 - share) * addOnPrice / (1 - adUnitInfo.cj)
                    )
                }
                FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, ssp, addOnPrice)
            } else {
                emptyMap()
            }

            ssp.loadRewardedInterstitialAd(
                context,
                adUnitId,
                listener,
                nameReporter,
                ecpmCallback,
                adjustedPrice,
                bidTokens,
                addOnAdUnits,
                adUnitInfo.aq,
                adUnitInfo.ch,
                AdCache.buildReportBundle(
                    context, ssp, adUnitId, adUnitInfo.b, price, sspSequence,
                    notifyOnComplete, sspNames
                ),
                adUnitInfo.v,
                if (ssp.isBidSupported) (timeout * 0.75).toLong() else timeout,
                adUnitInfo.b,
                false,
                isTestMode
            )
            if (recordRequest) {
                SspFrequencyCap.recordSspLoad(adUnitInfo, ssp.name)
            }
            AdStatsTracker.trackSspRequest(adUnitInfo.b, ssp.name, notifyOnComplete)
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "3F"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    fun onParallelRequestFinished(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestMode: Boolean,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        size: Int,
        totalCount: Int,
        inAppBid: InAppBid,
        isCached: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedBid: ErrorLog2?
    ) {
        try {
            FullScreenParallelCounter.increment(adRequestId)
            val sspCount = if (adUnitInfo.t == 1) {
                totalCount
            } else {
                min(totalCount, adUnitInfo.t)
            }

            // Only the last finished parallel request moves on.
            if (FullScreenParallelCounter.getCount(adRequestId) == sspCount) {
                // The counter is removed before handleNoFill runs, so the id's count does not
                // carry over into what follows.
                FullScreenParallelCounter.remove(adRequestId)
                handleNoFill(
                    context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                    onAdLoadCompleted, index, size, totalCount, inAppBid, isCached, sspSequence,
                    retryCount, cachedBid
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "6"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    fun loadWaterfall(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestMode: Boolean,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        waitAttempt: Int,
        index: Int,
        inAppBid: InAppBid,
        isCached: Boolean,
        error: AdsError,
        retryCount: Int
    ) {
        try {
            val candidates = AdCache.sspMap.entries
                .filter { entry ->
                    if (CrackleSettings.isTestAdEnabled != true && !isTestMode) {
                        // Outside test mode only SSPs listed in sspOrder are used. SSP "13" is
                        // left out here, and handleNoFill uses it for cached bids. In test mode
                        // any SSP supporting Crackle test ads is eligible.
                        adUnitInfo.h.items.contains(entry.key) && entry.key != "13"
                    } else {
                        entry.value.isCrackleTestAdSupported
                    }
                }
                .filter { it.value.isRewardedInterstitialSupported || it.value.isBidSupported }
                .filter {
                    // The floor is the highest of price, the in-app bid price and the floor price.
                    // Example: 0.8, 1.1 and 1.0 give 1.1.
                    FloorPriceUtils.isFloorPriceSatisfied(
                        adUnitInfo,
                        context,
                        it.value,
                        max(price, max(inAppBid.p, adUnitInfo.f))
                    )
                }
                .filter { !SspFrequencyCap.isFrequencyCapped(adUnitInfo, it.key) }
                .takeIf { it.isNotEmpty() }

            if (candidates != null) {
                // In sequential mode a first, non-cached pass runs a bid auction among bidding
                // SSPs and stops here. The two handlers carry the flow on from there.
                if (adUnitInfo.t == 1 && !isCached) {
                    val biddingSsps = candidates.filter { it.value.isBidSupported }.map { it.value }.toList()
                    if (biddingSsps.isNotEmpty()) {
                        val bids = BidPriceCalculator.calculateBids(biddingSsps, adUnitInfo, "", inAppBid, price)
                        BidRequester.requestBids(
                            context,
                            bids,
                            listOf(AdFormat.RI),
                            adUnitInfo,
                            notifyOnComplete,
                            BiddingWaterfallHandler(
                                context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                                onAdLoadCompleted, waitAttempt, index, inAppBid, retryCount
                            ),
                            BiddingFallbackHandler(
                                context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                                onAdLoadCompleted, waitAttempt, index, error, retryCount
                            )
                        )
                        return
                    }
                }
                // The sequential waterfall keeps only non-bidding SSPs, because bidders went
                // through the auction. Parallel mode sends every candidate.
                val sspList = if (adUnitInfo.t == 1) {
                    candidates.filter { !it.value.isBidSupported }.map { it.value }.toList()
                } else {
                    candidates.map { it.value }.toList()
                }

                val bids = BidPriceCalculator.calculateBids(sspList, adUnitInfo, adRequestId, inAppBid, price)
                val sspSequence = if (adUnitInfo.t == 1) {
                    val otherBiddingSsps = candidates
                        .filter { it.value.isBidSupported && it.value.name != inAppBid.n }
                        .map { it.value }
                        .toList()
                    // The sequence is the in-app bid's SSP name, then each bid's SSP, then the
                    // other bidding SSPs, joined with no separator.
                    buildString {
                        append(inAppBid.n)
                        for (bid in bids) {
                            append(bid.ssp.name)
                        }
                        for (ssp in otherBiddingSsps) {
                            append(ssp.name)
                        }
                    }
                } else {
                    // Parallel mode orders the sequence by BidPriceComparator instead.
                    bids.sortedWith(BidPriceComparator()).joinToString("") { it.ssp.name }
                }

                // The in-app bid takes one extra slot when it names an SSP. Example: 3 bids plus a
                // named in-app bid give 4.
                val totalCount = bids.size + if (inAppBid.n.length > 0) 1 else 0
                if (index < bids.size) {
                    // Dispatches the window from index to index + parallelCount - 1. getOrNull
                    // drops positions past the end. Example: index 2, parallelCount 3 and 4 bids
                    // request positions 2 and 3 only.
                    for (position in index until adUnitInfo.t + index) {
                        bids.getOrNull(position)?.let { source ->
                            CrackleRewardedInterstitialAd.loader.requestSsp(
                                source.ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                isTestMode,
                                price,
                                notifyOnComplete,
                                onAdLoadCompleted,
                                position,
                                bids.size,
                                totalCount,
                                source.price,
                                inAppBid,
                                isCached,
                                sspSequence,
                                retryCount,
                                null
                            )
                        }
                    }
                    return
                }
                // Once the waterfall is past its last bid, the in-app bid's SSP is tried at the
                // bid price, provided it is still a candidate.
                if (AdFrequencyCapper.hasBid(inAppBid)) {
                    candidates.firstOrNull { it.key == inAppBid.n }?.value?.let { ssp ->
                        CrackleRewardedInterstitialAd.loader.requestSsp(
                            ssp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestMode,
                            price,
                            notifyOnComplete,
                            onAdLoadCompleted,
                            index,
                            bids.size,
                            totalCount,
                            inAppBid.p,
                            inAppBid,
                            isCached,
                            sspSequence,
                            retryCount,
                            null
                        )
                        return
                    }
                }
                CrackleRewardedInterstitialAd.loader.handleNoFill(
                    context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                    onAdLoadCompleted, index, bids.size, totalCount, inAppBid, isCached, "",
                    retryCount, null
                )
                return
            }
            // No eligible SSP yet: wait once, then give up.
            if (waitAttempt < 1) {
                MainThreadRunner.runBackgroundTaskWithDelay(
                    {
                        loadWaterfall(
                            context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                            onAdLoadCompleted, waitAttempt + 1, index, inAppBid, isCached, error,
                            retryCount
                        )
                    },
                    200L
                )
            } else {
                handleNoFill(
                    context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                    onAdLoadCompleted, index, 0, 0, inAppBid, isCached, "", retryCount, null
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "2"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    fun requestSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestMode: Boolean,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        size: Int,
        totalCount: Int,
        sspPrice: Double,
        inAppBid: InAppBid,
        isCached: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedBid: ErrorLog2?
    ) {
        try {
            val adUnitId: String =
                if (inAppBid.n == ssp.name && adUnitInfo.t == 1) {
                    inAppBid.i
                } else {
                    FloorPriceUtils.selectFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, sspPrice)
                }
            val format = AdFormat.RI
            val sspLists = AdRequestHelper.getSspList(context, format)
            // The SSP must appear in the second list for RI and have either an ad unit id or a
            // cached bid. Otherwise it is treated as failed.
            if (sspLists.second.contains(ssp.name) && (adUnitId.length > 0 || cachedBid != null)) {
                if (ssp.isBidSupported && adUnitInfo.t != 1) {
                    // The return value is discarded. The call is made so the fallback timer is
                    // armed before bidding starts.
                    createListener(
                        ssp.name,
                        context,
                        adUnitInfo,
                        adRequestId,
                        null,
                        price,
                        notifyOnComplete,
                        onAdLoadCompleted,
                        index,
                        size,
                        totalCount,
                        inAppBid,
                        isCached,
                        sspSequence,
                        retryCount,
                        System.currentTimeMillis(),
                        cachedBid,
                        true,
                        null,
                        isTestMode
                    )
                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(ssp, sspPrice)),
                        listOf(format),
                        adUnitInfo,
                        notifyOnComplete,
                        AllSspFailureHandler(
                            context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                            onAdLoadCompleted, index, size, totalCount, inAppBid, isCached, sspSequence,
                            retryCount, cachedBid
                        ),
                        BidResultHandler(
                            sspLists, adUnitInfo, ssp, context, adRequestId, price, notifyOnComplete,
                            onAdLoadCompleted, index, size, totalCount, isCached, sspSequence, retryCount,
                            cachedBid, isTestMode
                        )
                    )
                } else {
                    // A cached bid's own ad unit id takes precedence.
                    val loadAdUnitId = cachedBid?.c ?: adUnitId
                    loadFromSsp(
                        adUnitInfo,
                        ssp,
                        context,
                        adRequestId,
                        price,
                        notifyOnComplete,
                        onAdLoadCompleted,
                        index,
                        size,
                        totalCount,
                        isCached,
                        sspSequence,
                        retryCount,
                        cachedBid,
                        isTestMode,
                        loadAdUnitId,
                        sspPrice,
                        inAppBid,
                        sspLists.first,
                        !ssp.isBidSupported
                    )
                }
            } else {
                // In sequential mode the waterfall advances. The slot is then counted as finished
                // in every mode.
                if (adUnitInfo.t == 1) {
                    onSspFailed(
                        AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, isTestMode,
                        price, notifyOnComplete, onAdLoadCompleted, index, size, totalCount, inAppBid,
                        isCached, sspSequence, retryCount, cachedBid
                    )
                }
                onParallelRequestFinished(
                    context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                    onAdLoadCompleted, index, size, totalCount, inAppBid, isCached, sspSequence,
                    retryCount, cachedBid
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "3"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    fun onSspFailed(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestMode: Boolean,
        price: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        size: Int,
        totalCount: Int,
        inAppBid: InAppBid,
        isCached: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedBid: ErrorLog2?
    ) {
        try {
            // Acts only on the first failure of this attempt, and only if the request has not yet
            // reported a status.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // When the caller awaits completion, a live in-app bid from another SSP is tried
                // at once rather than continuing the waterfall.
                if (notifyOnComplete && AdFrequencyCapper.hasBid(inAppBid) && inAppBid.n != sspName) {
                    val ssp = AdCache.sspMap[inAppBid.n]
                    if (ssp != null) {
                        CrackleRewardedInterstitialAd.loader.requestSsp(
                            ssp, context, adUnitInfo, adRequestId, isTestMode, price, true,
                            onAdLoadCompleted, index, size, totalCount, inAppBid.p, inAppBid,
                            isCached, sspSequence, retryCount, cachedBid
                        )
                    }
                } else if (index < size - 1) {
                    // Moves to the next waterfall position with the failed SSP excluded from the
                    // in-app bid and the wait count reset to 0.
                    loadWaterfall(
                        context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                        onAdLoadCompleted, 0, index + 1, AdFrequencyCapper.excludeSsp(inAppBid, sspName),
                        isCached, CrackleAdErrors.internalError, retryCount
                    )
                } else if (AdFrequencyCapper.hasBid(inAppBid) && inAppBid.n != sspName) {
                    val ssp = AdCache.sspMap[inAppBid.n]
                    if (ssp != null) {
                        CrackleRewardedInterstitialAd.loader.requestSsp(
                            ssp, context, adUnitInfo, adRequestId, isTestMode, price, notifyOnComplete,
                            onAdLoadCompleted, index, size, totalCount, inAppBid.p, inAppBid,
                            isCached, sspSequence, retryCount, cachedBid
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "5"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted.invoke()
            }
        }
    }
}
