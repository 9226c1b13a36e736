/*
 * Runs a mediation waterfall for one ad request across a set of SSPs. loadAds passes a
 * frequency-cap check first. loadSspAds then filters and prices the SSPs and starts up to
 * adUnitInfo.t of them, and loadAdFromSsp either asks for a single-source bid or calls
 * loadBannerFromSsp, which hands the SSP a listener built by requestAd. When an SSP fails,
 * handleSspFailure moves to the next source or the in-app bid SSP, and finishAdLoad may try an
 * in-house ad, refresh, schedule a retry and report completion. AdReturnTracker and per-request
 * AtomicBooleans let the delayed fallback paths act only while no ad has come back for the request
 * id.
 */
package ad.callbacks

import ad.cache.AdFetcher
import ad.cache.AdFrequencyCapper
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
import ad.cache.getSspList
import ad.cache.BidPriceCalculator.calculateBids
import ad.cache.FloorPriceUtils.getAddOnAdUnits
import ad.cache.AdRequestHelper.getSspList
import ad.cache.FloorPriceUtils.isFloorPriceSatisfied
import ad.cache.FloorPriceUtils.selectFloorPriceAdUnit
import ad.cache.FloorPriceUtils.selectInHouseAd
import ad.cache.FloorPriceUtils.shouldRefreshFloorPrices
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.ErrorLog2 as InHouseAd
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The instance methods keep no fields of their own: everything they need arrives as arguments or
 * from shared trackers. The companion reaches them through CrackleMediationAdView.adLoader, or
 * through the instance handed to retryAfterError, so the whole waterfall runs on whichever
 * instance those references hold.
 */
class AdLoader2 {
    companion object {
        /**
         * Builds the listener for one SSP attempt and may also arm a fallback timer that fires
         * after adUnitInfo.aq. Both share the same isAdStatusReturned flag, so the first side to
         * call getAndSet(true) on it wins and the other does nothing. startTime is passed straight
         * to the listener.
         */
        fun requestAd(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            notifyOnFailures: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspLoopCount: Int,
            retryCount: Int,
            addOnSspCount: Int,
            crackleInAppBid: InAppBid,
            isFromBidAd: Boolean,
            sspSequence: String,
            loopCount: Int,
            startTime: Long,
            inHouseAd: InHouseAd?
        ): MediationAdViewListener {
            // A new flag is made for each attempt, so the timer only competes with the listener
            // built in this same call.
            val isAdStatusReturned = AtomicBoolean()
            try {
                // The timer is armed only when failures should be handled, a nonzero aq is
                // configured and no in-house ad is being served.
                if (notifyOnFailures && adUnitInfo.aq != 0L && inHouseAd == null) {
                    // When t is 1, the timer goes through handleSspFailure, which can move the
                    // waterfall to the next source or the in-app bid SSP.
                    if (adUnitInfo.t == 1) {
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                loadAdForSsp(
                                    isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId,
                                    isTestAd, price, notifyOnFailures, isFirstAdRequest, onAdLoadCompleted,
                                    refreshAd, sspLoopCount, retryCount, addOnSspCount,
                                    crackleInAppBid, isFromBidAd, sspSequence, loopCount, inHouseAd
                                )
                            },
                            adUnitInfo.aq
                        )
                    } else if (sspLoopCount == 0) {
                        // When t is not 1, only the attempt with sspLoopCount 0 arms a timer, so
                        // parallel sources started in the same pass don't each schedule a
                        // finishAdLoad.
                        MainThreadRunner.runBackgroundTaskWithDelay(
                            {
                                loadAdIfNotReturned(
                                    adRequestId, isAdStatusReturned, context, adFormat, adUnitInfo, isTestAd, price,
                                    notifyOnFailures, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                                    sspLoopCount, retryCount, addOnSspCount, crackleInAppBid, isFromBidAd,
                                    sspSequence, loopCount, inHouseAd
                                )
                            },
                            adUnitInfo.aq
                        )
                    }
                }
            } catch (e: Throwable) {
                val stackTraceString = e.stackTraceToString()
                ErrorReporter.reportError(
                    stackTraceString,
                    "CrackleMediationAdView_static_Function",
                    "4"
                )
                // Unlike the other catch blocks in this class, this one calls onAdLoadCompleted
                // whether or not notifyOnFailures is set.
                onAdLoadCompleted()
            }
            // The listener is returned even if arming the timer threw, so the caller can still
            // pass it to the SSP.
            return MediationAdViewListener(
                sspName, adUnitInfo, adRequestId, crackleInAppBid, notifyOnFailures,
                onAdLoadCompleted, isAdStatusReturned, startTime, context, adFormat, isTestAd, price,
                isFirstAdRequest, refreshAd, sspLoopCount, retryCount, addOnSspCount,
                isFromBidAd, sspSequence, loopCount, inHouseAd
            )
        }


        /**
         * Loads ads for the given ad format and ad unit configuration through the frequency cap check.
         */
        fun loadAds(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String = System.currentTimeMillis().toString(),
            isTestAd: Boolean = false,
            price: Double = 0.0,
            isLoadOnFailure: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = NoOpUnitCallback,
            refreshAd: () -> Unit = EmptyAction,
            retryCount: Int = 0
        ) {
            try {
                // An empty format list ends the request at once, because later steps index
                // adFormat[0]. The completion callback fires only for load-on-failure requests.
                if (adFormat.isEmpty()) {
                    if (isLoadOnFailure) {
                        onAdLoadCompleted()
                    }
                    return
                }
                // The cap manager receives two ready-made actions and the completion callback.
                // Which action runs, if any, is decided inside checkFrequencyCap.
                FrequencyCapManager.checkFrequencyCap(
                    adUnitInfo,
                    isLoadOnFailure,
                    CrackleMediationAdView.frequencyCapState,
                    onAdLoadCompleted,
                    MediationViewLoadAction(context, adFormat, adUnitInfo, isTestAd, price, refreshAd, retryCount),
                    MediationShowAction(
                        context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                        isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount
                    )
                )
                // The request is counted after the cap check returns; if the check throws, this
                // count is skipped.
                AdStatsTracker.recordRequest(adUnitInfo.b)
            } catch (e: Throwable) {
                val stackTraceString = e.stackTraceToString()
                ErrorReporter.reportError(
                    stackTraceString,
                    "CrackleMediationAdView_static_Function",
                    "1"
                )
                if (isLoadOnFailure) {
                    onAdLoadCompleted()
                }
            }
        }


        /**
         * Starts a fresh request with a new time-based id, so AdReturnTracker treats it separately
         * from the request that failed. It relies on loadAds defaults, so isLoadOnFailure is false
         * and the completion callback is a no-op.
         */
        fun retryLoadAds(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            isTestAd: Boolean,
            price: Double,
            retryCount: Int
        ) {
            // Copies the format list so the new request does not share the caller's list object.
            val formatList = adFormat.toList()
            loadAds(
                context, formatList, adUnitInfo, System.currentTimeMillis().toString(), isTestAd,
                price, retryCount = retryCount + 1
            )
        }

        /**
         * Used as the timeout path when t is not 1. It finishes the load only if no ad has been
         * returned for adRequestId and the listener has not already claimed isAdStatusReturned.
         */
        fun loadAdIfNotReturned(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            isTestAd: Boolean,
            price: Double,
            isLoadOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspLoopCount: Int,
            retryCount: Int,
            addOnSspCount: Int,
            crackleInAppBid: InAppBid,
            isFromBidAd: Boolean,
            sspSequence: String,
            loopCount: Int,
            inHouseAd: InHouseAd?
        ) {
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                finishAdLoad(
                    context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                    isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                    sspLoopCount, retryCount, addOnSspCount, crackleInAppBid, isFromBidAd,
                    sspSequence, loopCount, inHouseAd
                )
            }
        }

        /**
         * Timeout path when t is 1. It forwards every argument unchanged to handleSspFailure on
         * the shared loader instance, which applies the same return checks.
         */
        fun loadAdForSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            isLoadOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspLoopCount: Int,
            retryCount: Int,
            addOnSspCount: Int,
            crackleInAppBid: InAppBid,
            isFromBidAd: Boolean,
            sspSequence: String,
            loopCount: Int,
            inHouseAd: InHouseAd?
        ) {
            CrackleMediationAdView.adLoader.handleSspFailure(
                isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId, isTestAd,
                price, isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                sspLoopCount, retryCount, addOnSspCount, crackleInAppBid, isFromBidAd,
                sspSequence, loopCount, inHouseAd
            )
        }

        /**
         * Re-enters loadSspAds on the given instance with sspLoopCount raised by one. loadSspAds
         * uses that count to allow only one delayed retry when no SSP qualifies.
         */
        fun retryAfterError(thisRun: AdLoader2, context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitConfig, adRequestId: String, isTestAd: Boolean, price: Double, isLoadOnFailure: Boolean, isFirstAdRequest: AtomicBoolean, onAdLoadCompleted: () -> Unit, refreshAd: () -> Unit, sspLoopCount: Int, retryCount: Int, crackleInAppBid: InAppBid, isFromBidAd: Boolean, adsError: AdsError, loopCount: Int) = thisRun.loadSspAds(
            context, adFormat, adUnitInfo, adRequestId,
            isTestAd, price, isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
            refreshAd, sspLoopCount + 1, retryCount, crackleInAppBid, isFromBidAd,
            adsError, loopCount
        )

        /**
         * Gathers everything one SSP needs to load a banner: timeout, formats, listener, floor
         * price, keywords and add-on units. It then calls loadBannerAd and records the attempt.
         * shouldRecordFrequency comes from loadAdFromSsp as !ssp.isBidSupported, so per-SSP
         * frequency loads are recorded only for non-bidding SSPs.
         */
        fun loadBannerFromSsp(
            adUnitInfo: AdUnitConfig, ssp: SSP, context: Context, isFirstAdRequest: AtomicBoolean,
            adFormat: List<AdFormat>, adRequestId: String, isTestAd: Boolean, price: Double,
            isLoadOnFailures: Boolean, onAdLoadCompleted: () -> Unit, refreshAd: () -> Unit,
            sspLoopCount: Int, retryCount: Int, addOnSspCount: Int, isFromBidAd: Boolean, sspSequence: String,
            loopCount: Int, inHouseAd: InHouseAd?, adUnitIdForSsp: String, floorPrice: Double,
            crackleInAppBid: InAppBid, ssps: List<String>, shouldRecordFrequency: Boolean
        ) {
            try {
                // The SSP's position in adUnitInfo.h.items picks the matching entry in
                // adUnitInfo.cg.items. An SSP that is not listed gives index -1, which falls
                // outside the indices, so the timeout becomes 0. A shorter cg list has the same
                // effect.
                val indexOf = adUnitInfo.h.items.indexOf(ssp.name)
                val timeout = if (indexOf in adUnitInfo.cg.items.indices) {
                    adUnitInfo.cg.items[indexOf]
                } else 0L
                val timeoutMillis = timeout
                // Unless this is the first request of a refreshable unit, banner formats are
                // replaced by new default instances, and AB keeps only its w and t.
                // requestAd below still receives the original list; only loadBannerAd gets the
                // replaced one.
                val updatedFormat = if (isFirstAdRequest.get() && adUnitInfo.u) adFormat
                else adFormat.map {
                    when (it) {
                        is AdFormat.B -> AdFormat.B()
                        is AdFormat.LB -> AdFormat.LB()
                        is AdFormat.AB -> AdFormat.AB(it.w, it.t)
                        else -> it
                    }
                }
                // The listener receives the original adFormat and the current time as its start
                // time.
                val listener = requestAd(
                    ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailures,
                    isFirstAdRequest, onAdLoadCompleted, refreshAd, sspLoopCount, retryCount,
                    addOnSspCount, crackleInAppBid, isFromBidAd, sspSequence, loopCount,
                    System.currentTimeMillis(), inHouseAd
                )
                val loadedAction = SspEventAction(context, adUnitInfo, ssp, inHouseAd)
                val impressionAction = RevenueReporter(adUnitInfo, ssp)
                // The floor is rounded per SSP via Utils.roundPrice before it is passed as the
                // minimum price.
                val normalizedMinPrice = Utils.roundPrice(ssp.name, floorPrice)
                // Without an in-house ad, the keywords come from the in-app bid. With one, they
                // are the in-house ad's ids, and null ids are dropped.
                val keywords = if (inHouseAd == null) crackleInAppBid.o else
                    listOfNotNull(
                        inHouseAd.adId, inHouseAd.creativeId, inHouseAd.campaignId,
                        inHouseAd.placementId, inHouseAd.siteId, inHouseAd.zoneId
                    )
                // Add-on ad units are looked up only for SSPs that support them for the first
                // format; all others get an empty map.
                val addOnAdUnitMap = if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                    val adjustedFloor =
                        if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)) {
                            // Uses the q entry whose a matches this SSP's name. When there is
                            // none, it falls back to adUnitInfo.g.
                            val linearCoeff = adUnitInfo.q.items
                                .firstOrNull { it.a == ssp.name }?.c ?: adUnitInfo.g
                            // Example: floorPrice 2.0, coefficient 0.2 and cj 0.5 give 2.0 × 0.8 /
                            // 0.5 = 3.2, which is then rounded for the SSP.
                            Utils.roundPrice(
                                ssp.name,
                                floorPrice * (1.0 - linearCoeff) / (1.0 - adUnitInfo.cj)
                            )
                        } else floorPrice
                    FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, ssp, adjustedFloor)
                } else emptyMap()
                val reportBundle = Utils.buildReportBundle(
                    context, ssp, adUnitIdForSsp, adUnitInfo.b, price, sspSequence,
                    isLoadOnFailures, ssps
                )
                val adSize = adUnitInfo.v
                val delay = adUnitInfo.ch
                val adId = AdFetcher.adUnitIdFor(adUnitInfo, ssp.name)
                // Bidding SSPs get three quarters of the configured timeout; for example, 4000
                // becomes 3000. The others get the full value.
                ssp.loadBannerAd(
                    context, adUnitIdForSsp, updatedFormat, listener, loadedAction, impressionAction,
                    normalizedMinPrice, keywords, addOnAdUnitMap, adUnitInfo.aq,
                    delay, reportBundle, adSize,
                    if (ssp.isBidSupported) (timeoutMillis * 0.75).toLong() else timeoutMillis,
                    adId, adUnitInfo.b, adRequestId, false, isTestAd
                )
                // These records are made only after loadBannerAd returns without throwing.
                if (shouldRecordFrequency) SspFrequencyCap.recordSspLoad(adUnitInfo, ssp.name)
                AdStatsTracker.recordSspRequest(adUnitInfo.b, ssp.name, isLoadOnFailures)
            } catch (e: Throwable) {
                val stackTraceString = e.stackTraceToString()
                ErrorReporter.reportError(
                    stackTraceString,
                    "CrackleMediationAdView_static_Function",
                    "3F"
                )
                // On any exception here, the completion callback fires only for load-on-failure
                // requests.
                if (isLoadOnFailures) onAdLoadCompleted()
            }
        }

        /**
         * Counts parallel attempts that ended without an ad, keyed by request id. The last one to
         * arrive runs finishAdLoad. The count must equal the limit exactly for this to happen.
         */
        fun tryLoadAd(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            isLoadOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspLoopCount: Int,
            retryCount: Int,
            addOnSspCount: Int,
            crackleInAppBid: InAppBid,
            isFromBidAd: Boolean,
            sspSequence: String,
            loopCount: Int,
            inHouseAd: InHouseAd?
        ) {
            try {
                FullScreenParallelCounter.increment(adRequestId)
                // When t is 1, the limit is addOnSspCount. Otherwise it is the smaller of
                // addOnSspCount and t; for example, addOnSspCount 5 and t 3 give 3.
                val maxConcurrency = if (adUnitInfo.t == 1) addOnSspCount
                else minOf(addOnSspCount, adUnitInfo.t)
                if (FullScreenParallelCounter.getCount(adRequestId) == maxConcurrency) {
                    // The counter is removed before finishing, so a later attempt with the same id
                    // starts counting again from scratch.
                    FullScreenParallelCounter.remove(adRequestId)
                    finishAdLoad(
                        context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                        isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                        sspLoopCount, retryCount, addOnSspCount, crackleInAppBid, isFromBidAd,
                        sspSequence, loopCount, inHouseAd
                    )
                }
            } catch (e: Throwable) {
                val stackTraceString = e.stackTraceToString()
                ErrorReporter.reportError(
                    stackTraceString,
                    "CrackleMediationAdView_static_Function",
                    "6"
                )
                if (isLoadOnFailure) onAdLoadCompleted()
            }
        }

        /**
         * Last stage of a waterfall pass. It may substitute an in-house ad, then may refresh, may
         * schedule a retry and may report completion, in that order.
         */
        fun finishAdLoad(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            price: Double,
            isLoadOnFailures: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            sspLoopCount: Int,
            retryCount: Int,
            addOnSspCount: Int,
            crackleInAppBid: InAppBid,
            isFromBidAd: Boolean,
            sspSequence: String,
            loopCount: Int,
            inHouseAd: InHouseAd?
        ) {
            try {
                // The in-house ad is looked up only once per chain. When this method is reached
                // again with an in-house ad already set, this branch is skipped, so in-house loads
                // cannot repeat.
                if (inHouseAd == null) {
                    // The in-house ad must meet the higher of the request price and adUnitInfo.f;
                    // for example, price 1.0 and f 1.5 give 1.5.
                    val minPrice = max(price, adUnitInfo.f)
                    val selectedAd = FloorPriceUtils.selectInHouseAd(adUnitInfo, minPrice)
                    if (selectedAd != null) {
                        // The in-house ad is served through the SSP keyed "13". If that key is
                        // missing, the code falls through to the normal finish steps.
                        Utils.sspMap["13"]?.let {
                            CrackleMediationAdView.adLoader.loadAdFromSsp(
                                it, context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailures,
                                isFirstAdRequest, onAdLoadCompleted, refreshAd, sspLoopCount,
                                retryCount, addOnSspCount, minPrice, crackleInAppBid, isFromBidAd,
                                sspSequence, loopCount, selectedAd
                            )
                            // Returns here so that refresh, retry and completion happen only after
                            // the in-house attempt itself finishes.
                            return
                        }
                    }
                }
                if (loopCount == 0 && (!isFirstAdRequest.get() ||
                            CrackleMediationManager.mediationMode.isEmpty())
                ) refreshAd()
                // The retry is scheduled only when caching applies, the request still has no
                // returned ad and loopCount is below cl. The delay grows with loopCount + 1.
                if (Utils.shouldCacheAd(adUnitInfo, true) && !AdReturnTracker.isAdReturned(adRequestId)
                    && loopCount < adUnitInfo.cl
                ) MainThreadRunner.runBackgroundTaskWithDelay(
                    {
                        // loopCount is passed in as retryCount; retryLoadAds adds one to it.
                        retryLoadAds(
                            context, adFormat, adUnitInfo, isTestAd, price, loopCount
                        )
                    },
                    CrackleMediationManager.getRetryDelayMillis(loopCount + 1)
                )
                // Because getAndSet(false) clears the flag, this path reports completion once per
                // request, unless mediationMode is empty. Short-circuiting leaves the flag
                // untouched when isLoadOnFailures is false.
                if (isLoadOnFailures && (isFirstAdRequest.getAndSet(false) ||
                            CrackleMediationManager.mediationMode.isEmpty())
                ) onAdLoadCompleted()
            } catch (e: Throwable) {
                val stackTraceString = e.stackTraceToString()
                ErrorReporter.reportError(
                    stackTraceString,
                    "CrackleMediationAdView_static_Function",
                    "7"
                )
                // This catch block reports completion only for load-on-failure requests.
                if (isLoadOnFailures) onAdLoadCompleted()
            }
        }
    }

    /**
     * Picks the SSPs that qualify and starts loading them. Here retryCount is the index of the
     * first entry of adSources to try. sspLoopCount counts delayed retries made because no SSP
     * qualified. handleSspFailure calls back in with retryCount raised to move down the list.
     */
    fun loadSspAds(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        price: Double,
        isLoadOnFailure: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        sspLoopCount: Int,
        retryCount: Int,
        crackleInAppBid: InAppBid,
        isFromBidAd: Boolean,
        adsError: AdsError,
        loopCount: Int
    ) {
        try {
            val filteredSsps = mutableListOf<Map.Entry<String, SSP>>()
            for (entry in Utils.sspMap) {
                // Outside test mode, only SSPs listed in adUnitInfo.h.items are kept, and the
                // entry keyed "13" is skipped. In test mode, the only requirement is support for
                // test ads.
                if (CrackleSettings.isTestAdEnabled != true && !isTestAd) {
                    if (!adUnitInfo.h.items.contains(entry.key)
                        || entry.key == "13"
                    ) continue
                } else if (!entry.value.isCrackleTestAdSupported) continue
                filteredSsps.add(entry)
            }
            // An SSP stays if it supports a banner for the first format or supports bidding.
            val bannerSsps = filteredSsps.filter { it.value.isBannerAdSupported(adFormat[0]) || it.value.isBidSupported }
            // The floor is the highest of the request price, the in-app bid price p and
            // adUnitInfo.f; for example, 0.5, 1.2 and 0.8 give 1.2.
            val floorPrice = max(price, max(crackleInAppBid.p, adUnitInfo.f))
            val thresholdSsps = bannerSsps.filter { FloorPriceUtils.isFloorPriceSatisfied(adUnitInfo, context, it.value, floorPrice) }
            // SSPs already frequency-capped for this ad unit are dropped last, after the floor
            // filter.
            val candidateSsps: List<Map.Entry<String, SSP>> =
                thresholdSsps.filterNot { SspFrequencyCap.isFrequencyCapped(adUnitInfo, it.key) }
            if (candidateSsps.isNotEmpty()) {
                // When t is 1 and the call did not come from a bid, all bidding candidates go to
                // BidRequester together. The two result actions carry the waterfall on from there,
                // so this method returns.
                if (adUnitInfo.t == 1 && !isFromBidAd) {
                    val bidOnlySsps = candidateSsps.filter { it.value.isBidSupported }
                        .map { it.value }.distinct()
                    if (bidOnlySsps.isNotEmpty()) {
                        // An empty request id is passed here, whereas the non-bid call below
                        // passes adRequestId.
                        val adSourcesForBidding = BidPriceCalculator.calculateBids(
                            bidOnlySsps, adUnitInfo, "", crackleInAppBid, price
                        )
                        BidRequester.requestBids(
                            context, adSourcesForBidding, adFormat, adUnitInfo, isLoadOnFailure,
                            MediationViewAction(
                                context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                                isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
                                refreshAd, sspLoopCount, retryCount, crackleInAppBid, loopCount
                            ),
                            MediationAdViewResultAction(
                                context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                                isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
                                refreshAd, sspLoopCount, retryCount, adsError, loopCount
                            )
                        )
                        return
                    }
                }
                // When t is 1, bidders are excluded here even if isFromBidAd is true, so they only
                // appear in sspNames. distinct() removes SSPs that are listed under more than one
                // key.
                val nonBidSsps = if (adUnitInfo.t == 1)
                    candidateSsps.filterNot { it.value.isBidSupported }.map { it.value }.distinct()
                else candidateSsps.map { it.value }.distinct()
                // Step 1: Calculate initial ad sources based on filtered SSPs and bids
                val adSources = BidPriceCalculator.calculateBids(
                    nonBidSsps, adUnitInfo, adRequestId, crackleInAppBid, price
                )

                // Step 2: Build ssp names string based on concurrency configuration
                val sspNames = if (adUnitInfo.t == 1) {
                    // The sequence string starts with the in-app bid SSP name, then the source
                    // names, then any other bidding SSPs. Names are joined without separators.
                    val additionalBidSsps = candidateSsps.filter {
                        it.value.isBidSupported && it.value.name != crackleInAppBid.n
                    }.map { it.value }.distinct()
                    buildString {
                        append(crackleInAppBid.n)
                        adSources.forEach { append(it.ssp.name) }
                        additionalBidSsps.forEach { append(it.name) }
                    }
                } else {
                    // When t is not 1, the sequence lists the sources from lowest to highest
                    // price.
                    adSources.sortedBy { it.price }.joinToString("") {
                        it.ssp.name
                    }
                }

                // Step 3: Calculate ad number
                val adNumber = adSources.size + if (crackleInAppBid.n.isNotEmpty()) 1 else 0
                // Step 4: Process ad loading from the current SSP index
                if (retryCount < adSources.size) {
                    // Load ads up to concurrency limit
                    for (i in retryCount..<(retryCount + adUnitInfo.t)) {
                        adSources.getOrNull(i)?.let {
                            CrackleMediationAdView.adLoader.loadAdFromSsp(
                                it.ssp, context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailure,
                                isFirstAdRequest, onAdLoadCompleted, refreshAd, i, adSources.size, adNumber,
                                it.price, crackleInAppBid, isFromBidAd, sspNames, loopCount, null
                            )
                        }
                    }
                } else {
                    // Fall back to the in-app bid SSP if there is one
                    if (AdFrequencyCapper.hasBid(crackleInAppBid)) {
                        // Once every source has been tried, the in-app bid SSP is used at its own
                        // price p, but only if it is still among the candidates. Otherwise the
                        // load finishes.
                        candidateSsps.find { it.key == crackleInAppBid.n }
                            ?.value?.let {
                                CrackleMediationAdView.adLoader.loadAdFromSsp(
                                    it, context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailure,
                                    isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount, adSources.size, adNumber,
                                    crackleInAppBid.p, crackleInAppBid, isFromBidAd, sspNames, loopCount, null
                                )
                            } ?: finishAdLoad(
                                context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailure,
                                isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount,
                                adSources.size, adNumber, crackleInAppBid, isFromBidAd, "", loopCount, null
                            )
                    } else {
                        // Finish the ad load process
                        finishAdLoad(
                            context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailure,
                            isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount,
                            adSources.size, adNumber, crackleInAppBid, isFromBidAd, "", loopCount, null
                        )
                    }
                }
            } else {
                // If no SSP qualifies on the first pass, the whole selection is tried once more
                // after 200. retryAfterError raises sspLoopCount, so an empty second pass goes to
                // finishAdLoad.
                if (sspLoopCount < 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        retryAfterError(
                            this, context, adFormat, adUnitInfo, adRequestId, isTestAd,
                            price, isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
                            refreshAd, sspLoopCount, retryCount,
                            crackleInAppBid, isFromBidAd, adsError, loopCount,
                        )
                    }, 200)
                } else {
                    finishAdLoad(
                        context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailure,
                        isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount, 0, 0,
                        crackleInAppBid, isFromBidAd, "", loopCount, null
                    )
                }
            }
        } catch (e: Throwable) {
            val stackTraceString = e.stackTraceToString()
            ErrorReporter.reportError(
                stackTraceString,
                "CrackleMediationAdView_static_Function",
                "2"
            )
            // On an exception, the completion callback fires only for load-on-failure requests.
            if (isLoadOnFailure) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Handles SSP (Supply Side Platform) ad loading and failure scenarios.
     * Attempts primary SSP, bid requests, and fallback mechanisms when ads fail to load.
     */
    fun loadAdFromSsp(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        price: Double,
        isLoadOnFailure: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        sspLoopCount: Int,
        retryCount: Int,
        addOnSspCount: Int,
        minPrice: Double,
        crackleInAppBid: InAppBid,
        isFromBidAd: Boolean,
        sspSequence: String,
        loopCount: Int,
        inHouseAd: InHouseAd?
    ) {
        try {
            // Only the in-app bid SSP in single-concurrency mode uses the bid token. Every other
            // SSP gets an ad unit id from selectFloorPriceAdUnit at minPrice.
            val adUnitIdForSsp = if (crackleInAppBid.n == ssp.name
                && adUnitInfo.t == 1
            ) crackleInAppBid.i
            else {
                FloorPriceUtils.selectFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, minPrice)
            }
            // The pair's second list decides whether this SSP may load. The first list is passed
            // on for the report bundle. adFormat[0] throws on an empty list, and the catch block
            // below handles that.
            val sspListAndFallBackSsps = context.getSspList(adFormat[0])

            // The load goes ahead only if there is an ad unit id or an in-house ad to serve. A
            // blank id is not enough.
            if (ssp.name in sspListAndFallBackSsps.second && (adUnitIdForSsp.isNotEmpty() || inHouseAd != null)) {
                // With concurrency above 1, a bid-capable SSP first gets a listener and then a
                // single-source bid at minPrice. MediationFailureAction and BannerLoadAction decide what
                // follows.
                if (ssp.isBidSupported && adUnitInfo.t != 1) {
                    // The returned listener is not kept; the call is made for the fallback timer
                    // that requestAd may arm.
                    requestAd(
                        ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                        isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                        sspLoopCount, retryCount, addOnSspCount, crackleInAppBid, isFromBidAd,
                        sspSequence, loopCount, System.currentTimeMillis(), inHouseAd
                    )
                    BidRequester.requestBids(
                        context, listOf(AdSource(ssp, minPrice)), adFormat, adUnitInfo,
                        isLoadOnFailure,
                        MediationFailureAction(
                            context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                            isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
                            refreshAd, sspLoopCount, retryCount, addOnSspCount,
                            crackleInAppBid, isFromBidAd, sspSequence, loopCount, inHouseAd
                        ),
                        BannerLoadAction(
                            sspListAndFallBackSsps, adUnitInfo, ssp, context,
                            isFirstAdRequest, adFormat, adRequestId, isTestAd, price,
                            isLoadOnFailure, onAdLoadCompleted, refreshAd,
                            sspLoopCount, retryCount, addOnSspCount, isFromBidAd,
                            sspSequence, loopCount, inHouseAd
                        )
                    )
                } else {
                    // An in-house ad's c replaces the ad unit id when it is non-null.
                    var tokenAddOnAdUnitId = adUnitIdForSsp
                    if (inHouseAd != null) tokenAddOnAdUnitId = inHouseAd.c ?: adUnitIdForSsp
                    loadBannerFromSsp(
                        adUnitInfo, ssp, context, isFirstAdRequest, adFormat, adRequestId,
                        isTestAd, price, isLoadOnFailure, onAdLoadCompleted, refreshAd, sspLoopCount,
                        retryCount, addOnSspCount, isFromBidAd, sspSequence, loopCount, inHouseAd,
                        tokenAddOnAdUnitId, minPrice, crackleInAppBid,
                        sspListAndFallBackSsps.first, !ssp.isBidSupported
                    )
                }
            } else {
                // When t is 1, an SSP that may not load hands off at once to handleSspFailure with
                // a fresh flag, so only AdReturnTracker can stop it. tryLoadAd below then counts
                // the attempt in every case.
                if (adUnitInfo.t == 1) {
                    handleSspFailure(
                        AtomicBoolean(false), ssp.name, context, adFormat, adUnitInfo, adRequestId,
                        isTestAd, price, isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
                        refreshAd, sspLoopCount, retryCount, addOnSspCount, crackleInAppBid,
                        isFromBidAd, sspSequence, loopCount, inHouseAd
                    )
                }
                tryLoadAd(
                    context, adFormat, adUnitInfo, adRequestId, isTestAd, price, isLoadOnFailure,
                    isFirstAdRequest, onAdLoadCompleted, refreshAd, sspLoopCount, retryCount,
                    addOnSspCount, crackleInAppBid, isFromBidAd, sspSequence, loopCount, inHouseAd
                )

            }
        } catch (e: Throwable) {
            val stackTraceString = e.stackTraceToString()
            ErrorReporter.reportError(
                stackTraceString,
                "CrackleMediationAdView_static_Function",
                "3"
            )
            if (isLoadOnFailure) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Handles SSP ad loading failures and determines retry strategy.
     * Attempts fallback SSP or retries with next SSP if possible.
     */
    fun handleSspFailure(
        isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig, adRequestId: String, isTestAd: Boolean, price: Double,
        isLoadOnFailure: Boolean, isFirstAdRequest: AtomicBoolean, onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit, sspLoopCount: Int, retryCount: Int, addOnSspCount: Int,
        crackleInAppBid: InAppBid, isFromBidAd: Boolean, sspSequence: String,
        loopCount: Int, inHouseAd: InHouseAd?
    ) {
        // Chooses what follows a failed SSP. First choice: for load-on-failure requests, the
        // in-app bid SSP. Second: the next index in the source list. Last: the in-app bid SSP
        // again, whatever the flag. If nothing matches, or the bid SSP is missing from sspMap,
        // nothing happens.
        try {
            // Acts only if no ad has been returned for the request and this caller is first to
            // claim isAdStatusReturned.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // The bid SSP is skipped if it is the one that just failed, which prevents
                // retrying the same SSP. Its load is forced into load-on-failure mode.
                if (isLoadOnFailure && AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    Utils.sspMap[crackleInAppBid.n]?.let {
                        CrackleMediationAdView.adLoader.loadAdFromSsp(
                            it, context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                            true, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                            sspLoopCount, retryCount, addOnSspCount, crackleInAppBid.p,
                            crackleInAppBid, isFromBidAd, sspSequence, loopCount, inHouseAd
                        )
                    }
                } else if (sspLoopCount < retryCount - 1) {
                    // sspLoopCount restarts at 0, the next index becomes the new retryCount, and
                    // the in-app bid is replaced by excludeSsp's result for the failed SSP.
                    loadSspAds(context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                        isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted,
                        refreshAd, 0, sspLoopCount + 1,
                        AdFrequencyCapper.excludeSsp(crackleInAppBid, sspName),
                        isFromBidAd, CrackleAdErrors.internalError, loopCount
                    )
                } else if (AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    Utils.sspMap[crackleInAppBid.n]?.let {
                        CrackleMediationAdView.adLoader.loadAdFromSsp(
                            it, context, adFormat, adUnitInfo, adRequestId, isTestAd, price,
                            isLoadOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                            sspLoopCount, retryCount, addOnSspCount, crackleInAppBid.p,
                            crackleInAppBid, isFromBidAd, sspSequence, loopCount, inHouseAd
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            val stackTraceString = e.stackTraceToString()
            ErrorReporter.reportError(
                stackTraceString,
                "CrackleMediationAdView_static_Function",
                "5"
            )
            // On an exception, the completion callback fires only for load-on-failure requests.
            if (isLoadOnFailure) {
                onAdLoadCompleted()
            }
        }
    }
}
