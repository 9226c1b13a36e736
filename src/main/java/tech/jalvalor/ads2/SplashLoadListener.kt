/*
 * Handles splash load results. A success is queued with CrackleMediationManager as AdFormat.AO,
 * either at once or, when A/B mode is on and the handler is not yet ready, through renderWhenReady
 * with callbacks for queueing, failure, success and cleanup. A failure resets
 * ZZS12.isAppOpenAdCalled, destroys the handler and joins the shared pendingCount countdown,
 * reporting only when it is the last pending load and none succeeded.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import util.RevenueTracker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class SplashLoadListener(val price: Double, val handler: MBSplashHandler, val context: Context, val mintegralSsp: ZZS12,
    val timeout: Int, val adUnitId: String, val revenueCallback: (Double) -> Unit, val loadedFlag: AtomicBoolean,
    val pendingCount: AtomicInteger, val adListener: CrackleNewAdListener)
    : MBSplashLoadListener {
    override fun onLoadSuccessed(mBridgeIds: MBridgeIds, i: Int) {
        val crackleAd = CrackleAd(price, 0, 0)
        // In A/B mode with a handler not yet ready, renderWhenReady gets handler.isReady as its
        // readiness check plus the callbacks below, which decide what happens next; the return
        // keeps the direct path from also queueing the ad.
        if (CrackleMediationManager.isAbEnabled() && !handler.isReady) {
            val abtestBody = mintegralSsp.sspInfo()
            CrackleMediationManager.renderWhenReady(abtestBody, if (timeout > 0) timeout else 55,
                { handler.isReady }, { sn: Int ->
                    RevenueTracker.track(price, 1000.0, revenueCallback)
                    // The sn value received fills the slot that the direct path fills with the
                    // timeout; revenue is tracked before queueing.
                    CrackleMediationManager.enqueueAd(context.applicationContext, mintegralSsp.name, AdFormat.AO, handler, sn, adUnitId, crackleAd, "", false)
                }, {
                    if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get()) {
                        adListener.onAdFailedToLoad(mintegralSsp.getInternalErrorMsg())
                    }
                }, {
                    if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) adListener.onAdLoaded(price)
                }, { ZZS12.isAppOpenAdCalled.set(false); handler.onDestroy() })
            return
        }
        // A zero-size CrackleAd and an empty tracking id are queued; a timeout of zero or less
        // falls back to 55, and only the first success among shared listeners calls onAdLoaded.
        CrackleMediationManager.enqueueAd(context.applicationContext, mintegralSsp.name, AdFormat.AO, handler, if (timeout > 0) timeout else 55, adUnitId, crackleAd, "", false)
        RevenueTracker.track(price, 1000.0, revenueCallback)
        if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) adListener.onAdLoaded(price)
    }

    override fun onLoadFailed(mBridgeIds: MBridgeIds, s: String?, i: Int) {
        // The reset and destroy match the cleanup callback above; the SDK's code i is kept in
        // AdsError and a null message becomes empty.
        ZZS12.isAppOpenAdCalled.set(false); handler.onDestroy()
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get()) adListener.onAdFailedToLoad(AdsError(i, s ?: ""))
    }

    override fun isSupportZoomOut(mBridgeIds: MBridgeIds, b: Boolean) {
    }
}
