/*
 * Shows one mediated banner slot. Requested sizes become ad formats, an ad unit config is chosen,
 * and a cached ad is fetched at a floor price; when none qualifies, a network load starts. loadAd
 * calls requestAd. That either shows a cached ad on the main thread through showCachedAd, or
 * starts an AdLoader2 load that comes back through refreshAd and reports no fill if the cache is
 * still empty. The shown ad is kept in currentAd and its view in adViewGroup, and destroyCurrentAd
 * either returns a still-valid ad to AdCache.cachedAds or destroys it through its ssp. setAdSizes
 * must run before loadAd, and startAutoRefresh repeats loadAd on a timer until destroy releases
 * the view once on the main thread.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.View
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
import ad.cache.NoticeSender
import ad.cache.ResponseComparator
import ad.callbacks.AdLoader2
import ad.callbacks.MediationRefreshAction
import ad.callbacks.ProviderOrderComparator

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.SdkExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Fields are written from the caller's thread, the SdkExecutor scheduler and main-thread tasks, so
 * the flags are AtomicBoolean and the format list is a CopyOnWriteArrayList.
 */
class CrackleMediationAdView @Keep constructor(private val context: Context) {

    var adListener: CrackleAdViewAdListener? = null
    var newAdListener: CrackleNewAdViewAdListener? = null
    /**
     * The one pending auto-refresh task; startAutoRefresh cancels the old one before it stores a
     * new one, and pauseAutoRefresh cancels it.
     */
    private var refreshFuture: ScheduledFuture<*>? = null
    var currentAd: CacheAd? = null

    /**
     * A value of 0.0 means no caller floor. Only then may requestAd derive a floor from the last
     * known bid or retry the cache at zero.
     */
    private var floorPrice = 0.0
    var bidPrice = 0.0
    var adViewGroup: ViewGroup? = null
    /**
     * Index 0 is the format used for cache fetches, the frequency record, and win and loss
     * notices. setAdSizes sorts the list, and loadAd may insert an adaptive format in front.
     */
    internal val adFormats = CopyOnWriteArrayList<AdFormat>()
    private var adUnitId = ""
    private val isTestAd = AtomicBoolean(false)
    /**
     * Stays true until the first ad is shown, and it is passed to AdLoader2 as isFirstAdRequest.
     */
    private val isFirstLoad = AtomicBoolean(true)
    /**
     * Set only by releaseOnMainThread; after that, loadAd and requestAd return without doing
     * anything.
     */
    private val isAdDestroyed = AtomicBoolean(false)

    /**
     * Releases the ad on show. Failures are reported to ErrorReporter and never thrown, so callers
     * such as showCachedAd go on to assign the new ad.
     */
    private fun destroyCurrentAd() {
        try {
            currentAd?.let {
                // A still valid cached ad goes back to the ready pool instead of being destroyed
                if (it.adUnitInfo.au != 0 && it.adUnitInfo.au != 1 && it.adRequestId.isNotEmpty() && it.expiryTime > System.currentTimeMillis()) {
                    // Only an ad still listed in adRequests (the ads on show) goes back to the pool
                    // (cachedAds); otherwise it is destroyed below.
                    val existingCachedAd = AdCache.adRequests.firstOrNull { loadedAd -> loadedAd.adRequestId == it.adRequestId }
                    if (existingCachedAd != null) {
                        AdCache.adRequests.remove(existingCachedAd)
                        AdCache.cachedAds.add(existingCachedAd)
                        // Keeps cachedAds in ResponseComparator order after the insert.
                        if (AdCache.cachedAds.size > 1) AdCache.cachedAds.sortWith(ResponseComparator())
                        // This early return skips the view removal and destroyBannerAd below,
                        // because the ad object now lives on in cachedAds.
                        currentAd = null
                        adViewGroup = null
                        return
                    }
                }
                // The ssp may be missing from sspMap; the view is still detached and cleared, but
                // no destroy call is made.
                val ssp = AdCache.sspMap[it.ssp]
                // The view is detached from its host before its children are removed, so the host
                // does not keep an empty container.
                adViewGroup?.parent?.let { viewParent -> (viewParent as? ViewGroup)?.removeView(adViewGroup) }
                adViewGroup?.removeAllViews()
                (it.ad as? List<*>)?.lastOrNull()?.let { ad ->
                    ssp?.destroyBannerAd(ad)
                    adViewGroup?.let { view -> view.removeAdAttribution() }
                }
                adViewGroup = null
            }
            currentAd = null
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "DESTROY_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Works out the floor, tries the cache, and then shows an ad, reports no fill, or starts a
     * load.
     */
    private fun requestAd(adUnitInfo: AdUnitConfig, adRequestId: String) {
        if (isAdDestroyed.get() || adFormats.isEmpty()) return
        try {
            // The derived floor applies only with config.g and adUnitInfo.bg set and no caller
            // floor. For example, a stored bid of 2.0 with bh 0.25 gives 2.0 × 0.75 = 1.5.
            val tempFloorPrice = if (AdCache.config.g && adUnitInfo.bg && floorPrice == 0.0) {
                AdCache.limits.adItemList.items.firstOrNull { it.adUnitId == adUnitInfo.b }
                    ?.let { it.bidPrice * (1 - adUnitInfo.bh) } ?: 0.0
            } else 0.0

            // The higher of the two floors is used, so a caller floor of 1.0 and a derived 1.5
            // fetch at 1.5.
            var ad = AdFetcher.fetchUnifiedAd(adUnitInfo, max(floorPrice, tempFloorPrice), AdFormat.B(), adFormats[0])

            // The zero-floor retry happens only without a caller floor and only while
            // AdRetryChecker allows it for this request id.
            if (floorPrice == 0.0 && ad == null && AdRetryChecker.shouldRetry(adRequestId)) {
                ad = AdFetcher.fetchUnifiedAd(adUnitInfo, 0.0, AdFormat.B(), adFormats[0])
            }

            // An ad whose eCpm does not beat the derived floor counts as a miss. With
            // tempFloorPrice 1.5, an ad at 1.5 goes to the load branch, and so can an ad found by
            // the zero-floor retry.
            if (ad == null || tempFloorPrice >= ad.crackleAd.eCpm) {
                // No fill is reported only on the last attempt; earlier misses start a network
                // load instead.
                if (AdRetryChecker.isLastAttempt(adRequestId)) {
                    // Each path that notifies for this adRequestId first calls
                    // checkAndMarkReturned, and a true result ends the call silently.
                    if (AdReturnTracker.checkAndMarkReturned(adRequestId)) return
                    // Listeners are always called on the main thread, both here and in refreshAd
                    // and loadAd.
                    SdkExecutor.runOnMainThread {
                        adListener?.onAdFailedToLoad(AdErrors.noFill)
                        newAdListener?.onAdFailedToLoad(AdErrors.noFill)
                    }
                    return
                }

                // When the load has finished, MediationRefreshAction comes back through refreshAd.
                AdLoader2.loadAds(
                    context = context, adFormat = adFormats.toList(), adUnitInfo = adUnitInfo,
                    adRequestId = adRequestId, isTestAd = isTestAd.get(), price = floorPrice,
                    isLoadOnFailure = true, isFirstAdRequest = isFirstLoad,
                    onAdLoadCompleted = MediationRefreshAction(this, adUnitInfo, adRequestId))
            } else {
                // The ad is shown only if this request has not already been marked as returned.
                if (AdReturnTracker.checkAndMarkReturned(adRequestId)) return
                SdkExecutor.runOnMainThread {
                    showCachedAd(ad)
                }
                // After a hit, a load refills the cache under a fresh time-based id, without a
                // completion action, so nothing comes back to this view.
                if (AdCache.shouldCacheAd(adUnitInfo, false)) {
                    AdLoader2.loadAds(
                        context = context, adFormat = adFormats.toList(), adUnitInfo = adUnitInfo,
                        adRequestId = System.currentTimeMillis().toString(),
                        isTestAd = isTestAd.get(), price = floorPrice
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Called through MediationRefreshAction once the load started by requestAd has finished: the
     * cache is checked again at the caller's floor before no fill is reported.
     */
    internal fun refreshAd(adUnitInfo: AdUnitConfig, adRequestId: String) {
        if (AdReturnTracker.checkAndMarkReturned(adRequestId)) return
        // This second look uses only the caller's floor, with no derived floor and no zero-floor
        // retry.
        val newAd = AdFetcher.fetchUnifiedAd(adUnitInfo, floorPrice, AdFormat.B(), adFormats[0])
        // A miss here is final, since there is no further attempt for this request.
        if (newAd == null) {
            SdkExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                newAdListener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } else {
            SdkExecutor.runOnMainThread {
                showCachedAd(newAd)
            }
        }
    }

    /**
     * Runs on the main thread, because every caller posts it through SdkExecutor.runOnMainThread.
     */
    private fun showCachedAd(cacheAd: CacheAd) {
        // The previous ad must be released before currentAd is overwritten, or destroyCurrentAd
        // would act on the new ad.
        destroyCurrentAd()
        currentAd = cacheAd
        // Taken out of the ready pool (cachedAds) so it is not handed out twice; adRequests lets
        // destroyCurrentAd return it later.
        AdCache.cachedAds.remove(cacheAd)
        // This uses the same au and request-id test as destroyCurrentAd. Ads that fail it never
        // enter adRequests, so they are always destroyed rather than pooled.
        if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.adRequestId.isNotEmpty()) AdCache.adRequests.add(cacheAd)
        // A frequency request is recorded under l and b for every shown ad while formats exist.
        if (adFormats.isNotEmpty()) FrequencyCapManager.recordRequest(cacheAd.adUnitInfo.l, cacheAd.adUnitInfo.b)
        // getAndSet runs first, so the first-load flag is always cleared; later refreshes stay
        // silent unless the mediation mode is empty.
        if (isFirstLoad.getAndSet(false) || !CrackleMediationManager.mediationMode.isNotEmpty()) {
            // The price passed to listeners is BidPriceCalculator's value only when config.z is
            // set, and 0.0 otherwise.
            adListener?.onAdLoaded(if (AdCache.config.z) BidPriceCalculator.getPrice(cacheAd, floorPrice) else 0.0)
            newAdListener?.onAdLoaded(
                CrackleAd(
                    eCpm = if (AdCache.config.z) BidPriceCalculator.getPrice(
                        cacheAd,
                        floorPrice
                    ) else 0.0, width = cacheAd.crackleAd.width, height = cacheAd.crackleAd.height,
                )
            )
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
     * Sets the caller floor. loadAd overwrites it whenever a nonzero bid price was sent.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    /**
     * A nonzero value makes loadAd derive floorPrice from it through AdCache.applyMargin.
     */
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    /**
     * Appends to adFormats instead of replacing it, so repeated calls add more formats. The new
     * batch is sorted before it is added.
     */
    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        // These three formatIds build the ProviderOrderComparator that orders each new batch.
        val keys = listOf(AdFormat.LeB.formatId, AdFormat.AB(0, "").formatId, AdFormat.CB(0, 0).formatId)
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
                    // Custom sizes that match a standard one reuse its format. For example,
                    // 320×100 becomes LB, while 468×60 stays CB(468, 60).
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

    /**
     * Hands out the shown ad's view for the caller to attach, and never throws.
     */
    @Keep
    fun getView(): View {
        var adView: ViewGroup? = null
        try {
            // The mediated view is expected as the first element of the ad's list; anything else
            // counts as missing.
            adView = (currentAd?.ad as? List<*>)?.firstOrNull() as? ViewGroup

            if (adView == null) {
                ErrorReporter.reportError(
                    "Returned empty view in mediation. " +
                            "ad = ${currentAd?.toString()}, " +
                            "ad?.ad = ${currentAd?.ad?.toString()}, " +
                            "ad?.ssp = ${currentAd?.ssp}, " +
                            "ad?.ad as? List<*> = ${currentAd?.ad as? List<*>}, " +
                            "firstOrNull() = ${(currentAd?.ad as? List<*>)?.firstOrNull()}, " +
                            "firstOrNull() is ViewGroup = ${(currentAd?.ad as? List<*>)?.firstOrNull() is ViewGroup}, " +
                            "isAdDestroyed = $isAdDestroyed, ",
                    "GET_VIEW_EXCEPTION",
                )
                // An empty FrameLayout stands in, so the caller always gets a View; it is also
                // stored as adViewGroup below.
                adView = FrameLayout(context)
            } else {
                (adView.parent as? ViewGroup)?.removeView(adView)

                // Attribution is added only when config.w is set and the ad's ssp enables it.
                if (AdCache.config.w) {
                    val ssp = currentAd?.ssp?.let { AdCache.sspMap[it] }
                    if (ssp != null && ssp.isAdAttributionEnabled()) {
                        adView.addAdAttribution(context, currentAd?.ssp ?: "")
                    }
                }
            }

            // Only one listener is queued: the new-style listener if set, otherwise the old one.
            newAdListener?.let { AdCache.adQueue.add(AdReturnedListener(currentAd?.adRequestId ?: "", crackleNewAdViewAdListener = it)) }
                ?: adListener?.let { AdCache.adQueue.add(AdReturnedListener(currentAd?.adRequestId ?: "", crackleAdViewAdListener = it)) }

            // Stored so that destroyCurrentAd can later detach and clear this view.
            adViewGroup = adView
            return adView
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ADD_AD_VIEW_EXCEPTION")
            return FrameLayout(context)
        }
    }


    companion object {
        /** The one AdLoader2 every mediation view loads through. */
        internal val adLoader = AdLoader2()

        /** Set while a load held back by the frequency cap waits to run (FrequencyCapManager). */
        internal val frequencyCapState = AtomicBoolean(false)

        /**
         * An empty callback passed to CrackleSdk.initialize, so loadAd does not wait on
         * initialization.
         */
        private fun onSdkInitialized() {}

        /**
         * Each run loads and then schedules the next run, which chains refreshes until
         * pauseAutoRefresh or destroy.
         */
        private fun refreshAd(adView: CrackleMediationAdView) {
            adView.loadAd()
            adView.startAutoRefresh()
        }

        /**
         * getAndSet makes a second destroy call do nothing.
         */
        private fun releaseOnMainThread(adView: CrackleMediationAdView) {
            if (adView.isAdDestroyed.getAndSet(true)) return
            // The timer is cancelled first, so a queued refresh does not load into the view while
            // it is being cleared.
            adView.pauseAutoRefresh()
            ActivityAdViewTracker.removeView(adView)
            adView.destroyCurrentAd()
            adView.adListener = null
            adView.newAdListener = null
            adView.refreshFuture = null
            adView.adFormats.clear()
            adView.adUnitId = ""
            adView.sfp(0.0)
        }

        private val isRefreshing = AtomicBoolean(false)
    }


    /**
     * Schedules one loadAd after the unit's refresh interval; each refresh then schedules the
     * next.
     */
    @Keep
    fun startAutoRefresh() {
        try {
            val adFormat = adFormats.firstOrNull() ?: return
            // Returns while the tracker reports this view as paused, or does not track it.
            if (adFormats.isEmpty() || ActivityAdViewTracker.isPaused(this)) return
            val adUnitInfo = AdCache.selectAdUnitInfo(adFormat, adUnitId)

            // An interval of 0 turns auto refresh off for this unit.
            if (adUnitInfo.ch == 0L) return
            pauseAutoRefresh()
            // ch is in seconds, so 30 gives 30 × 1000 = 30000 ms.
            refreshFuture = SdkExecutor.scheduler.schedule(
                { refreshAd(this) }, adUnitInfo.ch.toLong() * 1000L, TimeUnit.MILLISECONDS
            )
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "AD_VIEW_REFRESH_AD_EXCEPTION")
        }
    }

    @Keep
    fun pauseAutoRefresh() {
        try {
            // cancel(false) lets a refresh that is already running finish.
            refreshFuture?.cancel(false)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "PAUSE_REFRESH_AD_EXCEPTION")
        }
    }

    @Keep
    fun destroy() {
        // Release is posted to the main thread, so this returns before the view is cleared.
        SdkExecutor.runOnMainThread { releaseOnMainThread(this) }
    }

    /**
     * Order matters here: SDK init, version block, destroyed check, format check, tracking, floor,
     * adaptive format, request, then floor and stats bookkeeping.
     */
    @Keep
    fun loadAd() {
        CrackleSdk.initialize(context, ::onSdkInitialized)
        // On a blocked Android version, listeners get no fill and nothing else runs.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            SdkExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                newAdListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        if (isAdDestroyed.get()) return

        if (adFormats.isEmpty()) {
            // Calling without any ad sizes is a caller error, so this throws instead of reporting.
            throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
        }

        // Registers the view so that ActivityAdViewTracker.isPaused can gate auto refresh.
        ActivityAdViewTracker.addView(this)

        val adFormat = adFormats[0]
        val adUnitInfo = AdCache.selectAdUnitInfo(adFormat, adUnitId)

        // The bid price, after the unit's co margin, replaces any floor set through sfp.
        if (bidPrice != 0.0) floorPrice = AdCache.applyMargin(bidPrice, adUnitInfo.co)

        try {
            // ci: -1 keeps the sizes, 0 adds an adaptive size at screen width, otherwise at that width
            when (adUnitInfo.ci) {
                // For example, on a 392 dp wide screen with RB first, AB(392, "inline") is put at
                // index 0 and becomes the fetch format.
                0 -> adFormats.add(0, AdFormat.AB(AdCache.getScreenWidthDp(context), when (adFormats[0]) {
                    is AdFormat.RB -> "inline"
                    is AdFormat.LB -> "large_anchored"
                    else -> "anchored"
                }))

                -1 -> {}
                else -> adFormats.add(0, AdFormat.AB(adUnitInfo.ci, when (adFormats[0]) {
                            is AdFormat.RB -> "inline"
                            is AdFormat.LB -> "large_anchored"
                            else -> "anchored"
                        })
                    )
            }
        } catch (e: Throwable) {
        }

        // The current time in milliseconds serves as the request id for retry and return tracking.
        requestAd(adUnitInfo, System.currentTimeMillis().toString())

        // The floor recorded in AdCache is the one after any bid-price margin.
        AdCache.setFloor(adUnitInfo.b, floorPrice)

        AdStatsTracker.recordLaunchTime(adUnitInfo.b)
    }

    /**
     * Reports the win for the shown ad with the first format and the current floor.
     */
    @Keep
    fun sendWinNotice() {
        NoticeSender.sendWinNotice(adFormats[0], adUnitId, floorPrice, currentAd)
    }

    @Keep
    fun sendLossNotice() = sendLossNotice(BidLossReason.LostToHigherBid, 0.0)

    @Keep
    fun sendLossNotice(winBidPrice: Double) = sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) = sendLossNotice(bidLossReason, 0.0)

    /**
     * Reports a lost bid with the winning price, then releases this view for good.
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // A missing or expired ad is released before the notice, so only a live ad is passed to
        // NoticeSender.
        if (currentAd == null || (currentAd?.expiryTime ?: 0) <= System.currentTimeMillis()) {
            destroyCurrentAd()
            currentAd = null
        }
        if (adFormats.isEmpty()) return
        NoticeSender.sendLossNotice(adFormats[0], adUnitId, winBidPrice, currentAd)
        // currentAd is cleared before destroy, so releaseOnMainThread has no ad left to pool or
        // destroy.
        currentAd = null
        destroy()
    }
}
