/*
 * Wraps one rewarded interstitial ad unit with the same flow as the other full-screen formats,
 * using AdFormat.RI. The constructor resolves the unit's config. loadAd either reports a still
 * valid cached ad or asks AdCacheManager for a new full-screen load, and showAd passes the
 * revalidated cache for display. floorPrice, set by sfp or derived from the bid sent through
 * sendBidPrice, is read by isReady, both load paths, showAd and the win notice. A reward listener
 * is held next to the two load listeners. loadAndReturnAd loads under a caller's request id
 * through the shared RewardedInterstitialLoader.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import ad.callbacks.InterstitialRegisterAction
import ad.callbacks.RewardedInterstitialLoadRef2
import ad.callbacks.RewardedInterstitialLoader
import ad.callbacks.RewardedInterstitialReturnRef
import ad.callbacks.RewardedInterstitialSetter
import ad.callbacks.RewardedInterstitialShowAction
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

class CrackleRewardedInterstitialAd @Keep constructor(
    context: Context,
    adUnitId: String?
) {
    /**
     * One loader is shared by all instances; loadAndReturnAd calls it.
     */
    companion object {
        internal val sdkInitialized = AtomicBoolean(false)
        internal val loader = RewardedInterstitialLoader()
    }

    internal val appContext: Context
    internal var adUnitId: String?
    internal var adConfig: AdUnitConfig
    /**
     * Belongs to one instance and is never reset in this class, not even on release. Only
     * loadAndReturnAd reads it here.
     */
    internal val testAdEnabled = AtomicBoolean(false)
    /**
     * The two listener types are independent, and any that is non-null receives each failure or
     * load result posted by this class.
     */
    internal var adListener: CrackleAdListener? = null
    internal var newAdListener: CrackleNewAdListener? = null
    /**
     * Never handed to AdCacheManager.loadFullScreenAd or showFullScreenAd. It is set by
     * setRewardedListener and cleared by releaseInstance.
     */
    internal var rewardListener: CrackleUserRewardListener? = null
    /**
     * isReady, loadAd, showAd and the full loss notice each overwrite it with the validator's
     * result before use. sendWinNotice uses it unchanged.
     */
    internal var cachedAd: CacheAd? = null
    internal var floorPrice = 0.0
    /**
     * Set by sendBidPrice and left alone by releaseInstance. While it is non-zero, every fresh
     * loadAd derives floorPrice from it.
     */
    internal var bidPrice = 0.0

    init {
        this.appContext = context
        // The empty callback means the constructor goes straight on to store the unit id and
        // resolve adConfig.
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        // A fresh loadAd selects it again, so this is only its first value.
        this.adConfig = AdCache.selectAdUnitInfo(AdFormat.RI, adUnitId)
    }

    @Keep
    constructor(context: Context) : this(context, null)

    // Starts a fresh load unless the request id is already handled; untracked ones report no fill.
    fun loadAndReturnAd(requestId: String) {
        // Here adConfig and floorPrice are used unchanged, with no reselection and no bid margin,
        // and the test-ad flag is passed on.
        if (!AdRetryChecker.isLastAttempt(requestId)) {
            loader.loadAd(
                appContext,
                adConfig,
                requestId,
                testAdEnabled.get(),
                floorPrice,
                true, InterstitialRegisterAction(this, requestId))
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
        // The validated cache replaces cachedAd, so later show and notice calls act on it.
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        return AdCacheManager.hasCachedAd(cachedAd, adConfig, floorPrice)
    }

    @Keep
    fun loadAd() {
        // On a blocked version the cache, floor, floor record and launch time stay untouched, and
        // both listeners only get a no-fill.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            SdkExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                newAdListener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } else {
            // The local val lets the null check smart-cast inside the main-thread lambda, since
            // the field is a var. The lambda reports from this snapshot even if the field changes
            // before it runs.
            val cachedAd = CachedAdValidator.validOrNull(this.cachedAd)
            this.cachedAd = cachedAd
            // A still valid cached ad is reported as loaded instead of requesting a new one.
            if (cachedAd != null) {
                SdkExecutor.runOnMainThread {
                    // eCpm reaches listeners only when config.z is enabled; otherwise
                    // 0.0 is sent.
                    adListener?.onAdLoaded(if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0)
                    newAdListener?.onAdLoaded(if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0)
                }
            } else {
                adConfig = AdCache.selectAdUnitInfo(AdFormat.RI, adUnitId)
                val config = adConfig
                // Without a bid the floor stays as set, for example 0.8 after sfp(0.8). With
                // sendBidPrice(3.0), the next fresh load uses applyMargin(3.0, config.co) instead.
                if (bidPrice != 0.0) {
                    floorPrice = AdCache.applyMargin(bidPrice, config.co)
                }
                // Built from the wall-clock milliseconds at the moment of this load.
                val loadId = System.currentTimeMillis().toString()
                // This passes the listener references held right now, so replacing a listener
                // later does not change who this load reports to.
                AdCacheManager.loadFullScreenAd(
                    floorPrice,
                    loadId,
                    RewardedInterstitialLoadRef2(this),
                    RewardedInterstitialReturnRef(this),
                    RewardedInterstitialSetter(this),
                    adConfig, adListener, newAdListener
                )
                // Called after the load is requested, with the same adConfig.b and floorPrice that
                // the request used.
                AdCache.setFloor(adConfig.b, floorPrice)
                AdStatsTracker.recordLaunchTime(adConfig.b)
            }
        }
    }

    @Keep
    fun releaseInstance() {
        // Clears all three listeners, the unit id, cache and floor, but keeps bidPrice, adConfig
        // and test mode. A later loadAd therefore resolves the unit for a null id and reuses the
        // old bid.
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
            AdFormat.RI,
            adUnitId ?: "",
            winBidPrice,
            cachedAd
        )
        // Placed after the notice since it nulls adUnitId and cachedAd, both read by sendLossNotice. It
        // also removes the reward listener.
        releaseInstance()
    }

    /**
     * The shorter overloads supply LostToHigherBid and a winning price of 0.0 when these are not
     * given, so every one of them releases the instance.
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
        // Uses floorPrice as the price and cachedAd as stored, unvalidated. The instance is not
        // released.
        NoticeSender.sendWinNotice(AdFormat.RI, adUnitId ?: "", floorPrice, cachedAd)
    }

    /**
     * Swaps only the listener of this type; the other listener keeps its value.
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
     * Overwrites the earlier reward listener; releaseInstance resets it to null.
     */
    @Keep
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        this.rewardListener = listener
    }

    /**
     * The next fresh loadAd overwrites this value when bidPrice is non-zero, and releaseInstance
     * zeroes it.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        // Revalidated right before display. RewardedInterstitialLoadRef2 is the same callback type
        // that loadAd passes to loadFullScreenAd.
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        AdCacheManager.showFullScreenAd(
            activity,
            cachedAd,
            adConfig,
            floorPrice,
            adListener,
            newAdListener,
            RewardedInterstitialLoadRef2(this),
            RewardedInterstitialShowAction(activity, this))
    }
}
