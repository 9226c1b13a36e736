/*
 * Receives native ad load results, converts the first campaign into a native ad through the
 * mintegral object and queues it in CrackleMediationManager under a tracking id. Impressions and
 * clicks are then forwarded with that same id. Success and failure reporting follow the shared
 * pendingCount and loaded rules, and the handler is released on each failure.
 */
package tech.jalvalor.ads2

import util.RevenueTracker
import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

class NativeLoadListener2(
    private val trackingId: Ref.ObjectRef<String>,
    private val listener: CrackleNewAdViewAdListener,
    private val handler: MBNativeHandler,
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val revenue: Double,
    private val context: Context,
    private val mintegral: ZZS12,
    private val adFormat: AdFormat,
    private val timeout: Int,
    private val adUnitId: String,
    private val onRevenue: (Double) -> Unit,
    private val onImpression: () -> Unit
) : NativeListener.NativeAdListener {
    /**
     * A null or empty campaign list counts as a failed attempt: the handler is released, the
     * counter is decremented, and the raw arguments are reported as a query string.
     */
    override fun onAdLoaded(campaigns: MutableList<Campaign>?, template: Int) {
        if (campaigns.isNullOrEmpty()) {
            handler.release()
            if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(mintegral.getInternalErrorMsg())
            }

            mintegral.reportError("native?p0=$campaigns&p1=$template")
            return
        }

        // Appends the current time in milliseconds, so "abc" becomes "abc_<millis>"; the Ref is
        // shared, so impression and click tracking later use the suffixed id.
        trackingId.element = "${trackingId.element}_${System.currentTimeMillis()}"
        val ad = CrackleAd(revenue, 0, 0)
        // Only campaigns[0] is converted and any further campaigns are ignored; a timeout of zero
        // or less falls back to 55.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            mintegral.name,
            adFormat,
            mintegral.convertToCrackleNativeAd(campaigns[0], handler, context),
            timeout.takeIf { it > 0 } ?: 55,
            adUnitId,
            ad,
            trackingId.element,
            false
        )
        RevenueTracker.track(revenue, 1000.0, onRevenue)
        // Only the first success reaches the listener, and it receives the CrackleAd itself rather
        // than the revenue.
        if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(ad)
        }
    }

    /**
     * A null message is reported as an empty string with code 0, and only when this decrement
     * reaches zero with nothing loaded.
     */
    override fun onAdLoadError(message: String?) {
        handler.release()
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(0, message ?: ""))
        }
    }

    /**
     * Each impression goes to the listener, the mediation manager and the onImpression callback,
     * in that order.
     */
    override fun onLoggingImpression(adSource: Int) {
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(trackingId.element)
        onImpression()
    }

    override fun onAdFramesLoaded(adFrames: List<Frame>?) {}

    override fun onAdClick(campaign: Campaign?) {
        CrackleMediationManager.trackAdClick(trackingId.element)
        listener.onAdClicked()
    }
}
