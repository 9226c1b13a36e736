/*
 * Wraps one interstitial ad unit. The constructor starts SDK initialization and resolves the
 * unit's AdUnitConfig. loadAd either reports a still valid cached ad or hands a new full-screen
 * load to AdCacheManager, and showAd passes the revalidated cache to AdCacheManager for display.
 * floorPrice is set by sfp or derived from the bid given to sendBidPrice, and it is read by
 * loading, isReady, showAd and win notices. Every loss notice ends in releaseInstance.
 * loadAndReturnAd is a separate path through the shared InterstitialLoader, keyed by a caller's
 * request id.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import ad.callbacks.InterstitialCacheSetter
import ad.callbacks.InterstitialLoadAction
import ad.callbacks.InterstitialLoadAction3
import ad.callbacks.InterstitialLoader
import ad.callbacks.InterstitialReloadRef
import ad.callbacks.InterstitialRevenueAction
import ad.callbacks.InterstitialShowAction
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

class CrackleInterstitialAd @Keep constructor(
    context: Context,
    adUnitId: String?
) {
    /**
     * Shared by every instance of this class; loader is the InterstitialLoader that
     * loadAndReturnAd calls.
     */
    companion object {
        internal val sdkInitialized = AtomicBoolean(false)
        internal val loader = InterstitialLoader()
    }

    internal val appContext: Context
    internal var adUnitId: String?
    internal var adConfig: AdUnitConfig
    /**
     * Per instance and never cleared in this class, not even by releaseInstance. Here only
     * loadAndReturnAd reads it, so loadAd does not pass test mode on.
     */
    internal val testAdEnabled = AtomicBoolean(false)
    /**
     * Both listener types may be set at once, and every load failure or success reported in this
     * class goes to each one that is non-null.
     */
    internal var adListener: CrackleAdListener? = null
    internal var newAdListener: CrackleNewAdListener? = null
    /**
     * Reassigned from CachedAdValidator before isReady, loadAd, showAd and the full loss notice
     * read it; sendWinNotice reads it as is.
     */
    internal var cachedAd: CacheAd? = null
    internal var floorPrice = 0.0
    /**
     * Only sendBidPrice writes it and releaseInstance keeps it, so a loadAd after release derives
     * the floor again from the old bid.
     */
    internal var bidPrice = 0.0

    init {
        this.appContext = context
        // The completion callback is empty; the constructor resolves adConfig right after this
        // call returns.
        CrackleSdk.initialize(context) {}
        this.adUnitId = adUnitId
        // Resolved again on each fresh loadAd, so that later changes to adUnitId, such as the null
        // set by releaseInstance, take effect.
        this.adConfig = AdCache.selectAdUnitInfo(AdFormat.I, adUnitId)
    }

    @Keep
    constructor(context: Context) : this(context, null)

    // Starts a fresh load unless the request id is already handled; untracked ones report no fill.
    fun loadAndReturnAd(requestId: String) {
        // Unlike loadAd, this path uses adConfig and floorPrice as they stand. It does not
        // reselect the unit and applies no margin from bidPrice, but it does pass the test-ad
        // flag.
        if (!AdRetryChecker.isLastAttempt(requestId)) {
            loader.loadAd(
                appContext,
                adConfig,
                requestId,
                testAdEnabled.get(),
                floorPrice,
                true, InterstitialLoadAction(this, requestId))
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
        // cachedAd is overwritten with the validated value, which showAd and the notices then use.
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        return AdCacheManager.hasCachedAd(cachedAd, adConfig, floorPrice)
    }

    @Keep
    fun loadAd() {
        // A blocked Android version ends the call here. The cache, floor, floor record and launch
        // time are left untouched, and only a no-fill is posted.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            SdkExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                newAdListener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } else {
            // A local val is needed because the field is a var. The null check then smart-casts it
            // inside the main-thread lambda, which reads this snapshot even if the field changes
            // first.
            val cachedAd = CachedAdValidator.validOrNull(this.cachedAd)
            this.cachedAd = cachedAd
            // A still valid cached ad is reported as loaded instead of requesting a new one.
            if (cachedAd != null) {
                SdkExecutor.runOnMainThread {
                    // eCpm is passed on only when config.z is set; otherwise listeners get 0.0.
                    adListener?.onAdLoaded(if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0)
                    newAdListener?.onAdLoaded(if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0)
                }
            } else {
                adConfig = AdCache.selectAdUnitInfo(AdFormat.I, adUnitId)
                val config = adConfig
                // A zero bid leaves floorPrice as sfp or an earlier load left it. Example:
                // sfp(1.5) with no bid loads at 1.5; after sendBidPrice(2.0), the floor becomes
                // applyMargin(2.0, config.co).
                if (bidPrice != 0.0) {
                    floorPrice = AdCache.applyMargin(bidPrice, config.co)
                }
                // Wall-clock milliseconds as text, taken at each fresh load.
                val loadId = System.currentTimeMillis().toString()
                // The listeners are passed as they are now, so a setListener call after this does
                // not change the ones this load reports to.
                AdCacheManager.loadFullScreenAd(
                    floorPrice,
                    loadId,
                    InterstitialLoadAction3(this),
                    InterstitialRevenueAction(this),
                    InterstitialCacheSetter(this),
                    adConfig, adListener, newAdListener
                )
                // Both run after the load is handed off and use the same adConfig.b and floorPrice
                // as that load.
                AdCache.setFloor(adConfig.b, floorPrice)
                AdStatsTracker.recordLaunchTime(adConfig.b)
            }
        }
    }

    @Keep
    fun releaseInstance() {
        adListener = null
        newAdListener = null
        // Later loads resolve the unit for a null id, and notices send an empty unit id. bidPrice,
        // adConfig and test mode are kept.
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
            AdFormat.I,
            adUnitId ?: "",
            winBidPrice,
            cachedAd
        )
        // Runs after the notice because releaseInstance nulls adUnitId and cachedAd, which the
        // notice reads. Afterwards the instance has no listeners and a zero floor.
        releaseInstance()
    }

    /**
     * The shorter overloads fill in LostToHigherBid and a winning price of 0.0 where not given, so
     * each of them also releases the instance.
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
        // Sends floorPrice and cachedAd as held, without revalidating and without releasing the
        // instance.
        NoticeSender.sendWinNotice(AdFormat.I, adUnitId ?: "", floorPrice, cachedAd)
    }

    /**
     * Replaces any earlier listener of this type; the other listener type is left as it was.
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
     * A later loadAd overwrites this value when bidPrice is non-zero, and releaseInstance resets
     * it to 0.0.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        // Revalidated just before display, and then passed on with the current floorPrice and both
        // listeners.
        cachedAd = CachedAdValidator.validOrNull(cachedAd)
        AdCacheManager.showFullScreenAd(
            activity,
            cachedAd,
            adConfig,
            floorPrice,
            adListener,
            newAdListener,
            InterstitialReloadRef(this),
            InterstitialShowAction(activity, this))
    }
}
