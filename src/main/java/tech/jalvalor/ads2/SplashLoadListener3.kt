/*
 * Adapts a splash handler's load callbacks into a single mediation result shared with other
 * listeners. On success the splash handler is enqueued, either at once or through renderWhenReady
 * when isAbEnabled is true and the handler is not ready, always with AdFormat.R and a true final
 * flag. On failure, and in the deferred cleanup lambda, the shared isAppOpenAdCalled flag is reset
 * and the handler is destroyed. The shared remaining counter and loadedOnce flag make only the
 * first success notify, and only the failure that empties the counter is reported.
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

class SplashLoadListener3(
    private val revenue: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val mintegralSsp: ZZS12,
    private val requestTimeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val loadedOnce: AtomicBoolean,
    private val remaining: AtomicInteger,
    private val listener: CrackleNewAdListener
) : MBSplashLoadListener {

    /**
     * ids and code are ignored, and the ad is valued at the constructor's revenue.
     */
    override fun onLoadSuccessed(ids: MBridgeIds?, code: Int) {
        val ad = CrackleAd(revenue, 0, 0)

        if (CrackleMediationManager.isAbEnabled() && !handler.isReady) {
            val report = mintegralSsp.sspInfo()
            // The timeout falls back to 55 when requestTimeout is zero or negative, e.g. 0 becomes
            // 55.
            CrackleMediationManager.renderWhenReady(
                report,
                if (requestTimeout > 0) requestTimeout else 55,
                { handler.isReady },
                { timeout: Int ->
                    RevenueTracker.track(revenue, 1000.0, revenueCallback)
                    // Unlike the rewarded listeners, this passes true as the last enqueueAd
                    // argument.
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        mintegralSsp.name,
                        AdFormat.R,
                        handler,
                        timeout,
                        adUnitId,
                        ad,
                        "",
                        true
                    )
                },
                {
                    // This fires only when this decrement reaches zero and no listener has
                    // recorded a success.
                    if (remaining.decrementAndGet() == 0 && !loadedOnce.get()) {
                        listener.onAdFailedToLoad(mintegralSsp.getInternalErrorMsg())
                    }
                },
                {
                    if (loadedOnce.compareAndSet(false, true)) {
                        if (remaining.get() > 0) listener.onAdLoaded(revenue)
                    }
                },
                {
                    // Resets isAppOpenAdCalled and destroys the handler, the same steps
                    // onLoadFailed takes.
                    ZZS12.isAppOpenAdCalled.set(false)
                    handler.onDestroy()
                }
            )
        } else {
            // The direct path enqueues first, then tracks revenue, then notifies.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                mintegralSsp.name,
                AdFormat.R,
                handler,
                if (requestTimeout > 0) requestTimeout else 55,
                adUnitId,
                ad,
                "",
                true
            )
            RevenueTracker.track(revenue, 1000.0, revenueCallback)
            // compareAndSet guarantees a single success notice across all listeners sharing
            // loadedOnce.
            if (loadedOnce.compareAndSet(false, true)) {
                if (remaining.get() > 0) listener.onAdLoaded(revenue)
            }
        }
    }

    /**
     * ids are unused, and cleanup happens before the shared counter is consulted.
     */
    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()

        if (remaining.decrementAndGet() == 0 && !loadedOnce.get()) {
            // A null message becomes an empty string, e.g. code 5 with null gives AdsError(5, "").
            listener.onAdFailedToLoad(AdsError(code, message ?: ""))
        }
    }

    /**
     * Zoom-out support callbacks are accepted and ignored.
     */
    override fun isSupportZoomOut(ids: MBridgeIds?, zoomOut: Boolean) {}
}
