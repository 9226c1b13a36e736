/*
 * Shows one cached banner at a time inside this FrameLayout and keeps it refreshed. The app sets
 * sizes (and optionally an ad unit, floor or bid price), then calls loadAd, which picks the ad
 * unit from the first format, may add an adaptive size and calls requestAd. requestAd takes a
 * ready ad from AdCache or starts an AdViewLoader load that comes back here. showCachedAd swaps
 * the shown ad and notifies the listeners. Shown ads are tracked in AdCache.adRequests so that
 * destroyCurrentAd can put an unexpired one back into AdCache.cachedAds. setAdSizes must run
 * before loadAd, and release ends the view for good.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import ad.cache.ActivityAdViewTracker
import ad.cache.AdAttributionViews.addAdAttribution
import ad.cache.AdAttributionViews.removeAdAttribution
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
import ad.cache.ResponseComparator
import ad.callbacks.AdViewLoader
import ad.callbacks.AdViewRetryAction
import ad.callbacks.ProviderOrderComparator

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * The SDK's banner view. It loads like CrackleMediationAdView (sizes, ad unit, floor, auto-refresh),
 * through AdViewLoader, but it is itself the View: the SSP's banner is shown as its child.
 * CrackleAdLoader also hands a unified banner to the app in one of these, with [ad] set and
 * [bindAd] called.
 */
@Keep
class CrackleAdView @Keep constructor(context: Context) : FrameLayout(context) {

    /**
     * The old listener gets only a price and the new one a CrackleAd; both are called when both
     * are set.
     */
    private var adListener: CrackleAdViewAdListener? = null
    private var newAdListener: CrackleNewAdViewAdListener? = null
    /**
     * The pending refresh. pauseAutoRefresh cancels it and release drops it.
     */
    private var refreshFuture: ScheduledFuture<*>? = null

    /** The cached ad on show. */
    internal var ad: CacheAd? = null

    /**
     * 0.0 means no explicit floor. Only then do the stored-bid floor and the retry at floor 0 in
     * requestAd apply.
     */
    private var floorPrice = 0.0
    /**
     * When nonzero, loadAd turns this into floorPrice through AdCache.applyMargin, replacing any
     * value set by sfp.
     */
    private var bidPrice = 0.0
    /**
     * Requested formats in sorted order. Index 0 selects the ad unit, and loadAd may insert an
     * adaptive format in front of it.
     */
    internal val adFormats = CopyOnWriteArrayList<AdFormat>()
    private var adUnitId = ""
    private val isTestAd = AtomicBoolean(false)
    /**
     * Lets the first showCachedAd notify the listeners even in a mediation mode.
     */
    private val isFirstLoad = AtomicBoolean(true)
    /**
     * Set once by release; from then on loadAd and requestAd return without work.
     */
    private val isAdDestroyed = AtomicBoolean(false)
    /**
     * The adaptive format loadAd inserted last time, removed again on the next loadAd so refreshes
     * do not pile them up.
     */
    private var adaptiveFormat: AdFormat? = null

    private fun destroyCurrentAd() {
        try {
            ad?.let {
                // A still valid cached ad goes back to the ready pool instead of being destroyed
                if (it.adUnitInfo.au != 0 && it.adUnitInfo.au != 1 && it.adRequestId.isNotEmpty() && it.expiryTime > System.currentTimeMillis()) {
                    // Only an ad that showCachedAd recorded in adRequests goes back to the pool;
                    // the match is by request id.
                    val existingCachedAd = AdCache.adRequests.firstOrNull { cacheAd -> cacheAd.adRequestId == it.adRequestId }
                    if (existingCachedAd != null) {
                        AdCache.adRequests.remove(existingCachedAd)
                        AdCache.cachedAds.add(existingCachedAd)
                        // Keeps the ready pool in ResponseComparator order; a single entry needs
                        // no sort.
                        if (AdCache.cachedAds.size > 1) AdCache.cachedAds.sortWith(ResponseComparator())
                        removeAllViews()
                        ad = null
                        return
                    }
                }
                // The ad is a list whose first element is the banner ViewGroup and whose last is
                // the SSP's object for destroyBannerAd. The view is read before removeAllViews
                // detaches it.
                val adView = (it.ad as? List<*>)?.firstOrNull() as? ViewGroup
                removeAllViews()
                (it.ad as? List<*>)?.lastOrNull()?.let { bannerAd ->
                    AdCache.sspMap[it.ssp]?.destroyBannerAd(bannerAd)
                    adView?.removeAdAttribution()
                }
            }
            // Also reached when no ad is shown.
            ad = null
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "DESTROY_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Shows [cacheAd] in this view or, with no ad at the floor, starts an AdViewLoader load that
     * comes back here through AdViewRetryAction with the same request id.
     */
    internal fun requestAd(adUnitInfo: AdUnitConfig, adRequestId: String) {
        // Returns after release, or when no size has been set.
        if (isAdDestroyed.get() || adFormats.isEmpty()) return
        try {
            // Used only when no explicit floor is set: the stored bid price times (1 - bh).
            val tempFloorPrice = if (AdCache.config.g && adUnitInfo.bg && floorPrice == 0.0) {
                // Example: a stored bidPrice of 2.0 with bh 0.25 gives 1.5. Applies only when
                // config.g and the unit's bg are both on.
                AdCache.limits.adItemList.items.firstOrNull { it.adUnitId == adUnitInfo.b }
                    ?.let { it.bidPrice * (1 - adUnitInfo.bh) } ?: 0.0
            } else 0.0

            // Fetches at the higher of the two floors, e.g. floorPrice 0.0 and tempFloorPrice 1.5
            // fetch at 1.5.
            var cacheAd = AdFetcher.fetchUnifiedAd(adUnitInfo, max(floorPrice, tempFloorPrice), AdFormat.B(), adFormats[0])
            // A second try at floor 0.0, only without an explicit floor and only if AdRetryChecker
            // allows it for this request id.
            if (floorPrice == 0.0 && cacheAd == null && AdRetryChecker.shouldRetry(adRequestId)) {
                cacheAd = AdFetcher.fetchUnifiedAd(adUnitInfo, 0.0, AdFormat.B(), adFormats[0])
            }

            // An ad from the zero-floor retry that does not beat tempFloorPrice counts as no fill,
            // e.g. eCpm 1.2 against 1.5.
            if (cacheAd == null || tempFloorPrice >= cacheAd.crackleAd.eCpm) {
                // On the last attempt noFill is sent once. Nothing is sent when
                // checkAndMarkReturned reports true for this request id.
                if (AdRetryChecker.isLastAttempt(adRequestId)) {
                    if (AdReturnTracker.checkAndMarkReturned(adRequestId)) return
                    MainThreadRunner.runOnMainThread {
                        adListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                        newAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                    }
                    return
                }
                // Loads from the networks; AdViewRetryAction calls back into this view with the
                // same adRequestId, and isFirstLoad is passed as the shared AtomicBoolean.
                AdViewLoader.d(
                    context = context, adFormat = adFormats.toList(), adUnitInfo = adUnitInfo,
                    adRequestId = adRequestId, showInterstitialLoader = isTestAd.get(), floorPrice = floorPrice,
                    loadBid = true, isFirstAdRequest = isFirstLoad,
                    onAdLoadCompleted = AdViewRetryAction(this, adUnitInfo, adRequestId)
                )
            } else {
                if (AdReturnTracker.checkAndMarkReturned(adRequestId)) return
                // A val copy, since the var cacheAd cannot be captured as non-null in the lambda.
                val shownAd = cacheAd
                MainThreadRunner.runOnMainThread {
                    showCachedAd(shownAd)
                }
                // The preload uses a fresh time-based request id.
                if (AdCache.shouldCacheAd(adUnitInfo, false)) {
                    // Refills the cache after an ad is taken from it; this load has no callback
                    // and uses only the explicit floor.
                    AdViewLoader.d(
                        context = context, adFormat = adFormats.toList(), adUnitInfo = adUnitInfo,
                        adRequestId = System.currentTimeMillis().toString(),
                        showInterstitialLoader = isTestAd.get(), floorPrice = floorPrice
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * The old ad is destroyed or returned first, so the pool is updated before the new ad is
     * claimed.
     */
    private fun showCachedAd(cacheAd: CacheAd) {
        destroyCurrentAd()
        ad = cacheAd
        // Taken out of the ready pool (cachedAds) so it is not handed out twice; adRequests lets
        // destroyCurrentAd return it later.
        AdCache.cachedAds.remove(cacheAd)
        // Uses the same au test as destroyCurrentAd, so only ads recorded here can go back to the
        // pool.
        if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.adRequestId.isNotEmpty()) AdCache.adRequests.add(cacheAd)
        // adFormats is empty once release has run, so a show after that records no request.
        if (adFormats.isNotEmpty()) FrequencyCapManager.recordRequest(cacheAd.adUnitInfo.l, cacheAd.adUnitInfo.b)
        bindAd(cacheAd)
        // Only one AdReturnedListener is queued, preferring the new listener.
        newAdListener?.let { AdCache.adQueue.add(AdReturnedListener(cacheAd.adRequestId, crackleNewAdViewAdListener = it)) }
            ?: adListener?.let { AdCache.adQueue.add(AdReturnedListener(cacheAd.adRequestId, crackleAdViewAdListener = it)) }
        // Later refreshes stay silent in a mediation mode.
        if (isFirstLoad.getAndSet(false) || CrackleMediationManager.mediationMode.isEmpty()) {
            // The price is reported only when config.z is on; otherwise listeners get 0.0.
            val price = if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, floorPrice) else 0.0
            adListener?.onAdLoaded(price)
            newAdListener?.onAdLoaded(CrackleAd(price, cacheAd.crackleAd.width, cacheAd.crackleAd.height))
        }
    }

    /**
     * Puts the SSP's banner view of [cacheAd] in this view, with the SSP-name label when attribution
     * is on for that SSP.
     */
    internal fun bindAd(cacheAd: CacheAd) {
        try {
            val adView = (cacheAd.ad as? List<*>)?.firstOrNull() as? ViewGroup
            // Without a banner ViewGroup the error is reported and the current child stays.
            if (adView == null) {
                ErrorReporter.reportError("Returned empty view. ad = $cacheAd, ssp = ${cacheAd.ssp}", "BIND_AD_VIEW_EXCEPTION")
                return
            }
            (adView.parent as? ViewGroup)?.removeView(adView)
            // A label needs both config.w and the SSP enabling attribution.
            if (AdCache.config.w) {
                val ssp = AdCache.sspMap[cacheAd.ssp]
                if (ssp != null && ssp.isAdAttributionEnabled()) {
                    adView.addAdAttribution(context, cacheAd.ssp)
                }
            }
            // The view was first detached from any previous parent, because Android refuses to add
            // a View that already has one.
            removeAllViews()
            addView(adView)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "BIND_AD_VIEW_EXCEPTION")
        }
    }

    @Keep
    fun enableTestAd() {
        isTestAd.set(true)
    }

    @Keep
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        this.adListener = crackleAdViewAdListener
    }

    @Keep
    fun setListener(crackleNewAdViewAdListener: CrackleNewAdViewAdListener) {
        this.newAdListener = crackleNewAdViewAdListener
    }

    /**
     * Sets the explicit floor; loadAd overwrites it when a bid price has been sent.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice
    }

    /**
     * Passed with the first format to AdCache.selectAdUnitInfo on each load and refresh.
     */
    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        // The formatIds of the leaderboard, adaptive and custom formats are given to
        // ProviderOrderComparator as its order keys.
        val keys = listOf(AdFormat.LeB.formatId, AdFormat.AB(0, "").formatId, AdFormat.CB(0, 0).formatId)
        // Adds to any sizes set before. Only this batch is sorted and it is appended after them.
        adFormats.addAll(adSizes.map { size ->
            when (size) {
                AdSize.BANNER -> AdFormat.B()
                is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(size.position)
                AdSize.LARGE -> AdFormat.LB()
                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(size.position)
                AdSize.RECTANGLE -> AdFormat.RB
                AdSize.LEADERBOARD -> AdFormat.LeB
                is AdSize.InlineAdaptive -> AdFormat.AB(size.width, "inline")
                is AdSize.AnchoredAdaptive -> AdFormat.AB(size.width, "anchored")
                is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(size.width, "anchored", size.position)
                is AdSize.LargeAnchoredAdaptive -> AdFormat.AB(size.width, "large_anchored")
                is AdSize.LargeAnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(size.width, "large_anchored", size.position)
                is AdSize.CUSTOM -> {
                    // Standard sizes map to fixed formats, e.g. 320x100 gives LB and 300x250 gives
                    // RB; any other size, e.g. 336x280, becomes CB(336, 280).
                    when {
                        size.width == 320 && size.height == 50 -> AdFormat.B()
                        size.width == 320 && (size.height == 90 || size.height == 100) -> AdFormat.LB()
                        size.width == 300 && size.height == 250 -> AdFormat.RB
                        size.width == 728 && size.height == 90 -> AdFormat.LeB
                        else -> AdFormat.CB(size.width, size.height)
                    }
                }
            }
        }.sortedWith(ProviderOrderComparator(keys)))
    }

    @Keep
    fun startAutoRefresh() {
        try {
            val adFormat = adFormats.firstOrNull() ?: return
            // Returns while the tracker reports this view as paused, or does not track it.
            if (ActivityAdViewTracker.isPaused(this)) return
            val adUnitInfo = AdCache.selectAdUnitInfo(adFormat, adUnitId)
            // ch is the refresh interval in seconds; 0 turns refresh off.
            if (adUnitInfo.ch == 0L) return
            // Cancels any pending refresh first so that at most one stays scheduled; e.g. ch 30
            // schedules refreshAd after 30000 ms.
            pauseAutoRefresh()
            refreshFuture = MainThreadRunner.scheduler.schedule(
                { refreshAd(this) }, adUnitInfo.ch * 1000L, TimeUnit.MILLISECONDS
            )
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "AD_VIEW_REFRESH_AD_EXCEPTION")
        }
    }

    @Keep
    fun pauseAutoRefresh() {
        try {
            // false lets a refresh that is already running finish.
            refreshFuture?.cancel(false)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "PAUSE_REFRESH_AD_EXCEPTION")
        }
    }

    /** Ends this view: refresh stops and the ad goes back to the pool or is destroyed. */
    @Keep
    fun release() {
        // The work runs on the main thread; releaseOnMainThread makes repeat calls do nothing.
        MainThreadRunner.runOnMainThread { releaseOnMainThread(this) }
    }

    @Keep
    fun loadAd() {
        // Starts the SDK with an empty callback; the load does not wait for the start to finish.
        CrackleSdk.initialize(context) {}
        // On a blocked Android version, both listeners get noFill on the main thread.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            MainThreadRunner.runOnMainThread {
                adListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                newAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
            }
            return
        }
        if (isAdDestroyed.get()) return

        if (adFormats.isEmpty()) {
            throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
        }

        // Registers the view with the tracker that startAutoRefresh asks about pausing.
        ActivityAdViewTracker.addView(this)

        adaptiveFormat?.let { adFormats.remove(it) }
        adaptiveFormat = null

        // The first format after sorting decides the ad unit.
        val adUnitInfo = AdCache.selectAdUnitInfo(adFormats[0], adUnitId)

        if (bidPrice != 0.0) floorPrice = AdCache.applyMargin(bidPrice, adUnitInfo.co)

        try {
            // ci: -1 keeps the sizes, 0 adds an adaptive size at screen width, otherwise at that width
            val adaptiveType = when (adFormats[0]) {
                is AdFormat.RB -> "inline"
                is AdFormat.LB -> "large_anchored"
                else -> "anchored"
            }
            // Example: ci 0 on a 360 dp wide screen with RB first inserts AB(360, "inline"), and
            // ci 320 inserts AB(320, "inline"). A failure here leaves the sizes as they are.
            when (adUnitInfo.ci) {
                0 -> adFormats.add(0, AdFormat.AB(AdCache.getScreenWidthDp(context), adaptiveType).also { adaptiveFormat = it })
                -1 -> {}
                else -> adFormats.add(0, AdFormat.AB(adUnitInfo.ci, adaptiveType).also { adaptiveFormat = it })
            }
        } catch (e: Throwable) {
        }

        // A time-based id names this request for AdRetryChecker and AdReturnTracker.
        requestAd(adUnitInfo, System.currentTimeMillis().toString())

        // Stores the floor this load used for the ad unit.
        AdCache.setFloor(adUnitInfo.b, floorPrice)
        AdStatsTracker.recordLaunchTime(adUnitInfo.b)
    }

    companion object {
        /** The one AdViewLoader every CrackleAdView loads through. */
        internal val m = AdViewLoader()

        /** Set while a load held back by the frequency cap waits to run (FrequencyCapManager). */
        internal val n = AtomicBoolean(false)

        /** Preloads banners of [adUnit] into the cache (FloorPriceUtils' AdUnitConfig.loadAd). */
        internal fun requestAds(context: Context, adFormats: List<AdFormat>, adUnit: AdUnitConfig, floorPriceConfig: Double) {
            // No request id or callback: the banners land only in the cache.
            AdViewLoader.d(context = context, adFormat = adFormats, adUnitInfo = adUnit, floorPrice = floorPriceConfig)
        }

        /**
         * Each refresh reloads and schedules the next one, so the chain stops once
         * startAutoRefresh returns early, e.g. while the view is paused or its interval is 0.
         */
        private fun refreshAd(adView: CrackleAdView) {
            adView.loadAd()
            adView.startAutoRefresh()
        }

        private fun releaseOnMainThread(adView: CrackleAdView) {
            // getAndSet lets only the first release run.
            if (adView.isAdDestroyed.getAndSet(true)) return
            adView.pauseAutoRefresh()
            ActivityAdViewTracker.removeView(adView)
            adView.destroyCurrentAd()
            adView.adListener = null
            adView.newAdListener = null
            adView.refreshFuture = null
            adView.adFormats.clear()
            adView.adUnitId = ""
            adView.floorPrice = 0.0
        }
    }
}
