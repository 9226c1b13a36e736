/*
 * Wraps one rewarded ad unit and follows the same steps as the other full-screen formats, using
 * AdFormat.R. loadAd reports a still valid cached ad or starts a full-screen load through
 * AdCacheManager, and showAd hands the revalidated cache over for display. isReady, loading,
 * display and the win notice all read floorPrice, which comes from sfp or from the margin applied
 * to the bid sent by sendBidPrice. A separate reward listener is kept alongside the two load
 * listeners. loadAndReturnAd loads under a caller's request id through RewardedAdLoader.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import ad.callbacks.RewardedAdLoadFunction
import ad.callbacks.RewardedAdLoadReference
import ad.callbacks.RewardedAdLoader
import ad.callbacks.RewardedCacheSetter
import ad.callbacks.RewardedLoadAction2
import ad.callbacks.RewardedLoadReference
import ad.callbacks.RewardedShowAction2
import ad.cache.AdCache
import ad.cache.AdCacheManager
import ad.cache.AdStatsTracker
import ad.cache.AndroidVersionCheck
import ad.cache.AdRetryChecker
import ad.cache.AdReturnTracker
import ad.cache.CacheAd
import ad.cache.CachedAdValidator
import ad.cache.NoticeSender
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.SdkExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class CrackleRewardedAd @Keep constructor(
    context: Context,
    adUnitId: String?
) {
    companion object {
        internal val sdkInitialized = AtomicBoolean(false)
        internal val loader = RewardedAdLoader()
    }

    internal val appContext: Context
    internal var adUnitId: String?
    internal var adConfig: AdUnitConfig
    /**
     * Stays set once enabled, since no method here clears it. loadAndReturnAd is the only reader
     * in this class.
     */
    internal val testAdEnabled = AtomicBoolean(false)
    /**
     * Either or both listener types can be registered, and each non-null one receives every
     * failure and load result posted here.
     */
    internal var adListener: CrackleAdListener? = null
    internal var newAdListener: CrackleNewAdListener? = null
    /**
     * Not passed to AdCacheManager.loadFullScreenAd or showFullScreenAd. setRewardedListener sets
     * it and releaseInstance clears it.
     */
    internal var rewardListener: CrackleUserRewardListener? = null
    /**
     * Each of isReady, loadAd, showAd and the full loss notice first replaces it with the
     * validator's result.
     */
    internal var cachedAd: CacheAd? = null
    internal var floorPrice = 0.0
    /**
     * Written only by sendBidPrice and kept by releaseInstance. A non-zero value makes every fresh
     * loadAd recompute floorPrice from it.
     */
    internal var bidPrice = 0.0

    @Keep
    constructor(context: Context) : this(context, null)

    init {
        this.appContext = context
        // No work is done in the completion callback; adUnitId and adConfig are set right after
        // the call.
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        // Chosen again on each fresh loadAd, so it is only a starting value.
        this.adConfig = AdCache.selectAdUnitInfo(AdFormat.R, adUnitId)
    }

    // Starts a fresh load unless the request id is already handled; untracked ones report no fill.
    fun loadAndReturnAd(requestId: String) {
        // This path keeps the current adConfig and floorPrice. It neither reselects the unit nor
        // applies the bid margin, and it passes the test-ad flag.
        if (!AdRetryChecker.isLastAttempt(requestId)) {
            RewardedAdLoader.loadRewardedAd(
                appContext,
                adConfig,
                requestId,
                testAdEnabled.get(),
                floorPrice,
                true, RewardedLoadAction2(this, requestId))
        } else {
            if (!AdReturnTracker.checkAndMarkReturned(requestId)) {
                SdkExecutor.runOnMainThread {
                    adListener?.onAdFailedToLoad(AdErrors.noFill)
                    newAdListener?.onAdFailedToLoad(AdErrors.noFill)
                }
            }
        }
    }

    @Keep
    fun enableTestAd() {
        testAdEnabled.set(true)
    }

    @Keep
    fun isReady(): Boolean {
        // Keeps the validated result in cachedAd for later showAd and notice calls.
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        return AdCacheManager.hasCachedAd(cachedAd, adConfig, floorPrice)
    }

    @Keep
    fun loadAd() {
        // When the version is blocked, nothing else happens: the cache, floor, floor record and
        // launch time stay as they were.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            SdkExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                newAdListener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } else {
            // Copied into a local val so the null check smart-casts it inside the main-thread
            // lambda. The lambda then uses this snapshot even if the field is changed before it
            // runs.
            val cachedAd = CachedAdValidator.validOrNull(this.cachedAd)
            this.cachedAd = cachedAd
            // A still valid cached ad is reported as loaded instead of requesting a new one.
            if (cachedAd != null) {
                SdkExecutor.runOnMainThread {
                    // With config.z off, both listeners are told 0.0 instead of the ad's
                    // eCpm.
                    adListener?.onAdLoaded(if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0)
                    newAdListener?.onAdLoaded(if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0)
                }
            } else {
                adConfig = AdCache.selectAdUnitInfo(AdFormat.R, adUnitId)
                val config = adConfig
                // With bidPrice at 0.0 the floor keeps its current value, for example 1.5 after
                // sfp(1.5). A non-zero bid such as 2.0 replaces it with applyMargin(2.0,
                // config.co).
                if (bidPrice != 0.0) {
                    floorPrice = AdCache.applyMargin(bidPrice, config.co)
                }
                // A new id from the current wall-clock milliseconds for every fresh load.
                val loadId = System.currentTimeMillis().toString()
                // The current listener references are handed over, so a listener set after this
                // call is not used for this load.
                AdCacheManager.loadFullScreenAd(
                    floorPrice,
                    loadId,
                    RewardedAdLoadReference(this),
                    RewardedLoadReference(this),
                    RewardedCacheSetter(this),
                    adConfig, adListener, newAdListener
                )
                // Both are called after the load is started, with the same adConfig.b and the same
                // floorPrice as the load request.
                AdCache.setFloor(adConfig.b, floorPrice)
                AdStatsTracker.recordLaunchTime(adConfig.b)
            }
        }
    }

    @Keep
    fun releaseInstance() {
        // Besides the three listeners, it clears the unit id, cache and floor. bidPrice, adConfig
        // and test mode remain, so a later loadAd resolves the unit for a null id and derives the
        // floor from the old bid.
        adListener = null
        rewardListener = null
        newAdListener = null
        adUnitId = null
        cachedAd = null
        floorPrice = 0.0
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice
    }

    @Keep
    fun sendLossNotice(
        bidLossReason: BidLossReason,
        winBidPrice: Double
    ) {
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        NoticeSender.sendLossNotice(
            AdFormat.R,
            adUnitId ?: "",
            winBidPrice,
            cachedAd
        )
        // Must follow the notice because releaseInstance clears adUnitId and cachedAd, which
        // sendLossNotice reads. It also drops all three listeners.
        releaseInstance()
    }

    /**
     * The shorter overloads default the reason to LostToHigherBid and the winning price to 0.0, so
     * each of them also ends in releaseInstance.
     */
    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    @Keep
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    @Keep
    fun sendWinNotice() {
        // Reports floorPrice and uses cachedAd without revalidating it. The instance stays usable
        // afterwards.
        NoticeSender.sendWinNotice(AdFormat.R, adUnitId ?: "", floorPrice, cachedAd)
    }

    /**
     * Overwrites the previous listener of the same type only.
     */
    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.adListener = listener
    }

    @Keep
    fun setListener(listener: CrackleNewAdListener) {
        this.newAdListener = listener
    }

    /**
     * Replaces any earlier reward listener. releaseInstance sets it back to null.
     */
    @Keep
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        this.rewardListener = listener
    }

    /**
     * A non-zero bidPrice makes the next loadAd overwrite this value, and releaseInstance returns
     * it to 0.0.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        // The cache is validated again right before display. It is passed with the current
        // floorPrice and both load listeners, but not the reward listener.
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        AdCacheManager.showFullScreenAd(
            activity,
            cachedAd,
            adConfig,
            floorPrice,
            adListener,
            newAdListener,
            RewardedAdLoadFunction(this),
            RewardedShowAction2(activity, this))
    }
}
