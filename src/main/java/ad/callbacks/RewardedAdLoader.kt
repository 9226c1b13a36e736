/*
 * Runs the rewarded-ad mediation cascade for one request id. loadRewardedAd enters through a
 * frequency-cap check. loadNextSsp narrows the global SSP map to eligible SSPs, ranks them and
 * starts loads at a position. loadFromSingleSsp then either requests a bid or loads directly
 * through loadFromSsp. Failures flow back through onSspFailed, which moves to the next position or
 * the in-app bid SSP, or through loadWithCapCheck, which counts finished parallel loaders before
 * calling requestAd. requestAd is the last step: it tries the in-house entry "13", may schedule a
 * retry and, like each public method's Throwable handler, calls onAdLoadCompleted only when
 * allowFail is true.
 */
package ad.callbacks

import android.content.Context
import ad.cache.AdFrequencyCapper
import ad.cache.AdRequestHelper
import ad.cache.AdReturnTracker
import ad.cache.AdStatsTracker
import ad.cache.BidPriceCalculator
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FloorPriceUtils
import ad.cache.FrequencyCapManager
import ad.cache.FullScreenParallelCounter
import ad.cache.AdSource
import ad.cache.SspFrequencyCap
import ad.cache.Utils
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Handles the rewarded ad cache/mediation lifecycle.
 */
class RewardedAdLoader {
    /**
     * Filters Utils.sspMap in four stages (configuration or test support, rewarded or bid support,
     * floor price, frequency cap), then picks one of four outcomes: a delayed retry or requestAd
     * when nothing is eligible, a bid round, waterfall loads at sspIndex, or the in-app bid SSP
     * once sspIndex is past the ranked list. Each stage builds a new list, so an SSP must pass
     * every earlier stage to reach the next.
     */
    fun loadNextSsp(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        allowFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        retryCount: Int,
        sspIndex: Int,
        crackleInAppBid: InAppBid,
        isBidding: Boolean,
        adsError: AdsError,
        loadingFlag: Int
    ) {
        try {
            // Configured SSPs, or SSPs supporting test ads when test ads are enabled
            val configured = ArrayList<Map.Entry<String, SSP>>()
            for (entry in Utils.sspMap.entries) {
                // When test ads are off (false or null) and this is not a test request, only SSPs
                // configured in h are kept, and key "13" is left out because requestAd reaches
                // that entry on its own. Otherwise only SSPs that support test ads are kept.
                if (CrackleSettings.isTestAdEnabled != true && !isTestAd) {
                    if (!adUnitInfo.h.items.contains(entry.key) || entry.key == "13") {
                        continue
                    }
                } else if (!entry.value.isCrackleTestAdSupported()) {
                    continue
                }
                configured.add(entry)
            }

            val supported = ArrayList<Map.Entry<String, SSP>>()
            // An SSP that only supports bidding is kept here even if it lacks rewarded support.
            for (entry in configured) if (entry.value.isRewardedSupported() || entry.value.isBidSupported()) { supported.add(entry) }

            val aboveFloor = ArrayList<Map.Entry<String, SSP>>()
            for (entry in supported) {
                // The threshold is the largest of floorPrice, the bid's p and the unit's f; for
                // example 0.5, 1.2 and 0.8 give 1.2, so every SSP is checked against 1.2.
                if (FloorPriceUtils.isFloorPriceSatisfied(adUnitInfo, context, entry.value, Math.max(floorPrice, Math.max(crackleInAppBid.p, adUnitInfo.f)))) {
                    aboveFloor.add(entry)
                }
            }

            val uncapped = ArrayList<Map.Entry<String, SSP>>()
            // Drops SSPs that SspFrequencyCap reports as capped for this unit and SSP key.
            for (entry in aboveFloor) if (!SspFrequencyCap.isFrequencyCapped(adUnitInfo, entry.key)) { uncapped.add(entry) }

            // Turning an empty list into null lets one null check cover the case where no SSP
            // survived the filters.
            val eligible: List<Map.Entry<String, SSP>>? = uncapped.takeIf { it.isNotEmpty() }

            if (eligible == null) {
                // The first empty pass (retryCount 0) schedules one rerun after 200;
                // continueCascade raises retryCount to 1, so a second empty pass goes to requestAd
                // instead of waiting again.
                if (retryCount < 1) {
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        continueCascade(
                            this,
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            floorPrice,
                            allowFail,
                            onAdLoadCompleted,
                            retryCount,
                            sspIndex,
                            crackleInAppBid,
                            isBidding,
                            adsError,
                            loadingFlag
                        )
                    }, 200L)
                } else {
                    // sspIndex goes in as requestAd's index, with 0 for both the ranked size and
                    // the total count, an empty sequence and no floor error.
                    requestAd(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, sspIndex, 0, 0, crackleInAppBid, isBidding, "", loadingFlag, null)
                }
                return
            }

            // When t is 1 and isBidding is false, bid-capable SSPs are auctioned first; the
            // !isBidding check keeps this branch from running again for a call that already
            // carries isBidding true.
            if (adUnitInfo.t == 1 && !isBidding) {
                val bidSsps = eligible.filter { it.value.isBidSupported() }.map { it.value }.toList()
                if (bidSsps.isNotEmpty()) {
                    val rankedBidders = BidPriceCalculator.calculateBids(bidSsps, adUnitInfo, "", crackleInAppBid, floorPrice)
                    BidRequester.requestBids(context, rankedBidders, listOf(AdFormat.R), adUnitInfo, allowFail, RewardedFailureHandler(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        floorPrice,
                        allowFail,
                        onAdLoadCompleted,
                        retryCount,
                        sspIndex,
                        crackleInAppBid,
                        loadingFlag
                    ), RewardedLoadResultAction(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        floorPrice,
                        allowFail,
                        onAdLoadCompleted,
                        retryCount,
                        sspIndex,
                        adsError,
                        loadingFlag
                    ))
                    // From here the cascade continues only through the two callback objects passed
                    // to requestBids, not through this method.
                    return
                }
            }

            // Under t of 1, bidders are left out of the waterfall because they were either
            // auctioned above or are appended to the sequence string separately.
            val waterfallSsps = if (adUnitInfo.t == 1) {
                eligible.filter { !it.value.isBidSupported() }.map { it.value }.toList()
            } else {
                eligible.map { it.value }.toList()
            }

            val ranked = BidPriceCalculator.calculateBids(waterfallSsps, adUnitInfo, adRequestId, crackleInAppBid, floorPrice)

            // Names are joined with no separator. Under t of 1 the order is the in-app bid's n,
            // then ranked names in ranking order, then other bidders. Otherwise the ranking is
            // sorted by ascending price: A at 2.0 and B at 1.0 give "BA".
            val sspSequence: String = if (adUnitInfo.t == 1) {
                val otherBidders = eligible
                    .filter { it.value.isBidSupported() && it.value.name != crackleInAppBid.n }
                    .map { it.value }
                    .toList()
                buildString {
                    append(crackleInAppBid.n)
                    for (rankedSsp in ranked) append(rankedSsp.ssp.name)
                    for (ssp in otherBidders) append(ssp.name)
                }
            } else {
                ranked.sortedBy { it.price }.joinToString("") { it.ssp.name }
            }

            // One extra slot is counted when the bid's n is non-empty: 3 ranked SSPs plus n "x"
            // give 4.
            val totalCount = ranked.size + (if (crackleInAppBid.n.length > 0) 1 else 0)

            // Launches positions sspIndex through sspIndex + t - 1, and getOrNull skips any past
            // the end: t 2, sspIndex 2 and 3 ranked SSPs start only position 2.
            if (sspIndex < ranked.size) {
                for (position in sspIndex until (adUnitInfo.t + sspIndex)) {
                    val rankedSsp = ranked.getOrNull(position)
                    if (rankedSsp != null) {
                        // Arguments line up with loadFromSingleSsp as position → index,
                        // ranked.size → sspIndex, totalCount → sspCount and the ranked price →
                        // floor, so downstream sspIndex means ranked size, not a position.
                        CrackleRewardedAd.loader.loadFromSingleSsp(rankedSsp.ssp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, position, ranked.size, totalCount, rankedSsp.price, crackleInAppBid, isBidding, sspSequence, loadingFlag, null)
                    }
                }
                return
            }
            // Reached only when sspIndex is at or past the ranked size; the SSP is matched by map
            // key against n and loaded at the bid's p.
            if (AdFrequencyCapper.hasBid(crackleInAppBid)) {
                val demandSsp: SSP? = eligible.firstOrNull { it.key == crackleInAppBid.n }?.value
                if (demandSsp != null) {
                    CrackleRewardedAd.loader.loadFromSingleSsp(demandSsp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, sspIndex, ranked.size, totalCount, crackleInAppBid.p, crackleInAppBid, isBidding, sspSequence, loadingFlag, null)
                    return
                }
            }
            // No waterfall position or bid SSP remains, so the request falls to the terminal step.
            requestAd(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, sspIndex, ranked.size, totalCount, crackleInAppBid, isBidding, "", loadingFlag, null)
        } catch (th: Throwable) {
            // Each catch reports with its own code ("2" here), so a stack trace can be traced to
            // the method it came from.
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "2")
            if (allowFail) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Picks the ad unit id, then checks that the SSP is listed by getSspList and has an id or a
     * floor error. An eligible SSP either gets a single-source bid request (bid-capable and t not
     * 1) or a direct loadFromSsp call. An ineligible SSP is reported as failed under t of 1, and
     * in every mode it is counted through loadWithCapCheck.
     */
    fun loadFromSingleSsp(
        sspAdapter: SSP,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        allowFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        floor: Double,
        crackleInAppBid: InAppBid,
        isBidding: Boolean,
        sspSequence: String,
        loadingFlag: Int,
        fcpFloorError: ErrorLog2?
    ) {
        try {
            // Step 1: Determine ad unit ID; reuse the in-app bid's ad unit when it belongs to this SSP
            val adUnitId: String
            // Under t of 1, the SSP that won the in-app bid reuses the bid's i instead of a
            // floor-based choice.
            if (crackleInAppBid.n == sspAdapter.name && adUnitInfo.t == 1) {
                adUnitId = crackleInAppBid.i
            } else {
                // An empty result here makes the SSP ineligible below unless fcpFloorError is set.
                adUnitId = FloorPriceUtils.selectFloorPriceAdUnit(adUnitInfo, context, sspAdapter, sspAdapter.name, floor)
            }

            // Step 2: SSP eligibility + readiness gate
            val format = AdFormat.R
            // The pair's second list gates eligibility; the first list is passed on as adInfoList
            // for the report bundle.
            val targetSdkList = AdRequestHelper.getSspList(context, format)

            // The SSP must be in the second list from getSspList and needs either an ad unit id or
            // a floor-error path. An empty id with no fcpFloorError counts as not eligible.
            if (targetSdkList.second.contains(sspAdapter.name) && (adUnitId.length > 0 || fcpFloorError != null)) {
                // Step 3: Branch on bid support
                if (sspAdapter.isBidSupported() && adUnitInfo.t != 1) {
                    // Called before the bid request so that, when allowFail is true and aq is
                    // nonzero, the delayed fallback is already armed. Because t is not 1 here,
                    // that fallback is loadOnce, and only for index 0.
                    createRewardedAd(
                        sspAdapter.name, context, adUnitInfo, adRequestId, null, floorPrice,
                        allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence, loadingFlag, System.currentTimeMillis(),
                        fcpFloorError, true, null, isTestAd
                    )

                    // Only this SSP is sent, at the given floor; a failed bid goes to
                    // RewardedInterstitialFailureRetryAction, and a result goes to SspShowCallback
                    // with the same cascade position values.
                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(sspAdapter, floor)),
                        listOf(format),
                        adUnitInfo,
                        allowFail,
                        RewardedInterstitialFailureRetryAction(
                            context,
                            adUnitInfo,
                            adRequestId,
                            isTestAd,
                            floorPrice,
                            allowFail,
                            onAdLoadCompleted,
                            index,
                            sspIndex,
                            sspCount,
                            crackleInAppBid,
                            isBidding,
                            sspSequence,
                            loadingFlag,
                            fcpFloorError
                        ),
                        SspShowCallback(
                            targetSdkList,
                            adUnitInfo,
                            sspAdapter,
                            context,
                            adRequestId,
                            floorPrice,
                            allowFail,
                            onAdLoadCompleted,
                            index,
                            sspIndex,
                            sspCount,
                            isBidding,
                            sspSequence,
                            loadingFlag,
                            fcpFloorError,
                            isTestAd
                        )
                    )
                } else {
                    // Step 4: No bidding → direct load from the SSP
                    val loadAdUnitId = fcpFloorError?.c ?: adUnitId
                    // The last argument makes loadFromSsp record a frequency-cap load only for
                    // SSPs without bid support; a bid-capable SSP reaches this branch only when t
                    // is 1.
                    loadFromSsp(
                        adUnitInfo, sspAdapter, context, adRequestId, floorPrice, allowFail,
                        onAdLoadCompleted, index, sspIndex, sspCount, isBidding, sspSequence, loadingFlag, fcpFloorError,
                        isTestAd, loadAdUnitId, floor, crackleInAppBid, targetSdkList.first, !sspAdapter.isBidSupported()
                    )
                }
            } else {
                // SSP not eligible or no ad unit → fail or continue
                if (adUnitInfo.t == 1) {
                    // A fresh flag means the once-only guard in onSspFailed can only be stopped
                    // here by AdReturnTracker, never by a timeout sharing the flag.
                    onSspFailed(AtomicBoolean(false), sspAdapter.name, context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence, loadingFlag, fcpFloorError)
                }
                // Runs in every mode, also after onSspFailed under t of 1, so this SSP still
                // counts as a finished parallel loader.
                loadWithCapCheck(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence, loadingFlag, fcpFloorError)
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "3")
            if (allowFail) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Proceeds only while AdReturnTracker does not report the request id as returned and only for
     * the first caller to flip the shared flag. It then tries three cases in order and does
     * nothing if none match. First, when allowFail is true, it loads the in-app bid SSP from
     * another SSP. Second, it moves to the next ranked position. Third, it loads the in-app bid
     * SSP.
     */
    fun onSspFailed(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        allowFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        crackleInAppBid: InAppBid,
        isBidding: Boolean,
        sspSequence: String,
        loadingFlag: Int,
        fcpFloorError: ErrorLog2?
    ) {
        try {
            // The && short-circuits, so the flag is flipped only when no ad was returned. Flipping
            // it makes a later caller with the same flag, such as the aq timeout versus a real
            // failure, stop here.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                if (allowFail && AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    // Looked up by map key; a missing entry ends the cascade here without any
                    // callback.
                    val targetSsp = Utils.sspMap[crackleInAppBid.n]
                    if (targetSsp != null) {
                        CrackleRewardedAd.loader.loadFromSingleSsp(targetSsp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, true, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid.p, crackleInAppBid, isBidding, sspSequence, loadingFlag, fcpFloorError)
                    }
                } else if (index < sspIndex - 1) {
                    // Restarts with retryCount 0 and the bid returned by excludeSsp for this SSP
                    // name, so the failed SSP is passed on as excluded.
                    loadNextSsp(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, 0, index + 1, AdFrequencyCapper.excludeSsp(crackleInAppBid, sspName), isBidding, CrackleAdErrors.internalError, loadingFlag)
                } else if (AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    val targetSsp = Utils.sspMap[crackleInAppBid.n]
                    if (targetSsp != null) {
                        CrackleRewardedAd.loader.loadFromSingleSsp(targetSsp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid.p, crackleInAppBid, isBidding, sspSequence, loadingFlag, fcpFloorError)
                    }
                }
            }
        } catch (th: Throwable) {
            // Reports with code "5".
            ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "5")
            if (allowFail) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    companion object {
        /**
         * Creates a per-load AtomicBoolean that goes to both the returned listener and an optional
         * delayed task. When allowFail is true, aq is nonzero, no floor error is set and isBid is
         * true, a task runs after aq. Under t of 1 it treats this SSP as failed through
         * forwardToSspLoad; otherwise, only for index 0, it jumps to requestAd through loadOnce.
         * Both tasks check the flag with getAndSet, so they skip their work if the flag is already
         * true.
         */
        @JvmStatic
        fun createRewardedAd(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            adListener: CrackleAdListener?,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspIndex: Int,
            sspCount: Int,
            crackleInAppBid: InAppBid,
            isBidding: Boolean,
            sspSequence: String,
            loadingFlag: Int,
            startTime: Long,
            fcpFloorError: ErrorLog2?,
            isBid: Boolean,
            newAdListener: CrackleNewAdListener?,
            isTestAd: Boolean
        ): RewardedAdListener {
            val isAdStatusReturned = AtomicBoolean(false)

            if (allowFail) {
                try {
                    if (adUnitInfo.aq != 0L && fcpFloorError == null && isBid) {
                        if (adUnitInfo.t == 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                forwardToSspLoad(
                                    isAdStatusReturned, sspName, context, adUnitInfo, adRequestId,
                                    isTestAd, floorPrice, allowFail, onAdLoadCompleted, index,
                                    sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence,
                                    loadingFlag, fcpFloorError
                                )
                            }, adUnitInfo.aq)
                        } else if (index == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay({
                                loadOnce(
                                    adRequestId, isAdStatusReturned, context, adUnitInfo, isTestAd,
                                    floorPrice, allowFail, onAdLoadCompleted, index, sspIndex,
                                    sspCount, crackleInAppBid, isBidding, sspSequence,
                                    loadingFlag, fcpFloorError
                                )
                            }, adUnitInfo.aq)
                        }
                    }
                } catch (th: Throwable) {
                    ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "4")
                    // Calls the callback without an allowFail check because this block runs only
                    // when allowFail is true.
                    onAdLoadCompleted.invoke()
                }
            }

            // The listener is returned whether or not a task was scheduled.
            return RewardedAdListener(
                sspName, adUnitInfo, adRequestId, crackleInAppBid, allowFail, onAdLoadCompleted,
                isAdStatusReturned, startTime, context, isTestAd, floorPrice, index,
                sspIndex, sspCount, isBidding, sspSequence, loadingFlag, fcpFloorError,
                adListener, newAdListener
            )
        }

        @JvmStatic
        @JvmOverloads
        fun loadRewardedAd(
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String = System.currentTimeMillis().toString(),
            isTestAd: Boolean = false,
            floorPrice: Double = 0.0,
            allowFail: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            index: Int = 0
        ) {
            try {
                // Both actions are built before the check, and the frequency-cap manager decides
                // which of them, if any, runs.
                FrequencyCapManager.checkFrequencyCap(adUnitInfo, allowFail, CrackleRewardedAd.sdkInitialized,
                    onAdLoadCompleted,
                    RewardedPreloadAction(context, adUnitInfo, isTestAd, floorPrice, index),
                    RewardedShowAction(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, index)
                )

                // Recorded after checkFrequencyCap returns, whatever it decided, unless it throws.
                AdStatsTracker.recordRequest(adUnitInfo.b)
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "1")
                if (allowFail) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Terminal step of the cascade, taken in order: an in-house ad through entry "13", then an
         * optional delayed retry, then onAdLoadCompleted when allowFail is true. The retry and the
         * callback can both happen in one call.
         */
        @JvmStatic
        fun requestAd(
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspIndex: Int,
            sspCount: Int,
            crackleInAppBid: InAppBid,
            isBidding: Boolean,
            sspSequence: String,
            loadingFlag: Int,
            fcpFloorError: ErrorLog2?
        ) {
            try {
                // 1. In-house ad first
                if (fcpFloorError == null) {
                    // The in-house ad is checked against the larger of floorPrice and f.
                    val inHouseAd = FloorPriceUtils.selectInHouseAd(adUnitInfo, Math.max(floorPrice, adUnitInfo.f))
                    if (inHouseAd != null) {
                        val ssp = Utils.sspMap["13"]
                        if (ssp != null) {
                            // The in-house result goes in as fcpFloorError, so if that load leads
                            // back to requestAd, the null check above skips this step and the same
                            // in-house ad is not loaded again.
                            CrackleRewardedAd.loader.loadFromSingleSsp(
                                ssp, context, adUnitInfo, adRequestId, isTestAd, floorPrice,
                                allowFail, onAdLoadCompleted, index, sspIndex, sspCount, Math.max(floorPrice, adUnitInfo.f),
                                crackleInAppBid, isBidding, sspSequence, loadingFlag, inHouseAd
                            )
                            return
                        }
                    }
                }

                // 2. Schedule a retry while caching is enabled and retries remain
                if (Utils.shouldCacheAd(adUnitInfo, true) &&
                    !AdReturnTracker.isAdReturned(adRequestId) &&
                    loadingFlag < adUnitInfo.cl) {
                    // Example: with loadingFlag 0 and cl 3, this schedules retryLoad after
                    // getRetryDelayMillis(1), and retryLoad starts a new request with index 1.
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        retryLoad(context, adUnitInfo, isTestAd, floorPrice, loadingFlag)
                    }, CrackleMediationManager.getRetryDelayMillis(loadingFlag + 1))
                }

                // 3. No ad available
                if (allowFail) {
                    // Runs even when a retry was just scheduled, so the caller is told of the
                    // failure without waiting for the retry.
                    onAdLoadCompleted.invoke()
                }
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "7")
                if (allowFail) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Counts finished loaders per request id in FullScreenParallelCounter and calls requestAd
         * once the count equals the expected number; all calls before that only increment the
         * count.
         */
        @JvmStatic
        fun loadWithCapCheck(
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspIndex: Int,
            sspCount: Int,
            crackleInAppBid: InAppBid,
            isBidding: Boolean,
            sspSequence: String,
            loadingFlag: Int,
            fcpFloorError: ErrorLog2?
        ) {
            try {
                // 1. Count this loader as finished.
                FullScreenParallelCounter.increment(adRequestId)

                // 2. Wait for all loaders when t == 1, otherwise for at most t of them.
                val sspLyMaxLoader = adUnitInfo.t
                // Examples: t 1 and sspCount 4 wait for 4; t 2 and sspCount 5 wait for 2; t 3 and
                // sspCount 2 wait for 2.
                val expectedCount: Int = if (sspLyMaxLoader == 1) {
                    sspCount
                } else {
                    sspCount.coerceAtMost(sspLyMaxLoader)
                }

                // 3. Check if we've reached the threshold.
                if (FullScreenParallelCounter.getCount(adRequestId) == expectedCount) {
                    // The entry is removed before requestAd runs.
                    FullScreenParallelCounter.remove(adRequestId)
                    requestAd(
                        context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail,
                        onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding,
                        sspSequence, loadingFlag, fcpFloorError
                    )
                }
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "6")
                if (allowFail) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Assembles everything ssp.loadRewardedAd needs: cache expiry, listener, cache and revenue
         * callbacks, rounded floor, bidder ids and add-on ad units. It then records a
         * frequency-cap load if updateFCP is true, and a stats request. Both records happen only
         * if the load call does not throw.
         */
        @JvmStatic
        fun loadFromSsp(
            adUnitInfo: AdUnitConfig,
            ssp: SSP,
            context: Context,
            adRequestId: String,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspIndex: Int,
            sspCount: Int,
            isBidding: Boolean,
            sspSequence: String,
            loadingFlag: Int,
            fcpFloorError: ErrorLog2?,
            isTestAd: Boolean,
            adUnitId: String,
            floor: Double,
            crackleInAppBid: InAppBid,
            adInfoList: List<String>,
            updateFCP: Boolean
        ) {
            try {
                // Per-SSP cache expiry, found by the SSP's position in the configuration
                val cacheExpirySsp: Long = adUnitInfo.h.items.indexOf(ssp.name).let { position ->
                    if (position >= 0 && position < adUnitInfo.cg.items.size) adUnitInfo.cg.items[position].toLong() else null
                } ?: 0L

                // isBid is true, so with allowFail set and aq nonzero this arms the timeout
                // described in createRewardedAd.
                val rewardedAdListener = createRewardedAd(
                    ssp.name, context, adUnitInfo, adRequestId, null, floorPrice,
                    allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence,
                    loadingFlag, System.currentTimeMillis(), fcpFloorError, true, null, isTestAd
                )

                val rewardedCacheCallback = SspCacheAction(context, adUnitInfo, ssp, fcpFloorError)

                val sspRevenueReporter = SspRevenueReporter(adUnitInfo, ssp)

                val roundedFloor = Utils.roundPrice(ssp.name, floor)

                // listOfNotNull drops any null field; without a floor error the bid's o is used
                // instead.
                val bidderIds = fcpFloorError?.let {
                    listOfNotNull(it.adId, it.creativeId, it.campaignId, it.placementId, it.siteId, it.zoneId)
                } ?: crackleInAppBid.o

                val addOnAdUnits = if (ssp.isAddOnAdUnitIdSupported(AdFormat.R)) {
                    var addOnFloor = floor
                    if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)) {
                        val sspFloor = adUnitInfo.q.items.firstOrNull { it.a == ssp.name }
                        val floorRate = sspFloor?.c ?: adUnitInfo.g
                        // Example: rate 0.2 (the matching q entry's c, else g), floor 1.0 and cj
                        // 0.1 give 0.8 / 0.9 ≈ 0.889, which roundPrice then rounds for this SSP.
                        addOnFloor = Utils.roundPrice(ssp.name, (1.0 - floorRate) * floor / (1.0 - adUnitInfo.cj))
                    }
                    FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, ssp, addOnFloor)
                } else {
                    emptyMap()
                }

                // Bidding SSPs get three quarters of the cache expiry
                val effectiveCacheExpiry = if (ssp.isBidSupported()) (cacheExpirySsp * 0.75).toLong() else cacheExpirySsp
                // The adUnitId passed here may already be replaced by the floor error's c in
                // loadFromSingleSsp.
                ssp.loadRewardedAd(
                    context, adUnitId, rewardedAdListener, rewardedCacheCallback, sspRevenueReporter,
                    roundedFloor, bidderIds, addOnAdUnits, adUnitInfo.aq, adUnitInfo.ch,
                    Utils.buildReportBundle(context, ssp, adUnitId, adUnitInfo.b, floorPrice, sspSequence, allowFail, adInfoList),
                    adUnitInfo.v, effectiveCacheExpiry, adUnitInfo.b, false, isTestAd
                )

                // Placed after the load call, so a throw from loadRewardedAd skips both records.
                if (updateFCP) {
                    SspFrequencyCap.recordSspLoad(adUnitInfo, ssp.name)
                }
                AdStatsTracker.recordSspRequest(adUnitInfo.b, ssp.name, allowFail)
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "CrackleRewardedAd_static_Function", "3F")
                if (allowFail) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Starts a fresh request with a new time-based id, allowFail false and the default no-op
         * callback, so a retry never calls the original caller's onAdLoadCompleted; index becomes
         * index + 1.
         */
        internal fun retryLoad(
            context: Context,
            adUnitInfo: AdUnitConfig,
            isTestAd: Boolean,
            floorPrice: Double,
            index: Int
        ) {
            loadRewardedAd(context, adUnitInfo, System.currentTimeMillis().toString(), isTestAd, floorPrice, index = index + 1)
        }

        /**
         * Uses the same once-only guard as onSspFailed, then skips any remaining waterfall
         * positions and goes straight to requestAd.
         */
        private fun loadOnce(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adUnitInfo: AdUnitConfig,
            isTestAd: Boolean,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspIndex: Int,
            sspCount: Int,
            crackleInAppBid: InAppBid,
            isBidding: Boolean,
            sspSequence: String,
            loadingFlag: Int,
            fcpFloorError: ErrorLog2?
        ) {
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                requestAd(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence, loadingFlag, fcpFloorError)
            }
        }

        /**
         * Lets a timeout count as a failure of sspName through onSspFailed on the shared loader,
         * sharing the flag so only one of timeout and real failure proceeds.
         */
        private fun forwardToSspLoad(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            index: Int,
            sspIndex: Int,
            sspCount: Int,
            crackleInAppBid: InAppBid,
            isBidding: Boolean,
            sspSequence: String,
            loadingFlag: Int,
            fcpFloorError: ErrorLog2?
        ) {
            CrackleRewardedAd.loader.onSspFailed(
                isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, isTestAd, floorPrice,
                allowFail, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, isBidding, sspSequence, loadingFlag, fcpFloorError
            )
        }

        /**
         * Raises retryCount by one, which makes the empty-list branch in loadNextSsp retry at most
         * once.
         */
        private fun continueCascade(
            loader: RewardedAdLoader,
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            allowFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
            sspIndex: Int,
            crackleInAppBid: InAppBid,
            isBidding: Boolean,
            adsError: AdsError,
            loadingFlag: Int
        ) {
            loader.loadNextSsp(context, adUnitInfo, adRequestId, isTestAd, floorPrice, allowFail, onAdLoadCompleted, retryCount + 1, sspIndex, crackleInAppBid, isBidding, adsError, loadingFlag)
        }
    }
}
