package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import adloading.InterstitialLoader
import adloading.LoadCallback
import adloading.LoadEventCallback
import adloading.LoadFailureCallback
import adloading.LoadSuccessCallback
import adloading.ShowCallback
import adloading.ShowDismissCallback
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

class CrackleInterstitialAd @Keep constructor(
    context: Context,
    adUnitId: String?
) {
    companion object {
        private val sdkInitialized = AtomicBoolean(false)
        private val interstitialLoader = InterstitialLoader()
    }

    internal val context: Context
    internal var adUnitId: String?
    internal var adUnitConfig: AdUnitConfig
    internal val testAdEnabled = AtomicBoolean(false)
    internal var listener: CrackleAdListener? = null
    internal var newListener: CrackleNewAdListener? = null
    internal var adCache: LoadedAd? = null
    internal var floorPrice = 0.0
    /**
     * releaseInstance does not reset this, so a later loadAd still derives its floor from the last
     * bid sent.
     */
    internal var bidPrice = 0.0

    init {
        this.context = context
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        // The id may be null, as with the one-argument constructor.
        this.adUnitConfig = AdRegistry.unitFor(AdFormat.I, adUnitId)
    }

    @Keep
    constructor(context: Context) : this(context, null)

    // Starts a fresh load unless the request id is already handled; untracked ones report no fill.
    fun requestLoad(requestId: String?) {
        if (!RequestIdChecker.isValid(requestId)) {
            InterstitialLoader.load(
                context,
                adUnitConfig,
                requestId,
                testAdEnabled.get(),
                floorPrice,
                true, LoadCallback(this, requestId))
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
        // adCache is overwritten with the validated value, which showAd and the notices then use.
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
                    // eCpm is passed on only when settings.shareECpm is set; otherwise listeners
                    // get 0.0.
                    listener?.onAdLoaded(if (AdRegistry.settings.shareECpm) cachedAd.adInfo.eCpm else 0.0)
                    newListener?.onAdLoaded(if (AdRegistry.settings.shareECpm) cachedAd.adInfo.eCpm else 0.0)
                }
            } else {
                // Looked up again on every fresh load instead of reusing the unit resolved at
                // construction.
                adUnitConfig = AdRegistry.unitFor(AdFormat.I, adUnitId)
                val config = adUnitConfig
                if (bidPrice != 0.0) {
                    // A nonzero bid from sendBidPrice overrides any floor set through sfp. With no
                    // bid, the sfp value (or 0.0) is used unchanged.
                    floorPrice = AdRegistry.floorFor(bidPrice, config.co)
                }
                // Wall-clock millis as text, so two loads in the same millisecond share an id.
                val loadId = System.currentTimeMillis().toString()
                AdStore.load(
                    floorPrice,
                    loadId,
                    LoadSuccessCallback(this),
                    LoadFailureCallback(this),
                    LoadEventCallback(this),
                    adUnitConfig, listener, newListener
                )
                // Records the floor this load used, including any bid-derived change above.
                AdRegistry.trackFloor(adUnitConfig.b, floorPrice)
                AdEventLogger.logLoad(adUnitConfig.b)
            }
        }
    }

    @Keep
    fun releaseInstance() {
        listener = null
        newListener = null
        // Later loads resolve the unit for a null id, and notices send an empty unit id. bidPrice,
        // adUnitConfig and test mode are kept.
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
            AdFormat.I,
            adUnitId ?: "",
            winBidPrice,
            adCache
        )
        // Runs after the notice because releaseInstance nulls adUnitId and adCache, which the
        // notice reads. Afterwards the instance has no listeners and a zero floor.
        releaseInstance()
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        // Defaults: reason LostToHigherBid and winning price 0.0.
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
        // Sends floorPrice and adCache as held, without revalidating and without releasing the
        // instance.
        NoticeSender.sendWin(AdFormat.I, adUnitId ?: "", floorPrice, adCache)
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
            ShowDismissCallback(this),
            ShowCallback(activity, this))
    }
}
