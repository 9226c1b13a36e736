/*
 * Drives an ad request through a mediation waterfall along two parallel paths, unified formats and
 * native, which share the same steps. loadAd or loadAdUnit passes a frequency-cap check, and the
 * waterfall methods then filter the SSPs in AdCache.sspMap. They may run a bid round, price the
 * remaining SSPs with BidPriceCalculator, and start up to adUnitInfo.t of them through
 * loadUnifiedFromSsp or loadNativeFromSsp. Each attempt gets a listener holding an AtomicBoolean
 * that a delayed timeout task must win with getAndSet(true) before it acts. Failures resume at the
 * next index, fall back to the SSP named in crackleInAppBid.n, or end in loadNextSsp or
 * loadNextNativeSsp, which may schedule a delayed retry under a fresh request id and then complete
 * the caller.
 */
package ad.callbacks

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import ad.cache.AdCache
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
import ad.cache.getSspList
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.ErrorLog2
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The entry points and per-attempt helpers sit in the companion object, while the waterfall,
 * per-SSP dispatch and failure handlers are instance methods. The companion code reaches methods
 * with those names through CrackleAdLoader.loadHelper rather than through this class directly.
 */
class AdLoadHelper {
    companion object {
        /**
         * Builds the native listener for one SSP attempt. When the caller waits for completion and
         * adUnitInfo.aq is non-zero, it also arms a task delayed by aq. With t equal to 1, every
         * attempt arms onNativeSspFailed, so a silent SSP hands over to the next index or to the
         * bid SSP. Otherwise only the attempt at sspIndex 0 arms a task, and that task goes
         * straight to loadNextNativeSsp. With notifyOnComplete false or aq 0, no task is scheduled
         * at all.
         */
        @JvmStatic
        fun createViewListener(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: InAppBid,
            isBidCompleted: Boolean,
            sspSequence: String,
            retryCount: Int,
            requestTime: Long
        ): AdViewListener {
            // A fresh flag is made for each attempt and given both to the delayed task below and
            // to the returned listener. The task only acts if the flag is still false when it
            // fires, and it sets the flag as it claims it.
            val isAdStatusReturned = AtomicBoolean(false)
            if (notifyOnComplete) {
                try {
                    // aq serves as both the on/off switch and the delay. A value of 0 disables the
                    // task entirely, and any other value is handed unchanged to
                    // runBackgroundTaskWithDelay as the wait.
                    if (adUnitInfo.aq != 0L) {
                        if (adUnitInfo.t == 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    // onNativeSspFailed repeats the AdReturnTracker check and the
                                    // flag check itself. A request that was already answered is
                                    // therefore left alone when this task fires.
                                    CrackleAdLoader.loadHelper.onNativeSspFailed(
                                        isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, isTestAd,
                                        floorPrice, notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount,
                                        totalSspCount, crackleInAppBid, isBidCompleted, sspSequence, retryCount
                                    )
                                },
                                adUnitInfo.aq
                            )
                        } else if (sspIndex == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    // Both guards are needed. AdReturnTracker covers an ad already
                                    // returned under this request id, and getAndSet(true) lets
                                    // only one party claim this attempt. Because &&
                                    // short-circuits, the flag stays untouched when an ad was
                                    // already returned.
                                    if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                        loadNextNativeSsp(
                                            context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                                            onAdLoadCompleted, retryCount
                                        )
                                    }
                                },
                                adUnitInfo.aq
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // A scheduling failure is reported and the caller is completed at once. The
                    // listener is still created and returned below.
                    ErrorReporter.reportError(
                        e.stackTraceToString(),
                        "CrackleAdLoader_static_Function",
                        "4"
                    )
                    onAdLoadCompleted()
                }
            }

            return AdViewListener(
                sspName,
                adUnitInfo,
                adRequestId,
                crackleInAppBid,
                notifyOnComplete,
                onAdLoadCompleted,
                isAdStatusReturned,
                requestTime,
                context,
                isTestAd,
                floorPrice,
                sspIndex,
                sspCount,
                totalSspCount,
                isBidCompleted,
                sspSequence,
                retryCount
            )
        }

        /**
         * Unified counterpart of createViewListener, with one extra condition: no task is armed
         * while inHouseAd is non-null, so in-house attempts never time out through this path. With
         * t 1 the task calls onUnifiedSspFailed. Otherwise only sspIndex 0 arms a task, which
         * jumps to loadNextSsp carrying all of this attempt's positions.
         */
        @JvmStatic
        fun createBannerListener(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: InAppBid,
            isBidCompleted: Boolean,
            sspSequence: String,
            retryCount: Int,
            requestTime: Long,
            inHouseAd: ErrorLog2?
        ): BannerAdViewListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (notifyOnComplete) {
                try {
                    // Both conditions must hold. A zero aq or a present in-house ad skips the
                    // timer, and the listener is returned either way.
                    if (adUnitInfo.aq != 0L && inHouseAd == null) {
                        if (adUnitInfo.t == 1) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    CrackleAdLoader.loadHelper.onUnifiedSspFailed(
                                        isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId,
                                        isTestAd, floorPrice, notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount,
                                        totalSspCount, crackleInAppBid, isBidCompleted, sspSequence, retryCount,
                                        inHouseAd
                                    )
                                },
                                adUnitInfo.aq
                            )
                        } else if (sspIndex == 0) {
                            MainThreadRunner.runBackgroundTaskWithDelay(
                                {
                                    if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                        loadNextSsp(
                                            context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice,
                                            notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                                            crackleInAppBid, isBidCompleted, sspSequence, retryCount, inHouseAd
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
                        "CrackleAdLoader_static_Function",
                        "11"
                    )
                    onAdLoadCompleted()
                }
            }

            return BannerAdViewListener(
                sspName,
                adUnitInfo,
                adRequestId,
                crackleInAppBid,
                notifyOnComplete,
                onAdLoadCompleted,
                isAdStatusReturned,
                requestTime,
                context,
                adFormat,
                isTestAd,
                floorPrice,
                sspIndex,
                sspCount,
                totalSspCount,
                isBidCompleted,
                sspSequence,
                retryCount,
                inHouseAd
            )
        }

        /**
         * Ends one unified pass. First, when no in-house ad is in play, it tries to pick one
         * priced at max(floorPrice, f) and load it through the SSP stored under key "13". That
         * path returns without retrying or completing here. Otherwise it may schedule a retry and
         * then completes the caller. sspIndex, sspCount and the other positions are used only by
         * the in-house load.
         */
        @JvmStatic
        fun loadNextSsp(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: InAppBid,
            isBidCompleted: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: ErrorLog2?
        ) {
            try {
                if (inHouseAd == null) {
                    // Example: floorPrice 0.4 and f 0.9 ask selectInHouseAd for an ad at 0.9, and
                    // the same 0.9 is passed on as the SSP price of the in-house load.
                    val selectedAd = FloorPriceUtils.selectInHouseAd(adUnitInfo, max(floorPrice, adUnitInfo.f))
                    if (selectedAd != null) {
                        // If nothing is stored under this key, the selected in-house ad is dropped
                        // and control falls through to the retry step.
                        val inHouseSsp = AdCache.sspMap["13"]
                        if (inHouseSsp != null) {
                            CrackleAdLoader.loadHelper.loadUnifiedFromSsp(
                                inHouseSsp, context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice,
                                notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                                max(floorPrice, adUnitInfo.f), crackleInAppBid, isBidCompleted, sspSequence,
                                retryCount, selectedAd
                            )
                            return
                        }
                    }
                }

                // A retry is scheduled only while caching is wanted, nothing has been returned for
                // this request id, and retryCount is below cl. With cl 2, passes run with
                // retryCount 0, 1 and 2, and only the first two schedule another.
                if (AdCache.shouldCacheAd(adUnitInfo, true) && !AdReturnTracker.isAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.cl
                ) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        {
                            // The retry is a new request. It gets a fresh clock-based id and keeps
                            // notifyOnComplete at its default of false, so this call's
                            // onAdLoadCompleted is not passed on and fires only once, just below.
                            loadAd(
                                context,
                                adFormat,
                                adUnitInfo,
                                System.currentTimeMillis().toString(),
                                isTestAd,
                                floorPrice,
                                retryCount = retryCount + 1
                            )
                        },
                        CrackleMediationManager.getRetryDelayMillis(retryCount + 1)
                    )
                }

                // Completion fires whether or not a retry was scheduled. The caller learns this
                // pass is over while a retry may still be pending.
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "14"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Unified entry point. An empty format list completes at once. Otherwise
         * FrequencyCapManager.checkFrequencyCap receives CrackleAdLoader.unifiedRequests and two
         * action objects: the first carries no request id or callback, and the second carries the
         * full request. The defaults make a fire-and-forget call with a clock-based id, no test
         * ad, floor 0.0, no completion callback and retry 0.
         */
        @JvmStatic
        fun loadAd(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String = System.currentTimeMillis().toString(),
            isTestAd: Boolean = false,
            floorPrice: Double = 0.0,
            notifyOnComplete: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                // With no format there is nothing to ask the SSPs for, and later steps index
                // adFormat[0], so the request ends here.
                if (adFormat.isEmpty()) {
                    if (notifyOnComplete) {
                        onAdLoadCompleted()
                    }
                } else {
                    FrequencyCapManager.checkFrequencyCap(
                        adUnitInfo,
                        notifyOnComplete,
                        CrackleAdLoader.unifiedRequests,
                        onAdLoadCompleted,
                        LoadAdAction2(context, adFormat, adUnitInfo, isTestAd, floorPrice, retryCount),
                        LoadAction(
                            context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, retryCount
                        )
                    )
                    // The request is counted only if FrequencyCapManager.checkFrequencyCap returns without
                    // throwing.
                    AdStatsTracker.recordRequest(adUnitInfo.b)
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "8"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Native counterpart of loadNextSsp without the in-house step. It schedules a retry
         * through loadAdUnit under the same three conditions and the same retry delay, then
         * completes the caller if it is waiting.
         */
        @JvmStatic
        fun loadNextNativeSsp(
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int
        ) {
            try {
                if (AdCache.shouldCacheAd(adUnitInfo, true) && !AdReturnTracker.isAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.cl
                ) {
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        {
                            // As with loadAd retries, the new request uses a clock-based id and
                            // the default notifyOnComplete false. The original caller is therefore
                            // completed only below.
                            loadAdUnit(
                                context,
                                adUnitInfo,
                                System.currentTimeMillis().toString(),
                                isTestAd,
                                floorPrice,
                                retryCount = retryCount + 1
                            )
                        },
                        CrackleMediationManager.getRetryDelayMillis(retryCount + 1)
                    )
                }

                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "7"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Counts one finished native attempt under adRequestId in FullScreenParallelCounter. Once
         * the count matches the expected number, it clears the entry and ends the pass through
         * loadNextNativeSsp. Earlier arrivals only increment the count.
         */
        @JvmStatic
        fun onNativeSspDone(
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
            totalSspCount: Int
        ) {
            try {
                FullScreenParallelCounter.increment(adRequestId)
                // Only the last answering SSP of a request moves on
                val expectedCount = if (adUnitInfo.t == 1) totalSspCount else min(totalSspCount, adUnitInfo.t)
                // Example: with t 1, all totalSspCount attempts must report, such as 4 of 4.
                // Otherwise the smaller of totalSspCount and t is expected, so t 3 with 5 SSPs
                // waits for 3, and t 3 with 2 SSPs waits for 2. The test is equality, so only the
                // arrival that reaches the number exactly moves on.
                if (FullScreenParallelCounter.getCount(adRequestId) == expectedCount) {
                    // The entry is dropped before moving on, so the counter keeps nothing for a
                    // request id whose pass has ended.
                    FullScreenParallelCounter.remove(adRequestId)
                    loadNextNativeSsp(
                        context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete, onAdLoadCompleted,
                        retryCount
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "6"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Native entry point with the same shape as loadAd but without a format list. It always
         * goes to the cap check with CrackleAdLoader.nativeRequests, a LoadFailureAction and an
         * InvokeWaterfallLoader, then records the request under adUnitInfo.b.
         */
        @JvmStatic
        fun loadAdUnit(
            context: Context,
            adUnitInfo: AdUnitConfig,
            adRequestId: String = System.currentTimeMillis().toString(),
            isTestAd: Boolean = false,
            floorPrice: Double = 0.0,
            notifyOnComplete: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                FrequencyCapManager.checkFrequencyCap(
                    adUnitInfo,
                    notifyOnComplete,
                    CrackleAdLoader.nativeRequests,
                    onAdLoadCompleted,
                    LoadFailureAction(context, adUnitInfo, isTestAd, floorPrice, retryCount),
                    InvokeWaterfallLoader(
                        context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete, onAdLoadCompleted,
                        retryCount
                    )
                )
                AdStatsTracker.recordRequest(adUnitInfo.b)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "1"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Sends the actual native load to one SSP. It looks up this SSP's timeout, builds the
         * listener with the current time as request time, and hands everything to
         * ssp.loadNativeAd. Frequency and statistics are recorded only if that call returns
         * without throwing.
         */
        @JvmStatic
        fun loadNativeSspRequest(
            adUnitInfo: AdUnitConfig,
            ssp: SSP,
            context: Context,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            isBidCompleted: Boolean,
            sspSequence: String,
            retryCount: Int,
            adUnitId: String,
            sspPrice: Double,
            crackleInAppBid: InAppBid,
            extras: List<String>,
            recordFrequency: Boolean
        ) {
            try {
                // The timeout is taken from cg.items at the same position as the SSP's name in
                // h.items. Example: h [A, B, C] with cg [3000, 5000] gives A 3000 and C 0, since
                // index 2 is outside cg. A name missing from h gives index -1 and also 0.
                val index = adUnitInfo.h.items.indexOf(ssp.name)
                val timeoutIndex = index.takeIf { it >= 0 && it < adUnitInfo.cg.items.size }
                val timeout = if (timeoutIndex != null) adUnitInfo.cg.items[timeoutIndex].toLong() else 0L
                val listener = createViewListener(
                    ssp.name,
                    context,
                    adUnitInfo,
                    adRequestId,
                    isTestAd,
                    floorPrice,
                    notifyOnComplete,
                    onAdLoadCompleted,
                    sspIndex,
                    sspCount,
                    totalSspCount,
                    crackleInAppBid,
                    isBidCompleted,
                    sspSequence,
                    retryCount,
                    System.currentTimeMillis()
                )
                // The price is rounded per SSP by AdCache.roundPrice, targeting comes from
                // crackleInAppBid.o, and the report bundle carries floorPrice, sspSequence and the
                // extras list. With a base timeout of 4000, a bidding SSP gets 3000.
                ssp.loadNativeAd(
                    context,
                    adUnitId,
                    listener,
                    SspNameReportAction(context, adUnitInfo, ssp),
                    SspPriceForwarder(adUnitInfo, ssp),
                    AdCache.roundPrice(ssp.name, sspPrice),
                    crackleInAppBid.o,
                    adUnitInfo.aq,
                    adUnitInfo.ch,
                    AdCache.buildReportBundle(
                        context, ssp, adUnitId, adUnitInfo.b, floorPrice, sspSequence, notifyOnComplete, extras
                    ),
                    adUnitInfo.v,
                    // Bidding SSPs get 75% of the configured timeout
                    if (ssp.isBidSupported) (timeout * 0.75).toLong() else timeout,
                    adUnitInfo.b,
                    adRequestId,
                    false,
                    isTestAd
                )
                // loadNativeFromSsp passes !ssp.isBidSupported here, so on that path only SSPs
                // without bid support are counted against SspFrequencyCap.
                if (recordFrequency) {
                    SspFrequencyCap.recordSspLoad(adUnitInfo, ssp.name)
                }

                // Statistics are kept per adUnitInfo.b, SSP name and notifyOnComplete. They are
                // written only when the load call and the frequency step did not throw.
                AdStatsTracker.recordSspRequest(adUnitInfo.b, ssp.name, notifyOnComplete)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "3F"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Unified counterpart of loadNativeSspRequest. It may rebuild the formats when u is false,
         * and picks targeting from the in-house ad or the bid. It works out add-on ad units for
         * SSPs that support them and looks up this SSP's entry in q. Then it calls
         * ssp.loadUnifiedAd with the possibly rebuilt list.
         */
        @JvmStatic
        fun loadUnifiedSspRequest(
            adUnitInfo: AdUnitConfig,
            ssp: SSP,
            context: Context,
            adFormat: List<AdFormat>,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            isBidCompleted: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: ErrorLog2?,
            adUnitId: String,
            sspPrice: Double,
            crackleInAppBid: InAppBid,
            extras: List<String>,
            recordFrequency: Boolean
        ) {
            // formats starts as the caller's list and is replaced only inside the u == false
            // branch below.
            var formats = adFormat
            try {
                val index = adUnitInfo.h.items.indexOf(ssp.name)
                val timeoutIndex = index.takeIf { it >= 0 && it < adUnitInfo.cg.items.size }
                var timeout = if (timeoutIndex != null) adUnitInfo.cg.items[timeoutIndex].toLong() else 0L
                if (!adUnitInfo.u) {
                    // Formats are copied with their defaulted fields reset
                    formats = adFormat.map { format ->
                        when (format) {
                            is AdFormat.B -> AdFormat.B()
                            is AdFormat.LU -> AdFormat.LU()
                            is AdFormat.AU -> AdFormat.AU(format.w, format.t)
                            else -> format
                        }
                    }
                }

                val listener = createBannerListener(
                    ssp.name,
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    isTestAd,
                    floorPrice,
                    notifyOnComplete,
                    onAdLoadCompleted,
                    sspIndex,
                    sspCount,
                    totalSspCount,
                    crackleInAppBid,
                    isBidCompleted,
                    sspSequence,
                    retryCount,
                    System.currentTimeMillis(),
                    inHouseAd
                )
                val adItemList = SspLoadFailureAction(context, adUnitInfo, ssp, inHouseAd)
                val priceForwarder = SspPriceReporter(adUnitInfo, ssp)
                val price = AdCache.roundPrice(ssp.name, sspPrice)
                // An in-house ad supplies six of its ids in a fixed order: adId, creativeId,
                // campaignId, placementId, siteId, zoneId. Without an in-house ad, the bid's o
                // list is used instead.
                val targeting = inHouseAd?.let { listOf(it.adId, it.creativeId, it.campaignId, it.placementId, it.siteId, it.zoneId) } ?: crackleInAppBid.o
                // Add-on ad units are looked up only when the SSP supports them for the first
                // format. Otherwise an empty map is passed.
                val addOnAdUnitIds = if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                    var addOnPrice = sspPrice
                    // When floor prices are refreshed, the price is rescaled by this SSP's c from
                    // q, or by g if q has no entry for it. Example: price 2.0, share 0.2 and cj
                    // 0.5 give 0.8 × 2.0 ÷ 0.5 = 3.2, which then goes through roundPrice.
                    if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)) {
                        val bidder = adUnitInfo.q.items.firstOrNull { it.a == ssp.name }
                        val share = bidder?.c ?: adUnitInfo.g
                        val adjustedPrice = (1.0 - share) * addOnPrice / (1.0 - adUnitInfo.cj)
                        addOnPrice = AdCache.roundPrice(ssp.name, adjustedPrice)
                    }
                    FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, ssp, addOnPrice)
                } else {
                    emptyMap()
                }

                val aq = adUnitInfo.aq
                val ch = adUnitInfo.ch
                val bundle = AdCache.buildReportBundle(
                    context, ssp, adUnitId, adUnitInfo.b, floorPrice, sspSequence, notifyOnComplete, extras
                )
                val v = adUnitInfo.v
                // Bidding SSPs get 75% of the configured timeout
                if (ssp.isBidSupported) {
                    timeout = (timeout * 0.75).toLong()
                }

                // This check is passed to the SSP itself, while the waterfall filter uses
                // SspFrequencyCap instead.
                val isCapped = AdFetcher.adUnitIdFor(adUnitInfo, ssp.name)
                val b = adUnitInfo.b
                // This is an empty string when q has no entry named after this SSP.
                val bidderValue = adUnitInfo.q.items.firstOrNull { it.a == ssp.name }?.adUnitId ?: ""
                ssp.loadUnifiedAd(
                    context,
                    adUnitId,
                    formats,
                    listener,
                    adItemList,
                    priceForwarder,
                    price,
                    targeting,
                    addOnAdUnitIds,
                    aq,
                    ch,
                    bundle,
                    v,
                    timeout,
                    isCapped,
                    b,
                    bidderValue,
                    adRequestId,
                    false,
                    isTestAd
                )
                // loadUnifiedFromSsp passes !ssp.isBidSupported here, so on that path only
                // non-bidding SSPs are recorded. The waterfall reads the same cap through
                // isFrequencyCapped.
                if (recordFrequency) {
                    SspFrequencyCap.recordSspLoad(adUnitInfo, ssp.name)
                }

                AdStatsTracker.recordSspRequest(adUnitInfo.b, ssp.name, notifyOnComplete)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "10F"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }

        /**
         * Uses the same counting as onNativeSspDone, but the last arrival ends the pass through
         * loadNextSsp. It carries inHouseAd along, so loadNextSsp still tries an in-house ad when
         * none was used yet.
         */
        @JvmStatic
        fun onUnifiedSspDone(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitConfig,
            adRequestId: String,
            isTestAd: Boolean,
            floorPrice: Double,
            notifyOnComplete: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalSspCount: Int,
            crackleInAppBid: InAppBid,
            isBidCompleted: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseAd: ErrorLog2?
        ) {
            try {
                FullScreenParallelCounter.increment(adRequestId)
                // Only the last answering SSP of a request moves on
                val expectedCount = if (adUnitInfo.t == 1) totalSspCount else min(totalSspCount, adUnitInfo.t)
                if (FullScreenParallelCounter.getCount(adRequestId) == expectedCount) {
                    FullScreenParallelCounter.remove(adRequestId)
                    loadNextSsp(
                        context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                        onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidCompleted,
                        sspSequence, retryCount, inHouseAd
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "13"
                )
                if (notifyOnComplete) {
                    onAdLoadCompleted()
                }
            }
        }
    }

    /**
     * Picks and launches the unified SSPs for one pass. It narrows AdCache.sspMap through four
     * filters, then takes one of four routes: a bid round (t 1, bid not yet done), launching SSPs
     * from startIndex, falling back to the SSP named in crackleInAppBid.n, or ending via
     * loadNextSsp. attempt counts retries on an empty candidate set, and onUnifiedSspFailed resets
     * it to 0.
     */
    fun loadUnifiedWaterfall(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        attempt: Int,
        startIndex: Int,
        crackleInAppBid: InAppBid,
        isBidCompleted: Boolean,
        adsError: AdsError,
        retryCount: Int
    ) {
        try {
            // Outside test mode, only SSPs listed in h.items count, and key "13" is excluded here;
            // loadNextSsp uses that entry for in-house ads. A null isTestAdEnabled counts as off.
            // In test mode only isCrackleTestAdSupported matters, regardless of h.
            val existsInAdList = AdCache.sspMap.entries.filter { entry ->
                if (CrackleSettings.isTestAdEnabled != true && !isTestAd) {
                    entry.key in adUnitInfo.h.items && entry.key != "13"
                } else {
                    entry.value.isCrackleTestAdSupported
                }
            }
            // Bidding SSPs pass even without banner support for adFormat[0]. An empty adFormat
            // throws here and is completed through the catch.
            val supportedType = existsInAdList.filter { entry ->
                entry.value.isBannerAdSupported(adFormat[0]) || entry.value.isBidSupported
            }
            // Each SSP is tested against the highest of floorPrice, the bid price p and f.
            // Example: 0.5, 1.2 and 0.8 test against 1.2.
            val eligibleForNextSsp = supportedType.filter { entry ->
                FloorPriceUtils.isFloorPriceSatisfied(
                    adUnitInfo,
                    context,
                    entry.value,
                    max(floorPrice, max(crackleInAppBid.p, adUnitInfo.f))
                )
            }
            // SSPs capped for this ad unit drop out last, after the price test.
            val filteredSupplied = eligibleForNextSsp.filter { entry ->
                !SspFrequencyCap.isFrequencyCapped(adUnitInfo, entry.key)
            }
            // takeIf turns an empty result into null, which sends control to the delayed re-run at
            // the bottom.
            val candidates = filteredSupplied.takeIf { it.isNotEmpty() }
            if (candidates != null) {
                // With t 1 and no bid round yet, all bidding candidates are priced with an empty
                // request id and sent to BidRequester.requestBids. The pass stops here and
                // continues only through the two callback objects, which receive attempt,
                // startIndex and retryCount. distinct drops an SSP object stored under more than
                // one key.
                if (adUnitInfo.t == 1 && !isBidCompleted) {
                    val bidList = candidates.filter { entry -> entry.value.isBidSupported }
                        .map { entry -> entry.value }
                        .distinct()
                    if (bidList.isNotEmpty()) {
                        val bidderPriceList = BidPriceCalculator.calculateBids(
                            bidList, adUnitInfo, "", crackleInAppBid, floorPrice
                        )
                        BidRequester.requestBids(
                            context,
                            bidderPriceList,
                            adFormat,
                            adUnitInfo,
                            notifyOnComplete,
                            AdViewLoadErrorCallback(
                                context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                                onAdLoadCompleted, attempt, startIndex, crackleInAppBid, retryCount
                            ),
                            LoaderResultAction(
                                context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                                onAdLoadCompleted, attempt, startIndex, adsError, retryCount
                            )
                        )
                        return
                    }
                }

                // For t 1, bidding SSPs are left out of the priced list and show up only in
                // sspSequence. For any other t, every candidate is priced together.
                val waterfallList = if (adUnitInfo.t == 1) {
                    candidates.filter { entry -> !entry.value.isBidSupported }
                        .map { entry -> entry.value }
                        .distinct()
                } else {
                    candidates.map { entry -> entry.value }.distinct()
                }
                val bidderPriceList = BidPriceCalculator.calculateBids(
                    waterfallList, adUnitInfo, adRequestId, crackleInAppBid, floorPrice
                )
                // The sequence is plain concatenation with no separator. For t 1 it is
                // crackleInAppBid.n, then the priced SSPs in list order, then the other bidders: n
                // "X" with priced A and B and bidder Y gives "XABY". Otherwise names run by
                // ascending price, so A 1.5 and B 0.8 give "BA".
                val sspSequence: String
                if (adUnitInfo.t == 1) {
                    val otherBidders = candidates.filter { entry ->
                        entry.value.isBidSupported && entry.value.name != crackleInAppBid.n
                    }.map { entry -> entry.value }.distinct()
                    sspSequence = buildString {
                        append(crackleInAppBid.n)
                        for (priceEntry in bidderPriceList) {
                            append(priceEntry.ssp.name)
                        }
                        for (ssp in otherBidders) {
                            append(ssp.name)
                        }
                    }
                } else {
                    sspSequence = bidderPriceList.sortedBy { entry -> entry.price }
                        .joinToString("") { entry -> entry.ssp.name }
                }

                // The bid counts as one extra slot when n is non-empty, so 3 priced SSPs plus a
                // bid give totalSsp 4. onUnifiedSspDone compares its count against this number
                // when t is 1.
                val totalSsp = bidderPriceList.size + (if (crackleInAppBid.n.length > 0) 1 else 0)
                if (startIndex < bidderPriceList.size) {
                    // Launches up to t SSPs from startIndex, and getOrNull skips positions past
                    // the end. Example: startIndex 2, t 3 and four priced SSPs launch indices 2
                    // and 3 only. Each attempt carries its own index, so the failure handlers know
                    // where to resume.
                    for (index in startIndex until adUnitInfo.t + startIndex) {
                        bidderPriceList.getOrNull(index)?.let {
                            CrackleAdLoader.loadHelper.loadUnifiedFromSsp(
                                it.ssp, context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice,
                                notifyOnComplete, onAdLoadCompleted, index, bidderPriceList.size, totalSsp, it.price,
                                crackleInAppBid, isBidCompleted, sspSequence, retryCount, null
                            )
                        }
                    }

                    return
                }

                // Once startIndex is past the priced list, the SSP named in n is tried at bid
                // price p if it is among the candidates. Otherwise the pass ends through
                // loadNextSsp with an empty sequence.
                if (AdFrequencyCapper.hasBid(crackleInAppBid)) {
                    val bidEntry = candidates.firstOrNull { entry -> entry.key == crackleInAppBid.n }
                    val bidSsp = bidEntry?.value
                    if (bidSsp != null) {
                        CrackleAdLoader.loadHelper.loadUnifiedFromSsp(
                            bidSsp, context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice,
                            notifyOnComplete, onAdLoadCompleted, startIndex, bidderPriceList.size, totalSsp,
                            crackleInAppBid.p, crackleInAppBid, isBidCompleted, sspSequence, retryCount, null
                        )
                        return
                    }
                }

                loadNextSsp(
                    context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                    onAdLoadCompleted, startIndex, bidderPriceList.size, totalSsp, crackleInAppBid, isBidCompleted,
                    "", retryCount, null
                )
                return
            }

            // With no candidates, the first time (attempt 0) the whole selection is repeated after
            // a 200 delay with attempt 1. On the second empty result, the pass ends via
            // loadNextSsp with sspCount and totalSspCount both 0.
            if (attempt < 1) {
                MainThreadRunner.runBackgroundTaskWithDelay(
                    {
                        loadUnifiedWaterfall(
                            context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, attempt + 1, startIndex, crackleInAppBid, isBidCompleted, adsError,
                            retryCount
                        )
                    },
                    200L
                )
            } else {
                loadNextSsp(
                    context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                    onAdLoadCompleted, startIndex, 0, 0, crackleInAppBid, isBidCompleted, "", retryCount, null
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "9"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Native twin of loadUnifiedWaterfall, with the same filters, bid round, sequence and launch
     * loop. The differences: format support is checked with isNativeAdSupported, the bid round
     * asks for AdFormat.N, SSPs start through loadNativeFromSsp, and every ending goes to
     * loadNextNativeSsp, which has no in-house step.
     */
    fun loadNativeWaterfall(
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        attempt: Int,
        startIndex: Int,
        crackleInAppBid: InAppBid,
        isBidCompleted: Boolean,
        adsError: AdsError,
        retryCount: Int
    ) {
        try {
            val existsInAdList = AdCache.sspMap.entries.filter { entry ->
                if (CrackleSettings.isTestAdEnabled != true && !isTestAd) {
                    entry.key in adUnitInfo.h.items && entry.key != "13"
                } else {
                    entry.value.isCrackleTestAdSupported
                }
            }
            val supportedType = existsInAdList.filter { entry ->
                entry.value.isNativeAdSupported || entry.value.isBidSupported
            }
            val eligibleForNextSsp = supportedType.filter { entry ->
                FloorPriceUtils.isFloorPriceSatisfied(
                    adUnitInfo,
                    context,
                    entry.value,
                    max(floorPrice, max(crackleInAppBid.p, adUnitInfo.f))
                )
            }
            val filteredSupplied = eligibleForNextSsp.filter { entry ->
                !SspFrequencyCap.isFrequencyCapped(adUnitInfo, entry.key)
            }
            val candidates = filteredSupplied.takeIf { it.isNotEmpty() }
            if (candidates != null) {
                if (adUnitInfo.t == 1 && !isBidCompleted) {
                    val bidList = candidates.filter { entry -> entry.value.isBidSupported }
                        .map { entry -> entry.value }
                        .distinct()
                    if (bidList.isNotEmpty()) {
                        val bidderPriceList = BidPriceCalculator.calculateBids(
                            bidList, adUnitInfo, "", crackleInAppBid, floorPrice
                        )
                        // The format list is fixed to AdFormat.N, because no format is passed into
                        // this path.
                        BidRequester.requestBids(
                            context,
                            bidderPriceList,
                            listOf(AdFormat.N),
                            adUnitInfo,
                            notifyOnComplete,
                            AdLoaderFailureHandler(
                                context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                                onAdLoadCompleted, attempt, startIndex, crackleInAppBid, retryCount
                            ),
                            AdLoadErrorCallback(
                                context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                                onAdLoadCompleted, attempt, startIndex, adsError, retryCount
                            )
                        )
                        return
                    }
                }

                val waterfallList = if (adUnitInfo.t == 1) {
                    candidates.filter { entry -> !entry.value.isBidSupported }
                        .map { entry -> entry.value }
                        .distinct()
                } else {
                    candidates.map { entry -> entry.value }.distinct()
                }
                val bidderPriceList = BidPriceCalculator.calculateBids(
                    waterfallList, adUnitInfo, adRequestId, crackleInAppBid, floorPrice
                )
                val sspSequence: String
                if (adUnitInfo.t == 1) {
                    val otherBidders = candidates.filter { entry ->
                        entry.value.isBidSupported && entry.value.name != crackleInAppBid.n
                    }.map { entry -> entry.value }.distinct()
                    sspSequence = buildString {
                        append(crackleInAppBid.n)
                        for (priceEntry in bidderPriceList) {
                            append(priceEntry.ssp.name)
                        }
                        for (ssp in otherBidders) {
                            append(ssp.name)
                        }
                    }
                } else {
                    sspSequence = bidderPriceList.sortedBy { entry -> entry.price }
                        .joinToString("") { entry -> entry.ssp.name }
                }

                val totalSsp = bidderPriceList.size + (if (crackleInAppBid.n.length > 0) 1 else 0)
                if (startIndex < bidderPriceList.size) {
                    // Uses the same launch rule as the unified loop, but native attempts carry no
                    // in-house ad.
                    for (index in startIndex until adUnitInfo.t + startIndex) {
                        bidderPriceList.getOrNull(index)?.let {
                            CrackleAdLoader.loadHelper.loadNativeFromSsp(
                                it.ssp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                                onAdLoadCompleted, index, bidderPriceList.size, totalSsp, it.price, crackleInAppBid,
                                isBidCompleted, sspSequence, retryCount
                            )
                        }
                    }

                    return
                }

                if (AdFrequencyCapper.hasBid(crackleInAppBid)) {
                    val bidEntry = candidates.firstOrNull { entry -> entry.key == crackleInAppBid.n }
                    val bidSsp = bidEntry?.value
                    if (bidSsp != null) {
                        CrackleAdLoader.loadHelper.loadNativeFromSsp(
                            bidSsp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, startIndex, bidderPriceList.size, totalSsp, crackleInAppBid.p,
                            crackleInAppBid, isBidCompleted, sspSequence, retryCount
                        )
                        return
                    }
                }

                loadNextNativeSsp(
                    context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete, onAdLoadCompleted,
                    retryCount
                )
                return
            }

            // onNativeSspFailed passes attempt 0, so every resumed pass also gets one delayed
            // re-run on an empty candidate set.
            if (attempt < 1) {
                MainThreadRunner.runBackgroundTaskWithDelay(
                    {
                        loadNativeWaterfall(
                            context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, attempt + 1, startIndex, crackleInAppBid, isBidCompleted, adsError,
                            retryCount
                        )
                    },
                    200L
                )
            } else {
                loadNextNativeSsp(
                    context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete, onAdLoadCompleted,
                    retryCount
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "2"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Starts one unified attempt on a given SSP. It picks the ad unit id and checks the SSP
     * against the second element of context.getSspList for the first format. It then either runs a
     * single-SSP bid request (a bidding SSP while t is not 1) or calls loadUnifiedSspRequest
     * directly. An unusable SSP is reported as failed when t is 1 and is always counted as done.
     */
    fun loadUnifiedFromSsp(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        sspPrice: Double,
        crackleInAppBid: InAppBid,
        isBidCompleted: Boolean,
        sspSequence: String,
        retryCount: Int,
        inHouseAd: ErrorLog2?
    ) {
        try {
            // When this SSP is the one named in crackleInAppBid.n and t is 1, the bid's own i is
            // used. Otherwise selectFloorPriceAdUnit picks an id for sspPrice, and an empty result
            // makes the SSP unusable unless an in-house ad is given.
            val adUnitId = if (crackleInAppBid.n == ssp.name && adUnitInfo.t == 1) {
                crackleInAppBid.i
            } else {
                FloorPriceUtils.selectFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, sspPrice)
            }
            // getSspList returns a pair. second is matched against the SSP name, and first is
            // passed on as the extras list for the report bundle.
            val adapters = context.getSspList(adFormat[0])
            if (adapters.second.contains(ssp.name) && (adUnitId.length > 0 || inHouseAd != null)) {
                if (ssp.isBidSupported && adUnitInfo.t != 1) {
                    createBannerListener(
                        ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                        onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidCompleted,
                        sspSequence, retryCount, System.currentTimeMillis(), inHouseAd
                    )
                    // A bidding SSP is bid alone at sspPrice, and the attempt continues only
                    // through the AdLoadFailureAction and SspNativeLoadHandler objects.
                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(ssp, sspPrice)),
                        adFormat,
                        adUnitInfo,
                        notifyOnComplete,
                        AdLoadFailureAction(
                            context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidCompleted,
                            sspSequence, retryCount, inHouseAd
                        ),
                        SspNativeLoadHandler(
                            adapters, adUnitInfo, ssp, context, adFormat, adRequestId, isTestAd, floorPrice,
                            notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount, totalSspCount, isBidCompleted,
                            sspSequence, retryCount, inHouseAd
                        )
                    )
                } else {
                    // An in-house ad's c replaces the chosen ad unit id.
                    val requestAdUnitId = inHouseAd?.c ?: adUnitId
                    loadUnifiedSspRequest(
                        adUnitInfo, ssp, context, adFormat, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                        onAdLoadCompleted, sspIndex, sspCount, totalSspCount, isBidCompleted, sspSequence, retryCount,
                        inHouseAd, requestAdUnitId, sspPrice, crackleInAppBid, adapters.first, !ssp.isBidSupported
                    )
                }
            } else {
                // The fresh AtomicBoolean means only AdReturnTracker can stop onUnifiedSspFailed
                // here. onUnifiedSspDone then counts the skipped attempt like a finished one, so
                // the parallel count can still reach its target.
                if (adUnitInfo.t == 1) {
                    onUnifiedSspFailed(
                        AtomicBoolean(false), ssp.name, context, adFormat, adUnitInfo, adRequestId, isTestAd,
                        floorPrice, notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                        crackleInAppBid, isBidCompleted, sspSequence, retryCount, inHouseAd
                    )
                }
                onUnifiedSspDone(
                    context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                    onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidCompleted,
                    sspSequence, retryCount, inHouseAd
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "10"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Native twin of loadUnifiedFromSsp, fixed to AdFormat.N and without in-house ads. An empty ad
     * unit id therefore always makes the SSP unusable, and the unusable path uses
     * onNativeSspFailed and onNativeSspDone.
     */
    fun loadNativeFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        sspPrice: Double,
        crackleInAppBid: InAppBid,
        isBidCompleted: Boolean,
        sspSequence: String,
        retryCount: Int
    ) {
        try {
            val adUnitId = if (crackleInAppBid.n == ssp.name && adUnitInfo.t == 1) {
                crackleInAppBid.i
            } else {
                FloorPriceUtils.selectFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, sspPrice)
            }
            val nativeFormat = AdFormat.N
            val adapters = context.getSspList(nativeFormat)
            if (adapters.second.contains(ssp.name) && adUnitId.length > 0) {
                // When t is not 1, a bidding SSP is bid alone at sspPrice. The attempt then
                // continues only through the InterstitialLoadFailure and SspLoadCallbackC objects
                // given to requestBids.
                if (ssp.isBidSupported && adUnitInfo.t != 1) {
                    createViewListener(
                        ssp.name, context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                        onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidCompleted,
                        sspSequence, retryCount, System.currentTimeMillis()
                    )
                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(ssp, sspPrice)),
                        listOf(nativeFormat),
                        adUnitInfo,
                        notifyOnComplete,
                        InterstitialLoadFailure(
                            context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, retryCount, totalSspCount
                        ),
                        SspLoadCallbackC(
                            adapters, adUnitInfo, ssp, context, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, sspIndex, sspCount, totalSspCount, isBidCompleted, sspSequence,
                            retryCount
                        )
                    )
                } else {
                    loadNativeSspRequest(
                        adUnitInfo, ssp, context, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                        onAdLoadCompleted, sspIndex, sspCount, totalSspCount, isBidCompleted, sspSequence, retryCount,
                        adUnitId, sspPrice, crackleInAppBid, adapters.first, !ssp.isBidSupported
                    )
                }
            } else {
                if (adUnitInfo.t == 1) {
                    onNativeSspFailed(
                        AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, isTestAd, floorPrice,
                        notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid,
                        isBidCompleted, sspSequence, retryCount
                    )
                }
                onNativeSspDone(
                    context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete, onAdLoadCompleted,
                    retryCount, totalSspCount
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "3"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Decides where a failed or timed-out unified attempt goes. It acts at most once per flag and
     * never after an ad was returned for the request id. With notifyOnComplete, it jumps to the
     * SSP named in crackleInAppBid.n; otherwise it resumes the waterfall at the next index; on the
     * last index it tries that SSP anyway. If no branch applies, nothing happens here.
     */
    fun onUnifiedSspFailed(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        crackleInAppBid: InAppBid,
        isBidCompleted: Boolean,
        sspSequence: String,
        retryCount: Int,
        inHouseAd: ErrorLog2?
    ) {
        try {
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // The bid SSP must differ from the failing one, otherwise the same SSP would
                // simply be reloaded. It starts at price p with notifyOnComplete passed as true,
                // which matches the condition already tested.
                if (notifyOnComplete && AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    val bidSsp = AdCache.sspMap[crackleInAppBid.n]
                    if (bidSsp != null) {
                        CrackleAdLoader.loadHelper.loadUnifiedFromSsp(
                            bidSsp, context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice, true,
                            onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid.p, crackleInAppBid,
                            isBidCompleted, sspSequence, retryCount, inHouseAd
                        )
                    }
                } else if (sspIndex < sspCount - 1) {
                    // Runs while more priced SSPs remain: sspIndex 1 of sspCount 3 resumes at
                    // index 2, while index 2 of 3 falls through to the last branch. The waterfall
                    // restarts with attempt 0, a bid copy from excludeSsp for sspName, and
                    // internalError.
                    loadUnifiedWaterfall(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        floorPrice,
                        notifyOnComplete,
                        onAdLoadCompleted,
                        0,
                        sspIndex + 1,
                        AdFrequencyCapper.excludeSsp(crackleInAppBid, sspName),
                        isBidCompleted,
                        CrackleAdErrors.internalError,
                        retryCount
                    )
                } else if (AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    // On the last index without notifyOnComplete, the bid SSP is still tried if it
                    // differs from the failing one, keeping the caller's notifyOnComplete.
                    val bidSsp = AdCache.sspMap[crackleInAppBid.n]
                    if (bidSsp != null) {
                        CrackleAdLoader.loadHelper.loadUnifiedFromSsp(
                            bidSsp, context, adFormat, adUnitInfo, adRequestId, isTestAd, floorPrice,
                            notifyOnComplete, onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid.p,
                            crackleInAppBid, isBidCompleted, sspSequence, retryCount, inHouseAd
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "12"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Follows the same decision order as onUnifiedSspFailed for native attempts. It resumes
     * through loadNativeWaterfall and loads the bid SSP through loadNativeFromSsp, with no
     * in-house ad to carry.
     */
    fun onNativeSspFailed(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitConfig,
        adRequestId: String,
        isTestAd: Boolean,
        floorPrice: Double,
        notifyOnComplete: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        crackleInAppBid: InAppBid,
        isBidCompleted: Boolean,
        sspSequence: String,
        retryCount: Int
    ) {
        try {
            // The flag is either fresh, when it comes from loadNativeFromSsp, or shared with a
            // listener, when it comes from the createViewListener task. In both cases
            // getAndSet(true) lets a given flag pass this check only once.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                if (notifyOnComplete && AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    val bidSsp = AdCache.sspMap[crackleInAppBid.n]
                    if (bidSsp != null) {
                        CrackleAdLoader.loadHelper.loadNativeFromSsp(
                            bidSsp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, true, onAdLoadCompleted,
                            sspIndex, sspCount, totalSspCount, crackleInAppBid.p, crackleInAppBid, isBidCompleted,
                            sspSequence, retryCount
                        )
                    }
                } else if (sspIndex < sspCount - 1) {
                    loadNativeWaterfall(
                        context,
                        adUnitInfo,
                        adRequestId,
                        isTestAd,
                        floorPrice,
                        notifyOnComplete,
                        onAdLoadCompleted,
                        0,
                        sspIndex + 1,
                        AdFrequencyCapper.excludeSsp(crackleInAppBid, sspName),
                        isBidCompleted,
                        CrackleAdErrors.internalError,
                        retryCount
                    )
                } else if (AdFrequencyCapper.hasBid(crackleInAppBid) && crackleInAppBid.n != sspName) {
                    val bidSsp = AdCache.sspMap[crackleInAppBid.n]
                    if (bidSsp != null) {
                        CrackleAdLoader.loadHelper.loadNativeFromSsp(
                            bidSsp, context, adUnitInfo, adRequestId, isTestAd, floorPrice, notifyOnComplete,
                            onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid.p, crackleInAppBid,
                            isBidCompleted, sspSequence, retryCount
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "5"
            )
            if (notifyOnComplete) {
                onAdLoadCompleted()
            }
        }
    }
}
