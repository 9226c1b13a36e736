package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import adloading.RewardedDismissCallback
import adloading.RewardedEventCallback
import adloading.RewardedFailureCallback
import adloading.RewardedLoadCallback
import adloading.RewardedLoader
import adloading.RewardedShowCallback
import adloading.RewardedSuccessCallback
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

class CrackleRewardedAd @Keep constructor(
    context: Context,
    adUnitId: String?
) {
    companion object {
        private val sdkInitialized = AtomicBoolean(false)
        private val rewardedLoader = RewardedLoader()
    }

    internal val context: Context
    internal var adUnitId: String?
    internal var adUnitConfig: AdUnitConfig
    internal val testAdEnabled = AtomicBoolean(false)
    internal var listener: CrackleAdListener? = null
    internal var newListener: CrackleNewAdListener? = null
    /**
     * Not passed to AdStore.load or AdStore.show. setRewardedListener sets it and releaseInstance
     * clears it.
     */
    internal var rewardListener: CrackleUserRewardListener? = null
    internal var adCache: LoadedAd? = null
    internal var floorPrice = 0.0
    /**
     * releaseInstance leaves this untouched, so the next loadAd still applies the last bid.
     */
    internal var bidPrice = 0.0

    @Keep
    constructor(context: Context) : this(context, null)

    init {
        this.context = context
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        this.adUnitConfig = AdRegistry.unitFor(AdFormat.R, adUnitId)
    }

    // Starts a fresh load unless the request id is already handled; untracked ones report no fill.
    fun requestLoad(requestId: String?) {
        if (!RequestIdChecker.isValid(requestId)) {
            RewardedLoader.load(
                context,
                adUnitConfig,
                requestId,
                testAdEnabled.get(),
                floorPrice,
                true, RewardedLoadCallback(this, requestId))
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
        // Keeps the validated result in adCache for later showAd and notice calls.
        adCache = AdCacheHelper.validated(adCache)
        return AdStore.isReady(adCache, adUnitConfig, floorPrice)
    }

    @Keep
    fun loadAd() {
        if (SdkState.isDisabled()) {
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
                    // With settings.shareECpm off, both listeners are told 0.0 instead of the ad's
                    // eCpm.
                    listener?.onAdLoaded(if (AdRegistry.settings.shareECpm) cachedAd.adInfo.eCpm else 0.0)
                    newListener?.onAdLoaded(if (AdRegistry.settings.shareECpm) cachedAd.adInfo.eCpm else 0.0)
                }
            } else {
                // Resolved afresh here, so the unit held since construction is not reused for a
                // new request.
                adUnitConfig = AdRegistry.unitFor(AdFormat.R, adUnitId)
                val config = adUnitConfig
                if (bidPrice != 0.0) {
                    // A nonzero bid replaces any floor given to sfp. A zero bid leaves the current
                    // floor, 0.0 by default, in place.
                    floorPrice = AdRegistry.floorFor(bidPrice, config.co)
                }
                // Millisecond timestamp text; loads started in the same millisecond get equal ids.
                val loadId = System.currentTimeMillis().toString()
                AdStore.load(
                    floorPrice,
                    loadId,
                    RewardedSuccessCallback(this),
                    RewardedFailureCallback(this),
                    RewardedEventCallback(this),
                    adUnitConfig, listener, newListener
                )
                // Stores the floor actually sent with this load.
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
        // Afterwards notices send an empty unit id and loadAd resolves the unit for null. bidPrice
        // and test mode survive.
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
            AdFormat.R,
            adUnitId ?: "",
            winBidPrice,
            adCache
        )
        // Must follow the notice because releaseInstance clears adUnitId and adCache, which
        // sendLoss reads. It also drops all three listeners.
        releaseInstance()
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        // A reason-only loss is sent with a winning price of 0.0.
        sendLossNotice(bidLossReason, 0.0)
    }

    @Keep
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    @Keep
    fun sendWinNotice() {
        // Reports floorPrice and uses adCache without revalidating it. The instance stays usable
        // afterwards.
        NoticeSender.sendWin(AdFormat.R, adUnitId ?: "", floorPrice, adCache)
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
            RewardedDismissCallback(this),
            RewardedShowCallback(activity, this))
    }
}
