package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import java.util.concurrent.atomic.AtomicBoolean

import ad.callbacks.AppOpenAdLoader
import ad.callbacks.AppOpenCacheSetter
import ad.callbacks.AppOpenLoadAction2
import callbacks.AppOpenNetworkLoadCallback
import ad.callbacks.AppOpenReloadRef
import ad.callbacks.AppOpenShowAction
import callbacks.ProgressEvent

import ad.cache.AdCache
import ad.cache.AdCacheManager
import ad.cache.AdStatsTracker
import ad.cache.AndroidVersionCheck
import ad.cache.AdReturnTracker
import ad.cache.AdRetryChecker
import ad.cache.CacheAd
import ad.cache.CachedAdValidator
import ad.cache.NoticeSender

import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Kotlin runs init blocks and property initializers in declaration order, so CrackleSdk.initialize
 * is called before adConfig is first resolved below.
 */
class CrackleAppOpenAd @Keep @JvmOverloads constructor(
    val appContext: Context,
    var adUnitId: String? = null
) {

    var adListener: CrackleAdListener? = null
    var newAdListener: CrackleNewAdListener? = null
    var cachedAd: CacheAd? = null

    var floorPrice = 0.0
    var bidPrice = 0.0
    val testAdEnabled = AtomicBoolean(false)

    init {
        CrackleSdk.initialize(appContext) {}
    }

    /**
     * This is resolved from the constructor's adUnitId. loadAd resolves it again, so later changes
     * to adUnitId take effect on the next load.
     */
    var adConfig: AdUnitConfig = AdCache.selectAdUnitInfo(AdFormat.AO, adUnitId)

    companion object {
        // One loader is shared by every app-open instance.
        private val loader = AppOpenAdLoader()
        private val initialized = AtomicBoolean(false)

        private fun notifyLoadFailed(owner: CrackleAppOpenAd) {
            owner.adListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
            owner.newAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
        }

        private fun notifyAdLoaded(owner: CrackleAppOpenAd, ad: CacheAd) {
            // Listeners receive the ad's eCpm only when AdCache.config.z is true; otherwise they
            // get 0.0.
            owner.adListener?.onAdLoaded(
                if (AdCache.config.z) ad.crackleAd.eCpm else 0.0
            )
            owner.newAdListener?.onAdLoaded(
                if (AdCache.config.z) ad.crackleAd.eCpm else 0.0
            )
        }

        private fun notifyLoadFailedOnMain(owner: CrackleAppOpenAd) {
            owner.adListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
            owner.newAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
        }
    }

    // Requests an ad for the given auction unless that auction is already closed;
    // a closed auction reports no fill once.
    fun requestAd(auctionId: String) {
        // For a closed auction the loader is never called. No fill is posted on the main thread
        // unless AdReturnTracker already holds this id, in which case the call returns
        // silently.
        if (AdRetryChecker.isLastAttempt(auctionId)) {
            if (AdReturnTracker.checkAndMarkReturned(auctionId)) {
                return
            }
            MainThreadRunner.runOnMainThread { notifyLoadFailedOnMain(this@CrackleAppOpenAd) }
            return
        }
        loader.load(
            appContext,
            adConfig,
            auctionId,
            testAdEnabled.get(),
            floorPrice,
            true,
            AppOpenNetworkLoadCallback(this@CrackleAppOpenAd, auctionId)
        )
    }

    // ── Public API ──────────────────────────────────────────────────────────

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.adListener = listener
    }

    @Keep
    fun setListener(listener: CrackleNewAdListener) {
        this.newAdListener = listener
    }

    @Keep
    fun enableTestAd() {
        this.testAdEnabled.set(true)
    }

    @Keep
    @Suppress("unused")
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice
    }

    @Keep
    fun sendWinNotice() {
        NoticeSender.sendWinNotice(AdFormat.AO, adUnitId.orEmpty(), floorPrice, cachedAd)
    }

    @Keep
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        NoticeSender.sendLossNotice(AdFormat.AO, adUnitId.orEmpty(), winBidPrice, cachedAd)
        // The instance is reset after every loss notice. bidPrice, testAdEnabled and adConfig
        // survive the reset, but listeners and adUnitId must be set again.
        releaseInstance()
    }

    @Keep
    fun isReady(): Boolean {
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        return AdCacheManager.hasCachedAd(
            cachedAd, adConfig, floorPrice
        )
    }

    @Keep
    fun loadAd() {
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            MainThreadRunner.runOnMainThread { notifyLoadFailed(this@CrackleAppOpenAd) }
            return
        }

        cachedAd = CachedAdValidator.validOrNull(cachedAd)

        // An ad already held and still passing validation is reported as loaded, and no new
        // auction starts.
        cachedAd?.let { ad ->
            MainThreadRunner.runOnMainThread { notifyAdLoaded(this@CrackleAppOpenAd, ad) }
            return
        }

        adConfig = AdCache.selectAdUnitInfo(AdFormat.AO, adUnitId)

        // A bid price of 0.0 means none was sent. Any other value replaces the floor set through
        // sfp with the margin-adjusted bid.
        if (bidPrice != 0.0) {
            floorPrice = AdCache.applyMargin(bidPrice, adConfig.co)
        }

        // The auction id is the current epoch millis as a string, so two loads in the same
        // millisecond share one id.
        val auctionId = System.currentTimeMillis().toString()

        val loadCallback = AppOpenLoadAction2(this@CrackleAppOpenAd)

        val progressCallback = ProgressEvent(this@CrackleAppOpenAd)

        AdCacheManager.loadFullScreenAd(
            floorPrice,
            auctionId,
            loadCallback,
            progressCallback,
            AppOpenCacheSetter(this@CrackleAppOpenAd),
            adConfig,
            adListener,
            newAdListener
        )

        // The floor and launch time are recorded after the full-screen load has been started,
        // keyed by adConfig.b.
        AdCache.setFloor(adConfig.b, floorPrice)
        AdStatsTracker.recordLaunchTime(adConfig.b)
    }

    @Keep
    fun releaseInstance() {
        adListener = null
        newAdListener = null
        adUnitId = null
        cachedAd = null
        floorPrice = 0.0
    }

    @Keep
    fun showAd(activity: Activity) {
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        AdCacheManager.showFullScreenAd(
            activity,
            cachedAd,
            adConfig,
            floorPrice,
            adListener,
            newAdListener,
            loadAndCacheAd = AppOpenReloadRef(this@CrackleAppOpenAd),
            function = AppOpenShowAction(activity, this@CrackleAppOpenAd)
        )
    }
}
