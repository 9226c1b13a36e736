/*
 * Turns the rewarded video handler's load result into one mediation-level result. On success it
 * either enqueues the ad at once and tracks revenue, or, when isAbEnabled is true and the handler
 * is not ready yet, passes readiness polling plus success, failure and cleanup lambdas to
 * renderWhenReady. The remaining counter and loadedOnce flag are passed in rather than created
 * here, so several listeners can share them. Through them, only the first success and the failure
 * that empties the counter reach the outer listener.
 */
package tech.jalvalor.ads2

import android.content.Context
import util.RevenueTracker
import com.mbridge.msdk.out.MBRewardVideoHandler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

class RewardLoadListener(
    private val handler: MBRewardVideoHandler,
    private val remaining: AtomicInteger,
    private val loadedOnce: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val revenue: Double,
    private val context: Context,
    private val mintegralSsp: ZZS12,
    private val requestTimeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit
) : CrackleNewAdListener {

    /**
     * eCPM is ignored: both the CrackleAd value and the revenue passed to onAdLoaded come from the
     * constructor's revenue.
     */
    override fun onAdLoaded(eCPM: Double) {
        val ad = CrackleAd(revenue, 0, 0)

        if (CrackleMediationManager.isAbEnabled() && !handler.isReady) {
            val report = mintegralSsp.sspInfo()
            // A requestTimeout of zero or less falls back to 55, so 0 gives 55 and 30 stays 30.
            // The enqueue lambda uses the timeout renderWhenReady hands it instead.
            CrackleMediationManager.renderWhenReady(
                report,
                if (requestTimeout > 0) requestTimeout else 55,
                { handler.isReady },
                { timeout: Int ->
                    RevenueTracker.track(revenue, 1000.0, revenueCallback)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        mintegralSsp.name,
                        AdFormat.RI,
                        handler,
                        timeout,
                        adUnitId,
                        ad,
                        "",
                        false
                    )
                },
                {
                    // The counter is decremented before the check, so only the call that brings it
                    // to zero reports failure. With remaining 3, only the third failure reports,
                    // and only if no success was recorded.
                    if (remaining.decrementAndGet() == 0 && !loadedOnce.get()) {
                        listener.onAdFailedToLoad(mintegralSsp.getInternalErrorMsg())
                    }
                },
                {
                    // compareAndSet lets exactly one success through even when several listeners
                    // succeed at once. The notice is still skipped if remaining has already
                    // reached zero.
                    if (loadedOnce.compareAndSet(false, true)) {
                        if (remaining.get() > 0) listener.onAdLoaded(revenue)
                    }
                },
                {
                    // Resets the shared ZZS12.isRewardedAdCalled flag and drops cached video, the
                    // same cleanup onAdFailedToLoad does.
                    ZZS12.isRewardedAdCalled.set(false)
                    handler.clearVideoCache()
                }
            )
        } else {
            // This branch runs when the handler is ready or isAbEnabled is false. enqueueAd is
            // called before revenue is tracked and before the listener is told.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                mintegralSsp.name,
                AdFormat.RI,
                handler,
                if (requestTimeout > 0) requestTimeout else 55,
                adUnitId,
                ad,
                "",
                false
            )
            RevenueTracker.track(revenue, 1000.0, revenueCallback)
            if (loadedOnce.compareAndSet(false, true)) {
                if (remaining.get() > 0) listener.onAdLoaded(revenue)
            }
        }
    }

    /**
     * Cleanup runs on every failure, before the shared counter is checked.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
        if (remaining.decrementAndGet() == 0 && !loadedOnce.get()) {
            listener.onAdFailedToLoad(adsError)
        }
    }

    override fun onAdClicked() {}
    override fun onAdDisplayed() {}
    override fun onAdImpression() {}
    override fun onAdDismissed() {}
    override fun onAdFailedToShow(adsError: AdsError) {}
}
