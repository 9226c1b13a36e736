package ad.callbacks

import android.content.Context
import ad.cache.AdFetcher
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
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Runs a waterfall of SSPs for banner-style formats. Every method catches Throwable and reports it
 * with its own code. For loadBid requests it still invokes onAdLoadCompleted, so the caller is not
 * left waiting.
 */
class AdViewLoader {


    /**
     * Picks the next step for one request: a combined bid request, a batch of t waterfall entries
     * starting at index sspCount, the SSP named by crackleInAppBid.n, or the end through b.
     */
    fun c(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        showInterstitialLoader: Boolean, floorPrice: Double,
        loadBid: Boolean, isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        retryCount: Int,
        sspCount: Int,

        crackleInAppBid: InAppBid,
        fromRefresh: Boolean,
        adsError: AdsError,
        startTime: Int
    ) {
        try {
            // Each SSP is checked against the largest of floorPrice, the in-app bid's p and the
            // unit's f; values 0.5, 1.2 and 0.8 are checked against 1.2. c, j and i all read
            // adFormat[0], and d keeps that list non-empty.
            val sspMapFiltered = Utils.sspMap
                .filter { (key, ssp) ->

                    if (CrackleSettings.isTestAdEnabled == true || showInterstitialLoader) {
                        ssp.isCrackleTestAdSupported()
                    } else {
                        adUnitInfo.h.items.contains(key) && key != "13"
                    }
                }.filter { (_, ssp) ->
                    ssp.isBannerAdSupported(adFormat[0]) || ssp.isBidSupported()
                }
                .filter { (_, ssp) ->
                    FloorPriceUtils.isFloorPriceSatisfied(
                        adUnitInfo,
                        context,
                        ssp,
                        max(
                            floorPrice, max(
                                crackleInAppBid.p,
                                adUnitInfo.f
                            )
                        )
                    )

                }.filter {
                    SspFrequencyCap.isFrequencyCapped(adUnitInfo, it.key)
                        .not()
                }.takeIf {
                    // An empty result becomes null, so the else branch below handles it.
                    it.isNotEmpty()
                }

            if (sspMapFiltered != null) {
                // With t == 1 and not a refresh, all bid-capable SSPs go out in one bid request
                // and c returns. AdViewErrorCallback and ViewResultAction carry every argument
                // needed to continue later. Refreshes skip this and go straight to the waterfall.
                if (adUnitInfo.t == 1 && !fromRefresh) {
                    val waterfallAdSourceWithHybridSspList =
                        sspMapFiltered.filter { it.value.isBidSupported() }
                            .map { sspFilter -> sspFilter.value }
                            .toList()

                    if (waterfallAdSourceWithHybridSspList.isNotEmpty()) {
                        BidRequester.requestBids(
                            context,
                            BidPriceCalculator.calculateBids(
                                waterfallAdSourceWithHybridSspList,
                                adUnitInfo,
                                "",
                                crackleInAppBid,
                                floorPrice
                            ),
                            adFormat,
                            adUnitInfo,
                            loadBid,
                            AdViewErrorCallback(
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                showInterstitialLoader,
                                floorPrice,
                                loadBid,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                retryCount,
                                sspCount,
                                crackleInAppBid,
                                startTime
                            ),
                            ViewResultAction(
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                showInterstitialLoader,
                                floorPrice,
                                loadBid,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                retryCount,
                                sspCount,
                                adsError,
                                startTime
                            )
                        )
                        return
                    }
                }

                // With t == 1, bid-capable SSPs are kept out of the waterfall. Otherwise they stay
                // in, and j sends each one as its own single-SSP bid request.
                val sspMapArrayList = if (adUnitInfo.t == 1) {
                    sspMapFiltered.filter {
                        it.value.isBidSupported().not()
                    }.map { sspFilter ->
                        sspFilter.value
                    }
                        .toList()
                } else {
                    sspMapFiltered.map { sspFilter ->
                        sspFilter.value
                    }.toList()
                }
                val waterfallAdSourceList = BidPriceCalculator.calculateBids(
                    sspMapArrayList,
                    adUnitInfo,
                    adRequestId,
                    crackleInAppBid,
                    floorPrice
                )

                // The names are joined with no separator. Under t == 1 the order is
                // crackleInAppBid.n, then waterfall names in list order, then the other bidding
                // SSPs. For example, "x", then "a" and "b", then "c" give "xabc". Otherwise the
                // order comes from SspSequenceComparator.
                val sspSequence = if (adUnitInfo.t == 1) {
                    // bidding SSPs other than the in-app bid winner
                    val waterfallAdSourceWithHybridSspList =
                        sspMapFiltered.filter {
                            // The SSP named by crackleInAppBid.n is skipped here because its name
                            // already leads the sequence.
                            it.value.isBidSupported() && it.value.name != crackleInAppBid.n
                        }.map { sspFilter ->
                            sspFilter.value
                        }.toList()
                    var cltf = ""
                    if (crackleInAppBid.n.isNotEmpty()) {
                        cltf = crackleInAppBid.n
                    }
                    waterfallAdSourceList.forEach { adSource ->
                        cltf += adSource.ssp.name
                    }

                    waterfallAdSourceWithHybridSspList.forEach { ssp ->
                        cltf += ssp.name
                    }
                    cltf
                } else {
                    waterfallAdSourceList.sortedWith(SspSequenceComparator())
                        .joinToString("", transform = SspNameTransform.i)
                }

                // Adds one slot for the SSP named by crackleInAppBid.n when that name is set. For
                // example, 3 entries plus that name give 4. k compares its per-request count
                // against this.
                val waterfallListCount =
                    waterfallAdSourceList.size + if (crackleInAppBid.n.isNotEmpty()) 1 else 0
                // From here on, retryCount and sspCount change meaning. In c, sspCount is the
                // index of the next waterfall entry. The loads below get retryCount = their own
                // index and sspCount = the list size. A batch of t entries starts at sspCount:
                // with sspCount 2 and t 3, indices 2, 3 and 4 are tried, and getOrNull skips any
                // index past the end.
                if (sspCount < waterfallAdSourceList.size) {
                    val parallelCount = adUnitInfo.t
                    val end = sspCount + parallelCount

                    for (index in sspCount until end) {
                        val adSource = waterfallAdSourceList.getOrNull(index) ?: continue
                        CrackleAdView.m.j(
                            ssp = adSource.ssp,
                            context = context,
                            adFormat = adFormat,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            showInterstitialLoader = showInterstitialLoader,
                            floorPrice = floorPrice,
                            loadBid = loadBid,
                            isFirstAdRequest = isFirstAdRequest,
                            onAdLoadCompleted = onAdLoadCompleted,
                            refreshAd = refreshAd,
                            retryCount = index,
                            sspCount = waterfallAdSourceList.size,
                            waterfallListCount = waterfallListCount,
                            floorCount = adSource.price,
                            crackleInAppBid = crackleInAppBid,
                            fromRefresh = fromRefresh,
                            sspSequence = sspSequence,
                            startTime = startTime,
                            sspRecord = null
                        )
                    }
                    return
                }
                // The waterfall is exhausted here. If AdFrequencyCapper.hasBid allows the in-app bid,
                // its SSP is tried with p as floorCount. c returns either way, so if that SSP was
                // filtered out, nothing further starts here.
                if (AdFrequencyCapper.hasBid(crackleInAppBid)) {
                    sspMapFiltered[crackleInAppBid.n]?.let { ssp ->
                        CrackleAdView.m.j(
                            ssp = ssp,
                            context = context,
                            adFormat = adFormat,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            showInterstitialLoader = showInterstitialLoader,
                            floorPrice = floorPrice,
                            loadBid = loadBid,
                            isFirstAdRequest = isFirstAdRequest,
                            onAdLoadCompleted = onAdLoadCompleted,
                            refreshAd = refreshAd,
                            retryCount = sspCount,
                            sspCount = waterfallAdSourceList.size,
                            waterfallListCount = waterfallListCount,
                            floorCount = crackleInAppBid.p,
                            crackleInAppBid = crackleInAppBid,
                            fromRefresh = fromRefresh,
                            sspSequence = sspSequence,
                            startTime = startTime,
                            sspRecord = null
                        )
                    }
                    return
                }
                // Nothing is left to try, so b ends the waterfall with an empty sequence.
                b(
                    context = context,
                    adFormat = adFormat,
                    adUnitInfo = adUnitInfo,
                    adRequestId = adRequestId,
                    showInterstitialLoader = showInterstitialLoader,
                    floorPrice = floorPrice,
                    loadBid = loadBid,
                    isFirstAdRequest = isFirstAdRequest,
                    onAdLoadCompleted = onAdLoadCompleted,
                    refreshAd = refreshAd,
                    retryCount = sspCount,
                    sspCount = waterfallAdSourceList.size,
                    waterfallListCount = waterfallListCount,
                    crackleInAppBid = crackleInAppBid,
                    fromRefresh = fromRefresh,
                    sspSequence = "",
                    startTime = startTime,
                    sspRecord = null
                )
            } else {
                if (retryCount < 1) {// retry only once, after 200 ms
                    // h adds one to retryCount, so a second empty result goes to the branch below.
                    // The whole filter runs again on the delayed call.
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        h(
                            this,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            showInterstitialLoader,
                            floorPrice,
                            loadBid,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            retryCount,
                            sspCount,
                            crackleInAppBid,
                            fromRefresh,
                            adsError,
                            startTime
                        )
                    }, 200)
                } else {
                    // sspCount and waterfallListCount are 0 because no list was built.
                    b(
                        context = context,
                        adFormat = adFormat,
                        adUnitInfo = adUnitInfo,
                        adRequestId = adRequestId,
                        showInterstitialLoader = showInterstitialLoader,
                        floorPrice = floorPrice,
                        loadBid = loadBid,
                        isFirstAdRequest = isFirstAdRequest,
                        onAdLoadCompleted = onAdLoadCompleted,
                        refreshAd = refreshAd,
                        retryCount = sspCount,
                        sspCount = 0,
                        waterfallListCount = 0,
                        crackleInAppBid = crackleInAppBid,
                        fromRefresh = fromRefresh,
                        sspSequence = "",
                        startTime = startTime,
                        sspRecord = null
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdView_static_Function",
                "2"
            )
            // Completion follows loadBid, so a failure here still releases a caller waiting on a
            // bid load.
            if (loadBid) onAdLoadCompleted.invoke()
        }
    }

    fun j(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        showInterstitialLoader: Boolean,
        floorPrice: Double,
        loadBid: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        retryCount: Int,
        sspCount: Int,
        waterfallListCount: Int,
        floorCount: Double,
        crackleInAppBid: InAppBid,
        fromRefresh: Boolean,
        sspSequence: String,
        startTime: Int,
        sspRecord: ErrorLog2?
    ) {
        try {
            // This value is used below as the ad unit string handed to the SSP, not as a number.
            // Under t == 1 the SSP named by crackleInAppBid.n takes crackleInAppBid.i. Every other
            // SSP gets FloorPriceUtils.selectFloorPriceAdUnit for its floorCount.
            val priceFloor = if (crackleInAppBid.n == ssp.name && adUnitInfo.t == 1) {
                crackleInAppBid.i
            } else {
                FloorPriceUtils.selectFloorPriceAdUnit(
                    adUnitInfo, context, ssp, ssp.name, floorCount
                )
            }
            val adConfig = AdRequestHelper.getSspList(context, adFormat[0])
            // An SSP is loaded only if it is listed in adConfig.second and has an ad unit: either
            // a non-empty priceFloor, or an sspRecord whose c replaces it. Otherwise the SSP
            // counts as finished without any request.
            if (adConfig.second.contains(ssp.name) && (priceFloor.isNotEmpty() || sspRecord != null)) {
                if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                    // Schedules the same delayed check a direct load would get. With t != 1 that
                    // happens only for retryCount 0. The bid request below reports through
                    // LoadTask2 and SspReportAction.
                    a(
                        sspName = ssp.name,
                        context = context,
                        adFormat = adFormat,
                        adUnitInfo = adUnitInfo,
                        adRequestId = adRequestId,
                        showInterstitialLoader = showInterstitialLoader,
                        sspFloorPrice = floorPrice,
                        loadBid = loadBid,
                        isFirstAdRequest = isFirstAdRequest,
                        onAdLoadCompleted = onAdLoadCompleted,
                        refreshAd = refreshAd,
                        retryCount = retryCount,
                        sspCount = sspCount,
                        waterfallListCount = waterfallListCount,
                        crackleInAppBid = crackleInAppBid,
                        fromRefresh = fromRefresh,
                        sspSequence = sspSequence,
                        startTime = startTime,
                        requestTime = System.currentTimeMillis(),
                        sspRecord = sspRecord
                    )
                    BidRequester.requestBids(
                        context,
                        listOf(
                            AdSource(
                                ssp = ssp,
                                price = floorCount
                            )
                        ),
                        adFormat,
                        adUnitInfo,
                        loadBid,
                        LoadTask2(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            showInterstitialLoader,
                            floorPrice,
                            loadBid,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            retryCount,
                            sspCount,
                            waterfallListCount,
                            crackleInAppBid,
                            fromRefresh,
                            sspSequence,
                            startTime,
                            sspRecord
                        ),
                        SspReportAction(
                            adConfig,
                            adUnitInfo,
                            ssp,
                            context,
                            isFirstAdRequest,
                            adFormat,
                            adRequestId,
                            showInterstitialLoader,
                            floorPrice,
                            loadBid,
                            onAdLoadCompleted,
                            refreshAd,
                            retryCount,
                            sspCount,
                            waterfallListCount,
                            fromRefresh,
                            sspSequence,
                            startTime,
                            sspRecord
                        )
                    )
                } else {
                    // An sspRecord's c replaces the value computed above.
                    val sspAdUnits =
                        sspRecord?.c ?: priceFloor
                    // Only SSPs without bid support update SspFrequencyCap after loading.
                    i(
                        adUnitInfo = adUnitInfo,
                        ssp = ssp,
                        context = context,
                        isFirstAdRequest = isFirstAdRequest,
                        adFormat = adFormat,
                        adRequestId = adRequestId,
                        showInterstitialLoader = showInterstitialLoader,
                        floorPrice = floorPrice,
                        loadBid = loadBid,
                        onAdLoadCompleted = onAdLoadCompleted,
                        refreshAd = refreshAd,
                        retryCount = retryCount,
                        sspCount = sspCount,
                        waterfallListCount = waterfallListCount,
                        fromRefresh = fromRefresh,
                        sspSequence = sspSequence,
                        startTime = startTime,
                        sspRecord = sspRecord,
                        sspAdUnits = sspAdUnits,
                        sspFloor = floorCount,
                        inAppBid = crackleInAppBid,
                        adSources = adConfig.first,
                        updateSspFrequency = ssp.isBidSupported().not()
                    )
                }

            } else {
                // Under t == 1 a skipped SSP also advances the waterfall through l. It uses a
                // fresh flag, so only AdReturnTracker.isAdReturned can stop it. k still runs afterwards for
                // every skipped SSP.
                if (adUnitInfo.t == 1) {
                    l(
                        AtomicBoolean(false), ssp.name, context, adFormat, adUnitInfo, adRequestId,
                        showInterstitialLoader, floorPrice, loadBid, isFirstAdRequest,
                        onAdLoadCompleted, refreshAd, retryCount, sspCount,
                        waterfallListCount, crackleInAppBid, fromRefresh, sspSequence,
                        startTime, sspRecord
                    )
                }
                k(
                    context, adFormat, adUnitInfo, adRequestId,
                    showInterstitialLoader, floorPrice, loadBid, isFirstAdRequest,
                    onAdLoadCompleted, refreshAd, retryCount, sspCount,
                    waterfallListCount, crackleInAppBid, fromRefresh, sspSequence,
                    startTime, sspRecord
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdView_static_Function",
                "3"
            )
            if (loadBid) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Handles an SSP that produced no ad, either from the delayed check or from a skip in j.
     */
    fun l(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        showInterstitialLoader: Boolean, floorPrice: Double,
        loadBid: Boolean, isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        retryCount: Int,
        sspCount: Int,
        waterfallListCount: Int,
        crackleInAppBid: InAppBid,
        fromRefresh: Boolean,
        sspSequence: String,
        startTime: Int,
        sspRecord: ErrorLog2?
    ) {
        try {
            // Only the first report per attempt gets through. The listener and the delayed task
            // share this flag, and getAndSet admits one of them, never both. The left check is
            // evaluated first, so when AdReturnTracker.isAdReturned is true the flag is left untouched.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {

                if (loadBid && AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    Utils.sspMap[crackleInAppBid.n]?.let { ssp ->
                        CrackleAdView.m.j(
                            ssp = ssp,
                            context = context,
                            adFormat = adFormat,
                            adUnitInfo = adUnitInfo,
                            adRequestId = adRequestId,
                            showInterstitialLoader = showInterstitialLoader,
                            floorPrice = floorPrice,
                            loadBid = true,
                            isFirstAdRequest = isFirstAdRequest,
                            onAdLoadCompleted = onAdLoadCompleted,
                            refreshAd = refreshAd,
                            retryCount = retryCount,
                            sspCount = sspCount,
                            waterfallListCount = waterfallListCount,
                            floorCount = crackleInAppBid.p,
                            crackleInAppBid = crackleInAppBid,
                            fromRefresh = fromRefresh,
                            sspSequence = sspSequence,
                            startTime = startTime,
                            sspRecord = sspRecord
                        )
                    }

                } else if (retryCount < sspCount - 1) {
                    // Moves past the failed entry. Here retryCount is that entry's index and
                    // sspCount the list size, so index 1 of 4 restarts c at sspCount 2, which
                    // refilters the map. retryCount goes back to 0 so an empty filter result can
                    // again retry once. The last index (3 of 4) fails this test and drops to the
                    // branch below.
                    c(
                        context = context,
                        adFormat = adFormat,
                        adUnitInfo = adUnitInfo,
                        adRequestId = adRequestId,
                        showInterstitialLoader = showInterstitialLoader,
                        floorPrice = floorPrice,
                        loadBid = loadBid,
                        isFirstAdRequest = isFirstAdRequest,
                        onAdLoadCompleted = onAdLoadCompleted,
                        refreshAd = refreshAd,
                        retryCount = 0,
                        sspCount = retryCount + 1,
                        crackleInAppBid = AdFrequencyCapper.excludeSsp(
                            crackleInAppBid,
                            sspName
                        ),
                        fromRefresh = fromRefresh,
                        adsError = CrackleAdErrors.internalError,
                        startTime = startTime
                    )
                } else {
                    if (AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                        Utils.sspMap[crackleInAppBid.n]?.let { ssp ->
                            CrackleAdView.m.j(
                                ssp = ssp,
                                context = context,
                                adFormat = adFormat,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                showInterstitialLoader = showInterstitialLoader,
                                floorPrice = floorPrice,
                                loadBid = loadBid,
                                isFirstAdRequest = isFirstAdRequest,
                                onAdLoadCompleted = onAdLoadCompleted,
                                refreshAd = refreshAd,
                                retryCount = retryCount,
                                sspCount = sspCount,
                                waterfallListCount = waterfallListCount,
                                floorCount = crackleInAppBid.p,
                                crackleInAppBid = crackleInAppBid,
                                fromRefresh = fromRefresh,
                                sspSequence = sspSequence,
                                startTime = startTime,
                                sspRecord = sspRecord
                            )
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdView_static_Function",
                "5"
            )
            if (loadBid) onAdLoadCompleted.invoke()
        }
    }

    companion object {
        /**
         * Always returns a listener, even if scheduling the delayed check threw.
         */
        fun a(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            showInterstitialLoader: Boolean,
            sspFloorPrice: Double,
            loadBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            waterfallListCount: Int,
            crackleInAppBid: InAppBid,
            fromRefresh: Boolean,
            sspSequence: String,
            startTime: Int,
            requestTime: Long,
            sspRecord: ErrorLog2?
        ): AdViewListener2 {
            val isAdStatusReturned = AtomicBoolean(false)
            try {
                // The delayed task is scheduled only for loadBid, a non-zero aq and no sspRecord,
                // and it runs after aq ms. Under t == 1 it goes through g to l, which moves on to
                // another SSP. Otherwise only index 0 (retryCount 0) gets one, and f then ends the
                // waterfall through b. The same flag goes into the returned listener, so whichever
                // side sets it first wins.
                if (loadBid && adUnitInfo.aq != 0L && sspRecord == null) {
                    if (adUnitInfo.t == 1) {
                        MainThreadRunner.runBackgroundTaskWithDelay({
                            g(
                                isAdStatusReturned,
                                sspName,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                showInterstitialLoader,
                                sspFloorPrice,
                                loadBid,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                retryCount,
                                sspCount,
                                waterfallListCount,
                                crackleInAppBid,
                                fromRefresh,
                                sspSequence,
                                startTime,
                                sspRecord
                            )
                        }, adUnitInfo.aq)
                    } else {
                        if (retryCount == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                f(
                                    adRequestId,
                                    isAdStatusReturned,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    showInterstitialLoader,
                                    sspFloorPrice,
                                    loadBid,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    retryCount,
                                    sspCount,
                                    waterfallListCount,
                                    crackleInAppBid,
                                    fromRefresh,
                                    sspSequence,
                                    startTime,
                                    sspRecord
                                )
                            }, adUnitInfo.aq)
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "4"
                )
                onAdLoadCompleted.invoke()
            }
            return AdViewListener2(
                sspName, adUnitInfo, adRequestId, crackleInAppBid, loadBid,
                onAdLoadCompleted, isAdStatusReturned, requestTime, context, adFormat,
                showInterstitialLoader, sspFloorPrice, isFirstAdRequest,
                refreshAd, retryCount, sspCount, waterfallListCount,
                fromRefresh, sspSequence, startTime, sspRecord
            )
        }

        fun b(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            showInterstitialLoader: Boolean, floorPrice: Double,
            loadBid: Boolean, isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            waterfallListCount: Int,
            crackleInAppBid: InAppBid,
            fromRefresh: Boolean,
            sspSequence: String,
            startTime: Int,
            sspRecord: ErrorLog2?
        ) {
            try {
                // Runs at most once per chain. The load below passes sspError as sspRecord, so
                // when that load comes back into b this step is skipped. The record also lets j
                // load the SSP keyed "13" with an empty ad unit string, because the record's c is
                // used in its place.
                if (sspRecord == null) {
                    val sspError = FloorPriceUtils.selectInHouseAd(
                        adUnitInfo, max(floorPrice, adUnitInfo.f)
                    )
                    if (sspError != null) {
                        Utils.sspMap["13"]?.let { ssp ->
                            CrackleAdView.m.j(
                                ssp = ssp,
                                context = context,
                                adFormat = adFormat,
                                adUnitInfo = adUnitInfo,
                                adRequestId = adRequestId,
                                showInterstitialLoader = showInterstitialLoader,
                                floorPrice = floorPrice,
                                loadBid = loadBid,
                                isFirstAdRequest = isFirstAdRequest,
                                onAdLoadCompleted = onAdLoadCompleted,
                                refreshAd = refreshAd,
                                retryCount = retryCount,
                                sspCount = sspCount,
                                waterfallListCount = waterfallListCount,
                                floorCount = max(floorPrice, adUnitInfo.f),
                                crackleInAppBid = crackleInAppBid,
                                fromRefresh = fromRefresh,
                                sspSequence = sspSequence,
                                startTime = startTime,
                                sspRecord = sspError
                            )
                            // This returns from b itself, not just from the lambda. Refresh,
                            // reload scheduling and completion are left to that load's outcome. If
                            // "13" is not in Utils.sspMap, b carries on below.
                            return
                        }
                    }
                }
                // This reads isFirstAdRequest before the check further down clears it. Moved below
                // that check, every call would look like a repeat request and always refresh. It
                // runs only when startTime is 0.
                if (startTime == 0) {
                    if (isFirstAdRequest.get().not() || CrackleMediationManager.mediationMode
                            .isEmpty()
                    ) {
                        refreshAd.invoke()
                    }
                }


                // A reload is scheduled only while startTime is below cl, Utils.shouldCacheAd holds and
                // AdReturnTracker.isAdReturned is false for this request. The delay is
                // CrackleMediationManager.getRetryDelayMillis(startTime + 1). startTime becomes e's retryCount,
                // which e increments.
                if (Utils.shouldCacheAd(
                        adUnitInfo,
                        true
                    ) && AdReturnTracker.isAdReturned(
                        adRequestId
                    )
                        .not()
                ) {
                    if (startTime < adUnitInfo.cl) {
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                e(
                                    context, adFormat, adUnitInfo, showInterstitialLoader,
                                    floorPrice, startTime
                                )
                            },
                            CrackleMediationManager.getRetryDelayMillis(startTime + 1)
                        )
                    }
                }

                if (loadBid) {
                    // getAndSet is evaluated first, so the flag is cleared on every pass.
                    // Completion fires for the first request, or whenever
                    // CrackleMediationManager.mediationMode is empty.
                    if (isFirstAdRequest.getAndSet(false) || CrackleMediationManager.mediationMode
                            .isEmpty()
                    ) {
                        onAdLoadCompleted.invoke()
                    }
                }


            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "7"
                )
                if (loadBid) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Entry point. Each call gets a new adRequestId from the clock unless one is passed in.
         * AdStatsTracker.p runs for every non-empty format list, whichever action
         * FrequencyCapManager.c picks.
         */
        fun d(
            context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitConfig,
            adRequestId: String = System.currentTimeMillis().toString(), showInterstitialLoader: Boolean = false,
            floorPrice: Double = 0.0, loadBid: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = DefaultUnitAction.i,
            refreshAd: () -> Unit = NoOpAction3.i,
            retryCount: Int = 0,
        ) {
            try {
                when {
                    // c, j and i read adFormat[0], so an empty list stops here.
                    adFormat.isEmpty() -> {
                        if (loadBid) onAdLoadCompleted.invoke()
                    }

                    else -> {
                        FrequencyCapManager.checkFrequencyCap(
                            adUnitInfo,
                            loadBid,
                            CrackleAdView.n,
                            onAdLoadCompleted,
                            AdViewLoadAction(
                                context,
                                adFormat,
                                adUnitInfo,
                                showInterstitialLoader,
                                floorPrice,
                                refreshAd,
                                retryCount
                            ),
                            AdViewLoadAction2(
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                showInterstitialLoader,
                                floorPrice,
                                loadBid,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                retryCount
                            )
                        )
                        AdStatsTracker.p(adUnitInfo.b)
                    }

                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "1"
                )
                if (loadBid) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Reloads with a fresh request id, loadBid false and no-op callbacks, so the original
         * caller's completion is never invoked. toList copies the formats, and retryCount goes up
         * by one.
         */
        fun e(
            context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitConfig,
            showInterstitialLoader: Boolean,
            floorPrice: Double, retryCount: Int
        ) {
            d(
                context = context, adFormat = adFormat.toList(),
                adUnitInfo = adUnitInfo, adRequestId = System.currentTimeMillis().toString(),
                showInterstitialLoader = showInterstitialLoader,
                floorPrice = floorPrice,
                loadBid = false,
                refreshAd = NoOpAction3.i,
                isFirstAdRequest = AtomicBoolean(false),
                onAdLoadCompleted = DefaultUnitAction.i,
                retryCount = retryCount + 1
            )
        }

        /**
         * The delayed end for t != 1. It ends the waterfall through b only if AdReturnTracker.isAdReturned is
         * false and the flag was still unset.
         */
        fun f(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            showInterstitialLoader: Boolean,
            floorPrice: Double,
            loadBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            waterfallListCount: Int,
            crackleInAppBid: InAppBid,
            fromRefresh: Boolean,
            sspSequence: String,
            startTime: Int,
            sspRecord: ErrorLog2?
        ) {
            if (AdReturnTracker.isAdReturned(adRequestId).not() && isAdStatusReturned.getAndSet(true)
                    .not()
            ) {
                b(
                    context, adFormat, adUnitInfo, adRequestId,
                    showInterstitialLoader, floorPrice, loadBid, isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    retryCount, sspCount, waterfallListCount, crackleInAppBid, fromRefresh,
                    sspSequence, startTime, sspRecord
                )
            }
        }

        fun g(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            showInterstitialLoader: Boolean,
            floorPrice: Double,
            loadBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            waterfallListCount: Int,
            crackleInAppBid: InAppBid,
            fromRefresh: Boolean,
            sspSequence: String,
            startTime: Int,
            sspRecord: ErrorLog2?
        ) {
            CrackleAdView.m.l(
                isAdStatusReturned,
                sspName,
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                showInterstitialLoader,
                floorPrice,
                loadBid,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                retryCount,
                sspCount,
                waterfallListCount,
                crackleInAppBid,
                fromRefresh,
                sspSequence,
                startTime,
                sspRecord
            )
        }

        /**
         * The delayed retry for when the filter left nothing. It adds one to retryCount, so c
         * retries at most once.
         */
        fun h(
            thisRun: AdViewLoader,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            showInterstitialLoader: Boolean, floorPrice: Double,
            loadBid: Boolean, isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            crackleInAppBid: InAppBid,
            fromRefresh: Boolean,
            adsError: AdsError,
            startTime: Int
        ) {
            thisRun.c(
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                showInterstitialLoader,
                floorPrice,
                loadBid,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                retryCount + 1,
                sspCount,
                crackleInAppBid,
                fromRefresh,
                adsError,
                startTime
            )
        }

        fun i(
            adUnitInfo: AdUnitConfig,
            ssp: SSP,
            context: Context,
            isFirstAdRequest: AtomicBoolean,
            adFormat: List<AdFormat>,
            adRequestId: String,
            showInterstitialLoader: Boolean, floorPrice: Double,
            loadBid: Boolean, onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            waterfallListCount: Int,
            fromRefresh: Boolean,
            sspSequence: String,
            startTime: Int,
            sspRecord: ErrorLog2?,
            sspAdUnits: String,
            sspFloor: Double,
            inAppBid: InAppBid,
            adSources: List<String>,
            updateSspFrequency: Boolean
        ) {
            try {
                // The SSP's position in h.b is used to index cg.b. A missing name, or an index
                // past the end of cg.b, gives 0.
                val sspIndex =
                    adUnitInfo.h.items.indexOf(ssp.name).takeIf { it >= 0 && it < adUnitInfo.cg.items.size }
                val sspLoadTimes = sspIndex?.let { adUnitInfo.cg.items[it] } ?: 0L
                // sizes are reset to their defaults unless this is a repeated request on a unit that keeps them
                val adSize = if (isFirstAdRequest.get().not() || adUnitInfo.u.not()) {
                    adFormat.map {
                        // Banner2 and LB are rebuilt with their default values, AB keeps its w and
                        // t, and other formats pass through unchanged.
                        when (it) {
                            is AdFormat.B -> AdFormat.B()
                            is AdFormat.LB -> AdFormat.LB()
                            is AdFormat.AB -> AdFormat.AB(it.w, it.t)
                            else -> it
                        }
                    }
                } else {
                    adFormat
                }
                // The listener is built before loadBannerAd so that its delayed check and
                // requestTime start before the request goes out.
                val adLoadListener = a(
                    ssp.name, context, adFormat, adUnitInfo, adRequestId, showInterstitialLoader,
                    floorPrice, loadBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount,
                    sspCount, waterfallListCount, inAppBid, fromRefresh, sspSequence,
                    startTime, System.currentTimeMillis(), sspRecord
                )
                val sspLogs = SspLogs(context, adUnitInfo, ssp, sspRecord)
                val ecpmReportCallback = EcpmSspReportCallbackB(adUnitInfo, ssp)
                val adPriceThreshold = Utils.roundPrice(ssp.name, sspFloor)
                // Uses the fields from sspRecord with nulls dropped; without a record, the in-app
                // bid's o is used.
                val sspResponseBundle = sspRecord?.let {
                    listOfNotNull(it.d, it.e, it.f, it.l, it.m, it.n)
                } ?: inAppBid.o
                val addOnMap = if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                    var addOnFloor = sspFloor
                    if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)) {
                        // A per-SSP entry in q.b, matched on a, takes precedence over the unit
                        // default g.
                        val sspShare = adUnitInfo.q.items.find { it.a == ssp.name }?.c ?: adUnitInfo.g
                        // For example, sspFloor 2.0, share 0.3 and cj 0.2 give 0.7 × 2.0 / 0.8 =
                        // 1.75 before Utils.roundPrice. These are Doubles, so a cj of 1 yields Infinity or
                        // NaN instead of throwing.
                        addOnFloor = Utils.roundPrice(
                            ssp.name, (1 - sspShare) * sspFloor / (1 - adUnitInfo.cj)
                        )
                    }
                    FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, ssp, addOnFloor)
                } else {
                    mapOf()
                }
                ssp.loadBannerAd(
                    context,
                    sspAdUnits,
                    adSize,
                    adLoadListener,
                    sspLogs,
                    ecpmReportCallback,
                    adPriceThreshold,
                    sspResponseBundle,
                    addOnMap,
                    adUnitInfo.aq,
                    adUnitInfo.ch,
                    Utils.buildReportBundle(
                        context,
                        ssp,
                        sspAdUnits,
                        adUnitInfo.b,
                        floorPrice,
                        sspSequence,
                        loadBid,
                        adSources
                    ),
                    adUnitInfo.v,
                    if (ssp.isBidSupported()) (sspLoadTimes * 0.75).toLong() else sspLoadTimes,
                    AdFetcher.adUnitIdFor(adUnitInfo, ssp.name),
                    adUnitInfo.b,
                    adRequestId,
                    false,
                    showInterstitialLoader
                )
                // Counted only after loadBannerAd returns without throwing; a throw skips both
                // this and the stats call. Bid-capable SSPs are never counted here.
                if (updateSspFrequency) {
                    SspFrequencyCap.recordSspLoad(adUnitInfo, ssp.name)
                }
                AdStatsTracker.g(
                    adUnitInfo.b, ssp.name, loadBid
                )
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "3F"
                )
                if (loadBid) onAdLoadCompleted.invoke()
            }
        }

        fun k(
            context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitConfig,
            adRequestId: String, showInterstitialLoader: Boolean, floorPrice: Double,
            loadBid: Boolean, isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            sspCount: Int,
            waterfallListCount: Int,
            crackleInAppBid: InAppBid,
            fromRefresh: Boolean,
            sspSequence: String,
            startTime: Int,
            sspRecord: ErrorLog2?
        ) {
            try {
                // Every SSP skipped in j reaches here once.
                FullScreenParallelCounter.increment(adRequestId)
                // The number of reports k waits for before finishing. Under t == 1 it is the whole
                // list; otherwise it is at most one batch. For example, 5 entries with t 3 give 3,
                // and 2 entries with t 3 give 2. b runs only when FullScreenParallelCounter.getCount
                // equals this exactly.
                val availableAdsCount =
                    if (adUnitInfo.t == 1) waterfallListCount else min(
                        waterfallListCount, adUnitInfo.t
                    )
                if (FullScreenParallelCounter.getCount(adRequestId) == availableAdsCount) {
                    FullScreenParallelCounter.remove(adRequestId)
                    b(
                        context = context,
                        adFormat = adFormat,
                        adUnitInfo = adUnitInfo,
                        adRequestId = adRequestId,
                        showInterstitialLoader = showInterstitialLoader,
                        floorPrice = floorPrice,
                        loadBid = loadBid,
                        isFirstAdRequest = isFirstAdRequest,
                        onAdLoadCompleted = onAdLoadCompleted,
                        refreshAd = refreshAd,
                        retryCount = retryCount,
                        sspCount = sspCount,
                        waterfallListCount = waterfallListCount,
                        crackleInAppBid = crackleInAppBid,
                        fromRefresh = fromRefresh,
                        sspSequence = sspSequence,
                        startTime = startTime,
                        sspRecord = sspRecord
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "6"
                )
                if (loadBid) onAdLoadCompleted.invoke()
            }
        }
    }
}
