/*
 * Handles a splash load result from the MBridge SDK. On success it wraps the bid revenue in a
 * CrackleAd. If the A/B switch is on and the handler is not yet ready, it hands the handler to
 * CrackleMediationManager.renderWhenReady. Otherwise it queues the handler with enqueueAd, tracks
 * revenue and reports the load at once. On failure it clears isAppOpenAdCalled and destroys the
 * handler. The shared loaded flag lets this class send the listener at most one of onAdLoaded or
 * onAdFailedToLoad.
 */
package tech.jalvalor.ads2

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
import util.RevenueTracker

internal class SplashLoadListener4(
    private val revenue: Double,
    private val handler: MBSplashHandler,
    private val adUnit: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
) : MBSplashLoadListener {

    override fun onLoadSuccessed(id: MBridgeIds?, requestType: Int) {
        val ad = CrackleAd(
            eCpm = revenue,
            width = 0,
            height = 0
        )
        // A handler that is already ready for adUnit goes straight to the queue, even when A/B is
        // enabled.
        if (CrackleMediationManager.isAbEnabled() && !handler.isReady(adUnit)) {
            val url = adapter.sspInfo()
            CrackleMediationManager.renderWhenReady(
                tag = url,
                expiryMinutes = timeout.takeIf { it > 0 } ?: 55,
                isReady = FallbackReadyCheck(handler, adUnit),
                onReady = FallbackShowCallback(revenueCallback, revenue, context, adapter, handler, adUnit, placement, ad),
                onFail = FallbackFailCallback(loaded, listener, adapter),
                onLoaded = AdLoadedCallback(loaded, listener, revenue),
                onCleanup = SplashDestroyAction(handler)
            )
        } else {
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                listOf(handler, adUnit),
                timeout.takeIf { it > 0 } ?: 55,
                placement,
                ad,
                "",
                true,
            )
            RevenueTracker.track(revenue, 1000.0, revenueCallback)
            // The flag is set only after enqueueing and tracking, and once set, a later failure
            // callback that shares it cannot report as well.
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(revenue)
            }
        }
    }

    override fun isSupportZoomOut(p0: MBridgeIds?, p1: Boolean) {

    }

    override fun onLoadFailed(p0: MBridgeIds?, p1: String?, p2: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        if (loaded.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(
                AdsError(
                    code = p2,
                    message = p1.orEmpty(),
                )
            )
        }

    }

}
