/*
 * Handles the splash handler's load callbacks for one placement. On success it builds a CrackleAd
 * from the fixed price and enqueues the handler and placement together as a list. It does this
 * either right away or, under the A/B switch while isReady(placement) is still false, through
 * renderWhenReady with a readiness check and callbacks. Outcomes reach the outer listener at most
 * once, guarded by the shared notified flag. On failure it resets ZZS5.isAppOpenAdCalled and
 * destroys the handler before reporting.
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

class SplashLoadListener3(
    private val price: Double,
    private val splashHandler: MBSplashHandler,
    private val placement: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adUnit: String,
    private val revenueCallback: (Double) -> Unit,
    private val notified: AtomicBoolean,
    private val listener: CrackleNewAdListener,
) : MBSplashLoadListener {

    override fun onLoadSuccessed(ids: MBridgeIds?, timeLimit: Int) {
        // ids and timeLimit are not read on success; price drives the ad and every report.
        val crackleNewAd = CrackleAd(price, 0, 0)
        // The splash is not ready yet: let the mediation manager wait for it before enqueueing the ad.
        if (CrackleMediationManager.isAbEnabled() && !splashHandler.isReady(placement)) {
            val query = adapter.sspInfo()

            // Timeouts above zero pass through and anything else becomes 55; for example, 0 gives
            // 55.
            CrackleMediationManager.renderWhenReady(
                query,
                if (timeout > 0) timeout else 55,
                { splashHandler.isReady(placement) },
                { adTimeout ->
                    RevenueTracker.track(price, 1000.0, revenueCallback)
                    // The handler is enqueued as a two-element list with its placement and a final
                    // argument of true, whereas the bid listeners pass the handler alone with
                    // false.
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.R,
                        listOf(splashHandler, placement),
                        adTimeout,
                        adUnit,
                        crackleNewAd,
                        "",
                        true
                    )
                },
                {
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
                    // The cleanup lambda repeats what onLoadFailed does: it clears the app-open
                    // flag and destroys the handler.
                    ZZS5.isAppOpenAdCalled.set(false)
                    splashHandler.onDestroy()
                }
            )
        } else {
            // The immediate path enqueues first, then tracks revenue, then claims the flag to
            // report success.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
                listOf(splashHandler, placement),
                if (timeout > 0) timeout else 55,
                adUnit,
                crackleNewAd,
                "",
                true
            )
            RevenueTracker.track(price, 1000.0, revenueCallback)
            if (notified.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    override fun onLoadFailed(ids: MBridgeIds?, msg: String?, timeLimit: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
        if (notified.compareAndSet(false, true)) {
            // The SDK's timeLimit becomes the error code, and a null msg is replaced with a blank
            // message before the AdsError is built.
            listener.onAdFailedToLoad(AdsError(timeLimit, msg ?: ""))
        }
    }

    /**
     * Zoom-out support notifications are ignored.
     */
    override fun isSupportZoomOut(ids: MBridgeIds?, b: Boolean) {}
}
