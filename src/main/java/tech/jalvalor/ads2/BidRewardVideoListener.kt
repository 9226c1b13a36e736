/*
 * Handles the load result of a bid rewarded-video handler. On success it builds a CrackleAd from
 * the fixed price and then does one of two things: it enqueues the ad with the mediation manager
 * at once, or, when the A/B switch is on and the bid is not ready yet, it gives renderWhenReady a
 * readiness check plus callbacks that enqueue, report or clean up. The shared notified flag is
 * claimed with compareAndSet, so the outer listener hears at most one load outcome from any holder
 * of that flag. On failure it resets ZZS5.isRewardedAdCalled and clears the handler's video cache
 * before passing the error on.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5
import util.RevenueTracker

class BidRewardVideoListener(
    private val bidHandler: MBBidRewardVideoHandler,
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit,
) : CrackleNewAdListener {

    override fun onAdLoaded(revenue: Double) {
        // The revenue argument is not read; the ad and every report use the constructor's price,
        // with both other CrackleAd fields set to 0.
        val crackleNewAd = CrackleAd(price, 0, 0)
        // The bid is not ready yet: let the mediation manager wait for it before enqueueing the ad.
        if (CrackleMediationManager.isAbEnabled() && !bidHandler.isBidReady) {
            val query = adapter.sspInfo()

            // A timeout of zero or less falls back to 55, so 0 or -5 give 55 while 30 stays 30;
            // the enqueue lambda takes the adTimeout that renderWhenReady passes in.
            CrackleMediationManager.renderWhenReady(
                query,
                if (timeout > 0) timeout else 55,
                { bidHandler.isBidReady },
                { adTimeout ->
                    RevenueTracker.track(price, 1000.0, revenueCallback)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.R,
                        bidHandler,
                        adTimeout,
                        placement,
                        crackleNewAd,
                        "",
                        false
                    )
                },
                {
                    // Each outcome lambda claims the flag first, so a failure arriving after a
                    // success, or a success after a failure, is dropped.
                    if (notified.compareAndSet(false, true)) {
                        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    }
                },
                {
                    if (notified.compareAndSet(false, true)) {
                        listener.onAdLoaded(price)
                    }
                },
                {
                    ZZS5.isRewardedAdCalled.set(false)
                    bidHandler.clearVideoCache()
                }
            )
        } else {
            // On this path the ad is enqueued before revenue is tracked, which is the reverse of
            // the deferred lambda's order.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
                bidHandler,
                if (timeout > 0) timeout else 55,
                placement,
                crackleNewAd,
                "",
                false
            )
            RevenueTracker.track(price, 1000.0, revenueCallback)
            if (notified.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        bidHandler.clearVideoCache()
        if (notified.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(adsError)
        }
    }

    override fun onAdDisplayed() {}

    override fun onAdFailedToShow(adsError: AdsError) {}

    override fun onAdImpression() {}

    override fun onAdClicked() {}

    override fun onAdDismissed() {}
}
