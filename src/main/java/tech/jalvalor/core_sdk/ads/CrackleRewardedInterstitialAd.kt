package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import adloading.RewardedInterstitialDismissCallback
import adloading.RewardedInterstitialEventCallback
import adloading.RewardedInterstitialFailureCallback
import adloading.RewardedInterstitialLoadCallback
import adloading.RewardedInterstitialLoader
import adloading.RewardedInterstitialShowCallback
import adloading.RewardedInterstitialSuccessCallback
import adengine.AdCacheHelper
import adengine.AdEventLogger
import adengine.AdRegistry
import adengine.AdStore
import adengine.LoadedAd
import adengine.NoticeSender
import adengine.RequestIdChecker
import adengine.RequestTracker
import adengine.SdkState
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
    companion object {
        private val sdkInitialized = AtomicBoolean(false)
        private val rewardedInterstitialLoader = RewardedInterstitialLoader()
    }

    internal val context: Context
    internal var adUnitId: String?
    internal var adUnitConfig: AdUnitConfig
    internal val testAdEnabled = AtomicBoolean(false)
    internal var listener: CrackleAdListener? = null
    internal var newListener: CrackleNewAdListener? = null
    /**
     * Never handed to AdStore.load or AdStore.show. It is set by setRewardedListener and cleared
     * by releaseInstance.
     */
    internal var rewardListener: CrackleUserRewardListener? = null
    internal var adCache: LoadedAd? = null
    internal var floorPrice = 0.0
    /**
     * releaseInstance does not clear this, so a reused instance keeps deriving floors from the old
     * bid.
     */
    internal var bidPrice = 0.0

    init {
        this.context = context
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        this.adUnitConfig = AdRegistry.unitFor(AdFormat.RI, adUnitId)
    }

    @Keep
    constructor(context: Context) : this(context, null)

    // Starts a fresh load unless the request id is already handled; untracked ones report no fill.
    fun requestLoad(requestId: String?) {
        if (!RequestIdChecker.isValid(requestId)) {
            RewardedInterstitialLoader.load(
                context,
                adUnitConfig,
                requestId,
                testAdEnabled.get(),
                floorPrice,
                true, RewardedInterstitialLoadCallback(this, requestId))
        } else {
            if (!RequestTracker.isTracked(requestId)) {
                SdkExecutor.runOnMainThread {
                    listener?.onAdFailedToLoad(AdErrors.noFill)
                    newListener?.onAdFailedToLoad(AdErrors.noFill)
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
        // The validated cache replaces adCache, so later show and notice calls act on it.
        adCache = AdCacheHelper.validated(adCache)
        return AdStore.isReady(adCache, adUnitConfig, floorPrice)
    }

    @Keep
    fun loadAd() {
        if (SdkState.isDisabled()) {
            // With the SDK disabled, both listeners get noFill on the main thread and no request
            // is made.
            SdkExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
                newListener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } else {
            val cachedAd = AdCacheHelper.validated(adCache)
            adCache = cachedAd
            // A still valid cached ad is reported as loaded instead of requesting a new one.
            if (cachedAd != null) {
                SdkExecutor.runOnMainThread {
                    // eCpm reaches listeners only when settings.shareECpm is enabled; otherwise
                    // 0.0 is sent.
                    listener?.onAdLoaded(if (AdRegistry.settings.shareECpm) cachedAd.adInfo.eCpm else 0.0)
                    newListener?.onAdLoaded(if (AdRegistry.settings.shareECpm) cachedAd.adInfo.eCpm else 0.0)
                }
            } else {
                // Re-resolved each time a new ad is requested, rather than reusing the
                // construction-time unit.
                adUnitConfig = AdRegistry.unitFor(AdFormat.RI, adUnitId)
                val config = adUnitConfig
                if (bidPrice != 0.0) {
                    // Any nonzero bid overwrites a floor set through sfp. Bid 0.0 keeps the
                    // existing floor.
                    floorPrice = AdRegistry.floorFor(bidPrice, config.co)
                }
                // Current time in millis as a string; same-millisecond loads collide on this id.
                val loadId = System.currentTimeMillis().toString()
                AdStore.load(
                    floorPrice,
                    loadId,
                    RewardedInterstitialSuccessCallback(this),
                    RewardedInterstitialFailureCallback(this),
                    RewardedInterstitialEventCallback(this),
                    adUnitConfig, listener, newListener
                )
                // Tracks the floor used for this request, after the bid adjustment.
                AdRegistry.trackFloor(adUnitConfig.b, floorPrice)
                AdEventLogger.logLoad(adUnitConfig.b)
            }
        }
    }

    @Keep
    fun releaseInstance() {
        listener = null
        rewardListener = null
        newListener = null
        // With the id cleared, notices use an empty unit id and loadAd resolves the unit for null.
        // bidPrice and test mode are kept.
        adUnitId = null
        adCache = null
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
        adCache = AdCacheHelper.validated(adCache)
        NoticeSender.sendLoss(
            AdFormat.RI,
            adUnitId ?: "",
            winBidPrice,
            adCache
        )
        // Placed after the notice since it nulls adUnitId and adCache, both read by sendLoss. It
        // also removes the reward listener.
        releaseInstance()
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        // A price-only loss is sent with reason LostToHigherBid.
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
        // Uses floorPrice as the price and adCache as stored, unvalidated. The instance is not
        // released.
        NoticeSender.sendWin(AdFormat.RI, adUnitId ?: "", floorPrice, adCache)
    }

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    @Keep
    fun setListener(listener: CrackleNewAdListener) {
        this.newListener = listener
    }

    @Keep
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        this.rewardListener = listener
    }

    @Keep
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        adCache = AdCacheHelper.validated(adCache)
        AdStore.show(
            activity,
            adCache,
            adUnitConfig,
            floorPrice,
            listener,
            newListener,
            RewardedInterstitialDismissCallback(this),
            RewardedInterstitialShowCallback(activity, this))
    }
}
