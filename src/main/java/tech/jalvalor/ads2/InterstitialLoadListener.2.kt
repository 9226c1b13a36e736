/*
 * Reacts to load results of an MBBidNewInterstitialHandler and reports at most one load outcome to
 * a CrackleNewAdListener, using the shared isCalled flag. On a resource success it does one of two
 * things. It can queue the handler with CrackleMediationManager at once, track revenue and report
 * the load. When isAbEnabled() is true and the bid is not ready, it instead passes callbacks to
 * renderWhenReady. A resource failure resets ZZS5.isInterstitialAdCalled and clears the video
 * cache before it reports. The other listener methods do nothing.
 */
package tech.jalvalor.ads2

import util.RevenueTracker
import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

/**
 * isCalled comes from the caller, so whichever holder of the flag wins its compareAndSet first is
 * the only one that notifies the listener.
 */
class InterstitialLoadListener(
    private val bidPrice: Double,
    private val handler: MBBidNewInterstitialHandler,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val isCalled: AtomicBoolean,
    private val listener: CrackleNewAdListener
) : NewInterstitialListener {

    @Override
    override fun onResourceLoadSuccess(p0: MBridgeIds) {
        // The ad carries bidPrice and two zero values; it goes either to the deferred load
        // callback or straight to enqueueAd.
        val ad = CrackleAd(bidPrice, 0, 0)
        // The bid may not be ready yet: wait for it before queueing the ad
        if (CrackleMediationManager.isAbEnabled() && !handler.isBidReady) {
            val cdrid = adapter.sspInfo()
            // A timeout above zero is used as is; zero or a negative value falls back to 55, e.g.
            // timeout 0 gives 55 and timeout 30 gives 30.
            var timeOutLong = 55
            if (timeout > 0) {
                timeOutLong = timeout
            }
            // This branch hands over the ready check on isBidReady, a load callback given the
            // revenue and queueing inputs, a failure callback, a loaded reporter and a cleanup
            // lambda; nothing is queued or tracked directly here.
            CrackleMediationManager.renderWhenReady(
                cdrid,
                timeOutLong,
                InterstitialReadyCheck(handler),
                InterstitialBidLoadCallback(
                    revenueCallback, bidPrice, context, adapter, handler, adUnitId, ad
                ),
                InterstitialFailedCallback(isCalled, listener, adapter),
                { if (isCalled.compareAndSet(false, true)) listener.onAdLoaded(bidPrice) },
                { ZZS5.isInterstitialAdCalled.set(false); handler.clearVideoCache() })
        } else {
            var timeOutLong = 55
            if (timeout > 0) {
                timeOutLong = timeout
            }
            // The immediate path queues the raw handler with an empty impression id and false as
            // the last argument.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                handler,
                timeOutLong,
                adUnitId,
                ad,
                "",
                false
            )
            // Revenue is tracked after the ad is queued and before the listener hears of the load.
            RevenueTracker.track(bidPrice, 1000.0, revenueCallback)
            // If isCalled is already true, the ad stays queued but the listener is not told again.
            if (isCalled.compareAndSet(false, true)) listener.onAdLoaded(bidPrice)
        }
    }

    @Override
    override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {
        // The reset and the cache clear run on every failure, whether or not a report follows.
        ZZS5.isInterstitialAdCalled.set(false)
        handler?.clearVideoCache()
        if (isCalled.compareAndSet(false, true))
            // A null message becomes an empty string, and the error code is always 0.
            listener.onAdFailedToLoad(AdsError(0, p1.orEmpty()))
    }

    /**
     * The remaining callbacks are empty, so show, click, close and reward events are not forwarded
     * from this listener.
     */
    @Override
    override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
    }

    @Override
    override fun onAdShow(p0: MBridgeIds?) {
    }

    @Override
    override fun onShowFail(p0: MBridgeIds?, p1: String?) {
    }

    @Override
    override fun onAdClicked(p0: MBridgeIds?) {
    }

    @Override
    override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
    }

    @Override
    override fun onVideoComplete(p0: MBridgeIds?) {

    }

    @Override
    override fun onEndcardShow(p0: MBridgeIds?) {

    }

    @Override
    override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {
    }
}
