/*
 * Handles MBSplashHandler load results for placement pId and reports at most one outcome to a
 * CrackleNewAdListener through the shared isCalled flag. On success it can queue handler and pId
 * at once, track revenue and report the load. When isAbEnabled() is true and isReady(pId) is
 * false, it instead hands lambdas to renderWhenReady that do the same work later. Failures reset
 * ZZS5.isAppOpenAdCalled and destroy the handler before reporting.
 */
package tech.jalvalor.ads2

import util.RevenueTracker
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Splash results are enqueued as AdFormat.I with handler and pId as a list, and with
 * true as the last argument, where the interstitial and native listeners pass false.
 */
internal class SplashLoadListener2 constructor(
    private val bidPrice: Double,
    private val handler: MBSplashHandler,
    private val pId: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val isCalled: AtomicBoolean,
    private val listener: CrackleNewAdListener
) : MBSplashLoadListener {
    @Override
    override fun onLoadSuccessed(p0: MBridgeIds, p1: Int) {
        // One CrackleAd is built per success; the deferred lambda captures it, or enqueueAd gets
        // it directly.
        val ad = CrackleAd(bidPrice, 0, 0)
        // The splash may not be ready yet: wait for it before queueing the ad
        if (CrackleMediationManager.isAbEnabled() && !handler.isReady(pId)) {
            val cdrid = adapter.sspInfo()
            // A timeout above zero wins; otherwise 55 is used, e.g. timeout -1 gives 55.
            var timeOutLong = 55
            if (timeout > 0) {
                timeOutLong = timeout
            }
            // The arguments are, in order: cdrid from sspInfo(), the timeout, and a lambda that
            // checks isReady(pId) again. Next come a lambda that tracks revenue and queues with
            // the Int it receives as timeout, a failure reporter using getInternalErrorMsg(), a
            // loaded reporter, and a cleanup that resets ZZS5.isAppOpenAdCalled and destroys the
            // handler.
            CrackleMediationManager.renderWhenReady(
                cdrid,
                timeOutLong,
                { handler.isReady(pId) },
                { value -> RevenueTracker.track(bidPrice, 1000.0, revenueCallback)
                    // In this deferred lambda revenue is tracked before queueing, the reverse of
                    // the order in the immediate branch.
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.I,
                        listOf(handler, pId),
                        value,
                        adUnitId,
                        ad,
                        "",
                        true
                    ) },
                { if (isCalled.compareAndSet(false, true)) listener.onAdFailedToLoad(adapter.getInternalErrorMsg()) },
                { if (isCalled.compareAndSet(false, true)) listener.onAdLoaded(bidPrice) },
                { ZZS5.isAppOpenAdCalled.set(false); handler?.onDestroy() })
        } else {
            var timeOutLong = 55
            if (timeout > 0) {
                timeOutLong = timeout
            }
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                listOf(handler, pId),
                timeOutLong,
                adUnitId,
                ad,
                "",
                true
            )
            // The immediate branch queues first, then tracks revenue, then reports the load if
            // isCalled was still false.
            RevenueTracker.track(bidPrice, 1000.0, revenueCallback)
            if (isCalled.compareAndSet(false, true)) listener.onAdLoaded(bidPrice)
        }
    }

    @Override
    override fun onLoadFailed(p0: MBridgeIds?, p1: String?, p2: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        handler?.onDestroy()
        // Failure reports pass p2 as the error code and use an empty string for a null message.
        if (isCalled.compareAndSet(false, true))
            listener.onAdFailedToLoad(AdsError(p2, p1.orEmpty()))
    }

    /**
     * Zoom-out support notices are ignored.
     */
    @Override
    override fun isSupportZoomOut(p0: MBridgeIds?, p1: Boolean) {
    }

}
