/*
 * Receives splash load results and queues a loaded splash handler in CrackleMediationManager,
 * either at once or through renderWhenReady when the A/B switch is on and the handler is not
 * ready. It applies the same outcome rules on the shared loaded flag and pendingCount as the
 * interstitial listener. It differs in that it cleans up with isAppOpenAdCalled and
 * handler.onDestroy and passes the SDK error code through on failure.
 */
package tech.jalvalor.ads2

import android.content.Context
import util.RevenueTracker
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

class SplashLoadListener2(
    private val revenue: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val mintegral: ZZS12,
    private val timeout: Int,
    private val adUnitId: String,
    private val onRevenue: (Double) -> Unit,
    private val loaded: AtomicBoolean,
    private val pendingCount: AtomicInteger,
    private val listener: CrackleNewAdListener
) : MBSplashLoadListener {
    /**
     * One CrackleAd, with the configured revenue and zeros, is used by both branches.
     */
    override fun onLoadSuccessed(mbridgeIds: MBridgeIds, i: Int) {
        val ad = CrackleAd(revenue, 0, 0)

        // Load reported successful but the handler is not ready yet: wait for it before queueing the ad
        if (CrackleMediationManager.isAbEnabled() && !handler.isReady) {
            val pendingUrl = mintegral.sspInfo()

            // The readiness check is an inline lambda on handler.isReady; a timeout of zero or
            // less falls back to 55, so 0 gives 55 and 20 stays 20.
            CrackleMediationManager.renderWhenReady(
                pendingUrl,
                timeout.takeIf { it > 0 } ?: 55,
                { handler.isReady },
                { delay: Int ->
                    RevenueTracker.track(revenue, 1000.0, onRevenue)
                    // Queued as AdFormat.I with the last flag true, which differs from
                    // the interstitial listener's false.
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        mintegral.name,
                        AdFormat.I,
                        handler,
                        delay,
                        adUnitId,
                        ad,
                        "",
                        true
                    )
                },
                {
                    // Reports failure only when this attempt brings pendingCount to zero with
                    // nothing loaded: from 1 it drops to 0 and reports, and from 3 it drops to 2
                    // and stays silent.
                    if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
                        listener.onAdFailedToLoad(mintegral.getInternalErrorMsg())
                    }
                },
                {
                    // compareAndSet lets only the first success notify the listener, and only
                    // while pendingCount is above zero.
                    if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
                        listener.onAdLoaded(revenue)
                    }
                },
                {
                    // Same cleanup as onLoadFailed: reset the called flag and destroy the handler.
                    ZZS12.isAppOpenAdCalled.set(false)
                    handler.onDestroy()
                }
            )
        } else {
            // Immediate path: the fallback timeout serves as the delay, and revenue is tracked
            // after queueing rather than before.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                mintegral.name,
                AdFormat.I,
                handler,
                timeout.takeIf { it > 0 } ?: 55,
                adUnitId,
                ad,
                "",
                true
            )
            RevenueTracker.track(revenue, 1000.0, onRevenue)
            if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
                listener.onAdLoaded(revenue)
            }
        }
    }

    override fun onLoadFailed(mbridgeIds: MBridgeIds, errorMsg: String?, errorCode: Int) {
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            // Unlike the interstitial listener, this keeps the SDK's errorCode; a null message
            // becomes an empty string.
            listener.onAdFailedToLoad(AdsError(errorCode, errorMsg ?: ""))
        }
    }

    /**
     * Zoom-out support notices are ignored.
     */
    override fun isSupportZoomOut(p0: MBridgeIds?, p1: Boolean) {}
}
