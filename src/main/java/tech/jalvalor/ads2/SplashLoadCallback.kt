/*
 * Handles the outcome of a splash ad load and hands a loaded ad to CrackleMediationManager as an
 * RI-format add-on ad. Several loads can share one loaded flag and one pendingCount. Each failure
 * counts down, and onAdFailedToLoad fires only from the last failure when nothing has loaded,
 * while onAdLoaded fires at most once. If A/B mode is on and the handler is not ready, enqueueing,
 * revenue tracking and the loaded report are deferred to the action objects given to
 * renderWhenReady.
 */
package tech.jalvalor.ads2

import util.RevenueTracker

import android.content.Context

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

internal class SplashLoadCallback(
    private val revenue: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val owner: ZZS12,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val loaded: AtomicBoolean,
    private val pendingCount: AtomicInteger,
    private val listener: CrackleNewAdListener,
) : MBSplashLoadListener {
    override fun onLoadFailed(
        ids: MBridgeIds?,
        reason: String?,
        requestStatusCode: Int,
    ) {
        // A failed handler is destroyed and the app-open flag cleared before the countdown.
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        // This is the same countdown as FailureCountdownAction, but the error keeps the SDK's
        // status code and uses an empty message for a null reason.
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(requestStatusCode, reason.orEmpty()))
        }
    }

    override fun onLoadSuccessed(
        ids: MBridgeIds?,
        requestType: Int,
    ) {
        // The same CrackleAd is used by both branches; only its revenue comes from this load.
        val crackleAd =
            CrackleAd(
                revenue,
                0,
                0,
            )
        // Both branches use timeout as the expiry in minutes, with 0 or less replaced by 55:
        // timeout 30 gives 30, while 0 or -1 gives 55.
        if (CrackleMediationManager.isAbEnabled() && !handler.isReady) {
            // The ad is not ready yet: defer registration until the handler reports ready
            CrackleMediationManager.renderWhenReady(
                tag = owner.sspInfo(),
                expiryMinutes = if (timeout > 0) timeout else 55,
                isReady = SplashReadyCheck(handler),
                onReady = SplashShowAction(revenueCallback, revenue, context, owner, handler, adUnitId, crackleAd),
                onFail = FailureCountdownAction(pendingCount, loaded, listener, owner),
                onLoaded = SuccessLoadAction(loaded, pendingCount, listener, revenue),
                onCleanup = SplashDestroyAction(handler),
            )
        } else {
            // Ready path: the ad is enqueued right away with an empty requestId, using the
            // application context.
            CrackleMediationManager.enqueueAd(
                context = context.applicationContext,
                sspName = owner.name,
                adFormat = AdFormat.RI,
                ad = handler,
                expiryMinutes = if (timeout > 0) timeout else 55,
                adUnitId = adUnitId,
                crackleAd = crackleAd,
                requestId = "",
                isAddOnFormat = true,
            )
            // Revenue is tracked only after enqueueing, always with a fixed price of 1000.0.
            RevenueTracker.track(revenue = revenue, price = 1000.0, callback = revenueCallback)
            // compareAndSet lets only the first success report. If pendingCount is already 0, the
            // flag is still set but the listener is not called.
            if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
                listener.onAdLoaded(revenue)
            }
        }
    }

    /**
     * Zoom-out support reports are ignored.
     */
    override fun isSupportZoomOut(
        ids: MBridgeIds?,
        supported: Boolean,
    ) = Unit
}
