/*
 * Loads a banner-style or native ad for one ad unit, hands it to the caller's callbacks and
 * reports prices and win or loss notices. The Builder turns the requested sizes into AdFormat
 * values and insists on a native callback. loadAd then picks the ad unit, sets its floor and
 * invokes a load action. loadUnifiedAd or loadNativeAd take a matching ad from AdCache, or pass
 * the request on to AdLoadHelper until the request's last attempt comes back empty. Each loader
 * holds at most one current ad, releasing the previous one before taking a new one, and the
 * destroyed flag stops every later load.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import ad.cache.AdCache
import ad.cache.AdFetcher
import ad.cache.AdRetryChecker
import ad.cache.AdReturnTracker
import ad.cache.AdReturnedListener
import ad.cache.AdStatsTracker
import ad.cache.AndroidVersionCheck
import ad.cache.BidPriceCalculator
import ad.cache.CacheAd
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapManager
import ad.cache.NoticeSender
import ad.cache.ResponseComparator
import ad.callbacks.AdBindAction
import ad.callbacks.AdLoadHelper
import ad.callbacks.CrackleAdLoaderLoadAction
import ad.callbacks.LoadAdAction
import ad.callbacks.LoaderCompleteAction
import ad.callbacks.ProviderOrderComparator
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * The callbacks and listeners are fixed at construction. Every path that delivers an ad or a
 * failure reaches the listeners through MainThreadRunner.
 */
class CrackleAdLoader(
    val context: Context,
    val adSizes: ArrayList<AdFormat>,
    val adUnitId: String,
    private val nativeCallback: ((CrackleNativeAd) -> Unit)?,
    private val adViewCallback: ((CrackleAdView) -> Unit)?,
    private val adViewListener: CrackleAdViewAdListener?,
    private val newAdViewListener: CrackleNewAdViewAdListener?
) {
    /**
     * A value of 0.0 means no floor is set. The checks for exactly 0.0 in the load methods decide
     * whether a minimum price is derived and whether a zero-floor retry is allowed.
     */
    private var floorPrice: Double = 0.0
    /**
     * Set only through sendBidPrice. When it is non-zero, the next loadAd replaces floorPrice with
     * this price after AdCache.applyMargin.
     */
    private var bidPrice: Double = 0.0
    /**
     * The ad most recently delivered by this loader. It is released before a replacement is
     * stored, and it is the ad that win and loss notices refer to.
     */
    private var currentAd: CacheAd? = null
    /**
     * Set only for ads delivered as a view, so that releaseCurrentAd can release that view. It
     * stays null for native ads.
     */
    private var currentAdView: CrackleAdView? = null
    /**
     * Read at each load call and forwarded to AdLoadHelper, so enabling it affects only loads
     * started afterwards.
     */
    private val testAdEnabled = AtomicBoolean(false)
    /**
     * Once set, loadAd, loadUnifiedAd and loadNativeAd return without doing anything. destroy uses
     * getAndSet, so its cleanup runs only once.
     */
    private val destroyed = AtomicBoolean(false)

    class Builder @Keep constructor(
        val context: Context,
        val adUnitId: String
    ) {

        // Leaves adUnitId as the empty string.
        @Keep
        constructor(context: Context) : this(context, "")

        // Public, so it can also be assigned directly instead of through forNativeAd. build
        // rejects a builder where it is still null.
        var nativeCallback: ((CrackleNativeAd) -> Unit)? = null
        var adViewCallback: ((CrackleAdView) -> Unit)? = null
        // Filled only by forCrackleAdView, and only element 0 is read when loading. The order of
        // this list therefore decides which format selects the ad unit.
        private val adSizes: ArrayList<AdFormat> = ArrayList()
        private var adViewListener: CrackleAdViewAdListener? = null
        private var newAdViewListener: CrackleNewAdViewAdListener? = null

        @Keep
        fun build(): CrackleAdLoader {
            // The SDK is initialized with an empty completion block every time a loader is built.
            CrackleSdk.initialize(context) {}
            // A native callback is required even for a loader that only requests ad views. loadAd
            // does nothing at all when nativeCallback is null.
            if (nativeCallback == null) {
                throw java.lang.IllegalArgumentException(
                    context.resources.getString(R.string.native_ad_error_txt).toString()
                )
            }
            return CrackleAdLoader(
                context, adSizes, adUnitId, nativeCallback, adViewCallback, adViewListener, newAdViewListener
            )
        }

        @Keep
        fun forCrackleAdView(callback: (CrackleAdView) -> Unit, vararg adSizes: AdSize): Builder {
            // Rejecting an empty list here means adViewCallback is never set through this method
            // with no sizes. That keeps the adSizes[0] read in loadAd valid on this route.
            if (adSizes.isEmpty()) {
                throw java.lang.IllegalArgumentException(
                    context.resources.getString(R.string.banner_ad_size_txt).toString()
                )
            }
            // Repeated calls replace the callback but append sizes. Each call sorts only its own
            // batch, so entries from earlier calls stay in front.
            adViewCallback = callback
            // Formats with these keys are ordered after the others
            val errorProvider = listOf(
                AdFormat.LeU.formatId,
                AdFormat.AU(0, "").formatId,
                AdFormat.CU(0, 0).formatId
            )
            // Example: BANNER and LEADERBOARD passed in either order become U() followed by LeU,
            // because LeU's formatId is in errorProvider.
            this.adSizes.addAll(
                adSizes.map { size ->
                    when (size) {
                        AdSize.BANNER -> AdFormat.U()
                        is AdSize.BANNER.CollapsibleBanner -> AdFormat.U(size.position)
                        AdSize.LARGE -> AdFormat.LU()
                        is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LU(size.position)
                        AdSize.RECTANGLE -> AdFormat.RU
                        AdSize.LEADERBOARD -> AdFormat.LeU
                        is AdSize.InlineAdaptive -> AdFormat.AU(size.width, "inline")
                        is AdSize.AnchoredAdaptive -> AdFormat.AU(size.width, "anchored")
                        is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AU(size.width, "anchored", size.position)
                        is AdSize.LargeAnchoredAdaptive -> AdFormat.AU(size.width, "large_anchored")
                        is AdSize.LargeAnchoredAdaptive.CollapsibleAdaptive ->
                            AdFormat.AU(size.width, "large_anchored", size.position)
                        // Standard custom sizes map to their named formats
                        is AdSize.CUSTOM -> when {
                            // Example: CUSTOM 320x100 becomes LU(), and CUSTOM 320x60 falls
                            // through to CU(320, 60).
                            size.width == 320 && size.height == 50 -> AdFormat.U()
                            size.width == 320 && (size.height == 90 || size.height == 100) -> AdFormat.LU()
                            size.width == 300 && size.height == 250 -> AdFormat.RU
                            size.width == 728 && size.height == 90 -> AdFormat.LeU
                            else -> AdFormat.CU(size.width, size.height)
                        }
                    }
                }.sortedWith(ProviderOrderComparator(errorProvider))
            )
            return this
        }

        @Keep
        fun forNativeAd(callback: (CrackleNativeAd) -> Unit): Builder {
            nativeCallback = callback
            return this
        }

        @Keep
        fun withCrackleListener(crackleAdViewAdListener: CrackleAdViewAdListener): Builder {
            adViewListener = crackleAdViewAdListener
            return this
        }

        @Keep
        fun withCrackleListener(crackleNewAdViewAdListener: CrackleNewAdViewAdListener): Builder {
            newAdViewListener = crackleNewAdViewAdListener
            return this
        }

    }

    @Keep
    fun loadAd() {
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            // On a blocked Android version the failure is still reported to the listeners, on the
            // main thread, before any other check.
            MainThreadRunner.runOnMainThread { failLoad() }
            return
        }

        // A destroyed loader returns silently, with no failure callback.
        if (destroyed.get()) return

        try {
            val nCallback = nativeCallback
            if (nCallback != null) {
                val adCallback = adViewCallback
                if (adCallback != null) {
                    // The path with a view callback uses the first requested format. The
                    // native-only path below uses AdFormat.N instead.
                    val format = adSizes[0]
                    val loadAdAction = LoaderCompleteAction(this, nCallback, adCallback)
                    val adUnitConfig = AdCache.selectAdUnitInfo(format, adUnitId)
                    // Example: after sendBidPrice(2.0), floorPrice becomes
                    // AdCache.applyMargin(2.0, adUnitConfig.co). Otherwise any value set through
                    // sfp, or 0.0, is kept.
                    if (bidPrice != 0.0) {
                        floorPrice = AdCache.applyMargin(bidPrice, adUnitConfig.co)
                    }
                    loadAdAction.invoke(adUnitConfig)
                    // The floor and the launch time are recorded for adUnitConfig.b only after the
                    // load action has been invoked.
                    AdCache.setFloor(adUnitConfig.b, floorPrice)
                    AdStatsTracker.recordLaunchTime(adUnitConfig.b)
                    return
                }
                val format = AdFormat.N
                val callback = LoadAdAction(this, nCallback)
                val adUnitConfig = AdCache.selectAdUnitInfo(format, adUnitId)
                if (bidPrice != 0.0) {
                    floorPrice = AdCache.applyMargin(bidPrice, adUnitConfig.co)
                }
                callback.invoke(adUnitConfig)
                AdCache.setFloor(adUnitConfig.b, floorPrice)
                AdStatsTracker.recordLaunchTime(adUnitConfig.b)
            }
        } catch (e: Throwable) {
            // Any failure here is only reported. The caller's listeners get no failure callback
            // from this catch.
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_AD_LOADER_EXCEPTION")
        }
    }

    fun loadUnifiedAd(
        nativeCallback: (CrackleNativeAd) -> Unit,
        adViewCallback: (CrackleAdView) -> Unit,
        adUnitConfig: AdUnitConfig,
        requestId: String
    ) {
        // Without a requested size, adSizes[0] below cannot be read, so the call returns without
        // reporting.
        if (destroyed.get() || adSizes.isEmpty()) return
        try {
            // Minimum price derived from the stored floor of this ad unit
            val minPrice = if (AdCache.config.g && adUnitConfig.bg && floorPrice == 0.0) {
                // Example: with adUnitConfig.bh = 0.2 and a stored bidPrice of 1.5 for this unit,
                // minPrice = 0.8 * 1.5 = 1.2. With no stored entry, it is 0.0.
                val entry = AdCache.limits.adItemList.items.firstOrNull { it.adUnitId == adUnitConfig.b }
                (1 - adUnitConfig.bh) * (entry?.bidPrice ?: 0.0)
            } else {
                0.0
            }
            // The effective floor is the larger of the loader's floor and minPrice.
            var cacheAd = AdFetcher.fetchUnifiedAd(adUnitConfig, max(floorPrice, minPrice), AdFormat.U(), adSizes[0])
            // A second, zero-floor fetch happens only when the caller set no floor and
            // AdRetryChecker allows it for this requestId.
            if (floorPrice == 0.0 && cacheAd == null && AdRetryChecker.shouldRetry(requestId)) {
                cacheAd = AdFetcher.fetchUnifiedAd(adUnitConfig, 0.0, AdFormat.U(), adSizes[0])
            }
            if (cacheAd != null) {
                // When AdReturnTracker.checkAndMarkReturned reports true for this requestId, the
                // ad is not claimed and no callback runs.
                if (AdReturnTracker.checkAndMarkReturned(requestId)) return

                // The previous ad is released first, so releaseCurrentAd acts on the old ad and
                // not on cacheAd.
                releaseCurrentAd()
                currentAd = cacheAd
                // The ad is taken out of cachedAds. If the au and request-id conditions hold, it
                // is parked in adRequests, where releaseCurrentAd can later find it and put it
                // back.
                AdCache.cachedAds.remove(cacheAd)
                if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.adRequestId.isNotEmpty()) {
                    AdCache.adRequests.add(cacheAd)
                }
                FrequencyCapManager.recordRequest(cacheAd.adUnitInfo.l, cacheAd.adUnitInfo.b)

                // Listener calls, queue registration and handing the ad to the caller all run in
                // this single main-thread block, in this order.
                MainThreadRunner.runOnMainThread {
                    adViewListener?.onAdLoaded(
                        if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, floorPrice) else 0.0
                    )
                    newAdViewListener?.let { listener ->
                        val price = if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, floorPrice) else 0.0
                        listener.onAdLoaded(
                            CrackleAd(
                                price,
                                cacheAd.crackleAd.width,
                                cacheAd.crackleAd.height
                            )
                        )
                    }

                    // Only one AdReturnedListener is queued per ad. The new listener type wins,
                    // the old type is used only when no new listener exists, and nothing is queued
                    // when neither exists.
                    newAdViewListener?.run {
                        AdCache.adQueue.add(
                            AdReturnedListener(
                                cacheAd.adRequestId,
                                crackleNewAdViewAdListener = this
                            )
                        )
                    } ?: adViewListener?.run {
                        AdCache.adQueue.add(
                            AdReturnedListener(
                                cacheAd.adRequestId,
                                crackleAdViewAdListener = this
                            )
                        )
                    }

                    // The result type is checked at runtime: a native ad goes to the native
                    // callback, and anything else is wrapped in a CrackleAdView.
                    if (cacheAd.ad is CrackleNativeAd) {
                        nativeCallback.invoke(cacheAd.ad as CrackleNativeAd)
                    } else {
                        val adView = CrackleAdView(context).apply {
                            ad = cacheAd
                            bindAd(cacheAd)
                        }
                        adViewCallback.invoke(adView)
                        // The view is stored only after the caller has received it. The store
                        // happens on the main thread, inside this block.
                        currentAdView = adView
                    }
                }

                // The refill uses a fresh timestamp as its request id and no callback, so it is
                // separate from the request just answered.
                if (AdCache.shouldCacheAd(adUnitConfig, false)) {
                    AdLoadHelper.loadAd(
                        context,
                        adSizes,
                        adUnitConfig,
                        System.currentTimeMillis().toString(),
                        testAdEnabled.get(),
                        floorPrice
                    )
                }
            } else {
                // On the last attempt the failure is reported once, through the same
                // returned-check as a successful delivery.
                if (AdRetryChecker.isLastAttempt(requestId)) {
                    if (AdReturnTracker.checkAndMarkReturned(requestId)) return
                    MainThreadRunner.runOnMainThread { failLoad() }
                    return
                }
                // Otherwise the request goes to AdLoadHelper with the same requestId. The
                // AdBindAction carries this loader, both callbacks and the config.
                AdLoadHelper.loadAd(
                    context,
                    adSizes,
                    adUnitConfig,
                    requestId,
                    testAdEnabled.get(),
                    floorPrice,
                    true,
                    AdBindAction(this, nativeCallback, adViewCallback, adUnitConfig, requestId)
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_UNIFIED_AD_EXCEPTION")
        }
    }

    /**
     * Follows the same steps as loadUnifiedAd, but always uses AdFormat.N and delivers only
     * through the native callback.
     */
    fun loadNativeAd(
        nativeCallback: (CrackleNativeAd) -> Unit,
        adUnitConfig: AdUnitConfig,
        requestId: String
    ) {
        if (destroyed.get()) return
        try {
            // Minimum price derived from the stored floor of this ad unit
            val minPrice = if (AdCache.config.g && adUnitConfig.bg && floorPrice == 0.0) {
                val entry = AdCache.limits.adItemList.items.firstOrNull { it.adUnitId == adUnitConfig.b }
                (1 - adUnitConfig.bh) * (entry?.bidPrice ?: 0.0)
            } else {
                0.0
            }
            val price = max(floorPrice, minPrice)
            val format = AdFormat.N
            var cacheAd = AdFetcher.fetchNativeAd(adUnitConfig, price, format)
            if (floorPrice == 0.0 && cacheAd == null && AdRetryChecker.shouldRetry(requestId)) {
                cacheAd = AdFetcher.fetchNativeAd(adUnitConfig, 0.0, format)
            }
            if (cacheAd != null) {
                if (AdReturnTracker.checkAndMarkReturned(requestId)) return

                releaseCurrentAd()
                currentAd = cacheAd
                AdCache.cachedAds.remove(cacheAd)
                if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.adRequestId.isNotEmpty()) {
                    AdCache.adRequests.add(cacheAd)
                }
                FrequencyCapManager.recordRequest(cacheAd.adUnitInfo.l, cacheAd.adUnitInfo.b)

                MainThreadRunner.runOnMainThread {
                    adViewListener?.onAdLoaded(
                        if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, floorPrice) else 0.0
                    )
                    newAdViewListener?.let { listener ->
                        val cpm = if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, floorPrice) else 0.0
                        listener.onAdLoaded(
                            CrackleAd(
                                cpm,
                                cacheAd.crackleAd.width,
                                cacheAd.crackleAd.height
                            )
                        )
                    }

                    newAdViewListener?.run {
                        AdCache.adQueue.add(
                            AdReturnedListener(
                                cacheAd.adRequestId,
                                crackleNewAdViewAdListener = this
                            )
                        )
                    } ?: adViewListener?.run {
                        AdCache.adQueue.add(
                            AdReturnedListener(
                                cacheAd.adRequestId,
                                crackleAdViewAdListener = this
                            )
                        )
                    }

                    // The cast relies on fetchNativeAd returning an ad whose ad field is a
                    // CrackleNativeAd. A failing cast is caught below and reported.
                    nativeCallback.invoke(cacheAd.ad as CrackleNativeAd)
                }

                if (AdCache.shouldCacheAd(adUnitConfig, false)) {
                    // The refill uses loadAdUnit, the native counterpart of the loadAd call in
                    // loadUnifiedAd.
                    AdLoadHelper.loadAdUnit(
                        context,
                        adUnitConfig,
                        System.currentTimeMillis().toString(),
                        testAdEnabled.get(),
                        floorPrice
                    )
                }
            } else {
                if (AdRetryChecker.isLastAttempt(requestId)) {
                    if (AdReturnTracker.checkAndMarkReturned(requestId)) return
                    MainThreadRunner.runOnMainThread { failLoad() }
                    return
                }
                AdLoadHelper.loadAdUnit(
                    context,
                    adUnitConfig,
                    requestId,
                    testAdEnabled.get(),
                    floorPrice,
                    true,
                    CrackleAdLoaderLoadAction(this, nativeCallback, adUnitConfig, requestId)
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_NATIVE_AD_EXCEPTION")
        }
    }

    @Keep
    fun destroy() {
        // Only the first call does the cleanup. bidPrice is kept, but no later load runs on this
        // loader.
        if (destroyed.getAndSet(true)) return
        releaseCurrentAd()
        floorPrice = 0.0
    }

    @Keep
    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    /**
     * Both listener types receive the same no-fill error.
     */
    private fun failLoad() {
        adViewListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
        newAdViewListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
    }

    /**
     * Public and called from both load methods before a new ad is stored. After it runs, currentAd
     * and currentAdView are both null, except when an exception is caught part-way through.
     */
    fun releaseCurrentAd() {
        try {
            val activeAd = currentAd
            if (activeAd != null) {
                // A still valid cached ad goes back to the cache instead of being destroyed
                if (activeAd.adUnitInfo.au != 0 &&
                    activeAd.adUnitInfo.au != 1 &&
                    activeAd.adRequestId.isNotEmpty() &&
                    activeAd.expiryTime > System.currentTimeMillis()
                ) {
                    // Example: an ad with a future expiryTime, au of 2 and a non-empty request id
                    // is moved from adRequests back into cachedAds. It is not destroyed.
                    val matchingRequest = AdCache.adRequests.firstOrNull { it.adRequestId == activeAd.adRequestId }
                    if (matchingRequest != null) {
                        AdCache.adRequests.remove(matchingRequest)
                        val cachedAds = AdCache.cachedAds
                        cachedAds.add(matchingRequest)
                        // Sorting is skipped when the list holds only the returned ad.
                        if (cachedAds.size > 1) {
                            cachedAds.sortWith(ResponseComparator())
                        }
                        currentAd = null
                        currentAdView = null
                        return
                    }
                }
                // A native ad is destroyed through the SSP that AdCache.sspMap holds for
                // activeAd.ssp. When there is no such entry, nothing is destroyed.
                if (activeAd.ad is CrackleNativeAd) {
                    (AdCache.sspMap[activeAd.ssp] as SSP?)?.destroyNativeAd(activeAd.ad as CrackleNativeAd)
                } else {
                    currentAdView?.release()
                }
            }
            currentAd = null
            currentAdView = null
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "DESTROY_AD_LOADER_EXCEPTION")
        }
    }

    @Keep
    fun sendWinNotice() {
        // A loader built without sizes reports as AdFormat.N.
        val size = if (adSizes.isEmpty()) AdFormat.N else adSizes[0]
        NoticeSender.sendWinNotice(size, adUnitId, floorPrice, currentAd)
    }

    @Keep
    fun sendLossNotice() {
        // Defaults to LostToHigherBid with a winning price of 0.0.
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        val activeAd = currentAd
        // A missing or expired ad is released before the notice is sent, so the notice then
        // carries null instead of a stale ad.
        if (activeAd == null || activeAd.expiryTime <= System.currentTimeMillis()) {
            releaseCurrentAd()
            currentAd = null
        }
        val size = if (adSizes.isEmpty()) AdFormat.N else adSizes[0]
        NoticeSender.sendLossNotice(size, adUnitId, winBidPrice, currentAd)
        // currentAd is cleared before destroy, so destroy's release step finds no ad. The loader
        // cannot load again afterwards.
        currentAd = null
        destroy()
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Only stored here. It takes effect on the next loadAd call.
        this.bidPrice = bidPrice
    }

    @Keep
    fun sfp(floorPrice: Double) {
        // Sets the floor directly. A later loadAd overwrites it whenever a non-zero bidPrice has
        // been sent.
        this.floorPrice = floorPrice
    }

    companion object {
        internal val loadHelper = AdLoadHelper()
        val sdkInitialized = AtomicBoolean(false)
        val loadStarted = AtomicBoolean(false)

        /** Set while a unified or native load held back by the frequency cap waits to run. */
        internal val unifiedRequests = AtomicBoolean(false)
        internal val nativeRequests = AtomicBoolean(false)

        /** Preloads unified ads of [adUnit] into the cache (FloorPriceUtils' AdUnitConfig.loadAd). */
        internal fun loadAd(context: Context, adFormats: List<AdFormat>, adUnit: AdUnitConfig, floorPrice: Double) {
            // Passes no request id or callback, only the formats, the unit and the floor.
            AdLoadHelper.loadAd(context, adFormats, adUnit, floorPrice = floorPrice)
        }

        /** Preloads native ads of [adUnit] into the cache (FloorPriceUtils' AdUnitConfig.loadAd). */
        internal fun loadNative(context: Context, adUnit: AdUnitConfig, floorPrice: Double) {
            AdLoadHelper.loadAdUnit(context, adUnit, floorPrice = floorPrice)
        }
    }
}
