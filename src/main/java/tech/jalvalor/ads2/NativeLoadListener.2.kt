/*
 * Handles MBBidNativeHandler load results for a format chosen by the caller and forwards later
 * clicks and impressions. A non-empty campaign list has its first campaign converted and queued
 * under a timestamped impression id; revenue is then tracked and the load reported. An empty list
 * or a load error releases the bid and reports a failure. isCalled lets only one load outcome
 * reach the listener, while every click and impression is forwarded.
 */
package tech.jalvalor.ads2

import util.RevenueTracker
import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.s5.ZZS5

/**
 * impressionId is a Ref, so the id extended at load time is the same one later read by the click
 * and impression callbacks.
 */
class NativeLoadListener(
    private val impressionId: Ref.ObjectRef<String>,
    private val listener: CrackleNewAdViewAdListener,
    private val handler: MBBidNativeHandler,
    private val isCalled: AtomicBoolean,
    private val bidPrice: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val format: AdFormat,
    private val timeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : NativeListener.NativeAdListener {

    @Override
    override fun onAdLoaded(p0: MutableList<Campaign>?, p1: Int) {
        // A null list and an empty list both take the failure path, and bidRelease() runs before
        // any report.
        if (p0.isNullOrEmpty()) {
            handler.bidRelease()
            // The reportError call below runs even when isCalled was already set and the listener
            // is not told.
            if (isCalled.compareAndSet(false, true))
                listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
            // Report the empty load
            adapter.reportError("native?p0=$p0&p1=$p1")
        } else {
            // Each successful load appends an underscore and the current millis, e.g. "abc"
            // becomes "abc_<millis>"; a second load would append again.
            impressionId.element = "${impressionId.element}_${System.currentTimeMillis()}"
            val ad = CrackleAd(bidPrice, 0, 0)
            // Only the first campaign is converted, and the impression id given here is the one
            // click and impression tracking use later.
            CrackleMediationManager.enqueueAd(
                context.applicationContext,
                adapter.name,
                format,
                adapter.convertToCrackleNativeAd(p0.get(0), handler, context),
                if (timeout > 0) timeout else 55,
                adUnitId,
                ad,
                impressionId.element,
                false
            )
            RevenueTracker.track(bidPrice, 1000.0, revenueCallback)
            // Unlike the interstitial and splash listeners, this one passes the CrackleAd itself
            // to onAdLoaded, not the price.
            if (isCalled.compareAndSet(false, true)) listener.onAdLoaded(ad)
        }
    }

    @Override
    override fun onAdLoadError(p0: String?) {
        handler.bidRelease()
        if (isCalled.compareAndSet(false, true))
            listener.onAdFailedToLoad(AdsError(0, p0.orEmpty()))
    }

    @Override
    override fun onAdClick(p0: Campaign?) {
        // Clicks are not gated by isCalled, so each one is tracked and forwarded.
        CrackleMediationManager.trackAdClick(impressionId.element)
        listener.onAdClicked()
    }

    @Override
    override fun onLoggingImpression(p0: Int) {
        // The order is listener first, then mediation tracking, then impressionCallback.
        listener.onAdImpression()
        CrackleMediationManager.trackImpression(impressionId.element)
        impressionCallback.invoke()
    }

    @Override
    override fun onAdFramesLoaded(p0: MutableList<Frame>?) {
    }

}
