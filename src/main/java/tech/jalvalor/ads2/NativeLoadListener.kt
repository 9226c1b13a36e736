/*
 * Turns native ad load callbacks into a sized, rendered ad view. The first campaign is converted
 * and rendered through mintegralSsp into a RelativeLayout whose size and layout binder depend on
 * adFormat, may be wrapped in a NativeTouchGuard, then is queued with CrackleMediationManager
 * together with the handler. An empty or null campaign list and onAdLoadError both release the
 * handler and count down the shared pendingCount, reporting failure only from the last pending
 * load when none succeeded. Impressions and clicks are tracked under the trackingId suffixed at
 * load time, and impressions stamp lastTimestamp for the touch guard.
 */
package tech.jalvalor.ads2

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import util.RevenueTracker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import res.LayoutIds
import res.NativeViewIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class NativeLoadListener(private val trackingId: Ref.ObjectRef<String>, private val adListener: CrackleNewAdViewAdListener,
                                   private val handler: MBNativeHandler, private val pendingCount: AtomicInteger,
                                   private val loadedFlag: AtomicBoolean, private val context: Context, private val price: Double,
                                   private val adFormat: AdFormat, private val mintegralSsp: ZZS12,
                                   private val touchDelayMs: Long, private val timeout: Int, private val adUnitId: String,
                                   private val revenueCallback: (Double) -> Unit, private val lastTimestamp: Ref.LongRef,
                                   private val onImpressionCallback: () -> Unit)
    : NativeListener.NativeAdListener {
    override fun onAdLoaded(campaigns: List<Campaign>?, i: Int) {
        if (campaigns != null && campaigns.isNotEmpty()) {
            // The id is suffixed first so that enqueueAd, impression and click tracking all use
            // the same value.
            trackingId.element = trackingId.element + "_" + System.currentTimeMillis()

            var view: View? = null

            // These defaults describe a 320x50 banner with the basic binder; the branches below
            // replace the size, layout params and binder for other formats.
            var parentView = RelativeLayout(context)
            var parentParams = FrameLayout.LayoutParams(mintegralSsp.dpToPx(context, 320f), mintegralSsp.dpToPx(context, 50f))
            parentParams.gravity = Gravity.CENTER
            parentView.layoutParams = parentParams

            // width and height stay in dp units and go into CrackleAd; only the layout params are
            // passed through dpToPx.
            var width = 320
            var height = 50

            var adViewBinder =
                CrackleNativeAdViewBinder.Builder(LayoutIds.banner).setHeadlineTextViewId(NativeViewIds.headline).setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon).setOptionsContentViewGroupId(NativeViewIds.options).setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()

            // LB and LU give 320x100 with the largeBanner layout, which adds body text and a star
            // rating to the basic fields.
            if (adFormat is AdFormat.LB || adFormat is AdFormat.LU) {
                height = 100
                parentParams = FrameLayout.LayoutParams(mintegralSsp.dpToPx(context, 320f), mintegralSsp.dpToPx(context, height.toFloat()))
                parentParams.gravity = Gravity.CENTER
                parentView.layoutParams = parentParams

                adViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.largeBanner).setHeadlineTextViewId(NativeViewIds.headline).setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser).setIconImageViewId(NativeViewIds.icon).setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setOptionsContentViewGroupId(NativeViewIds.options).setCallToActionButtonId(NativeViewIds.callToAction).build()
            } else if (adFormat is AdFormat.RB || adFormat is AdFormat.RU || (adFormat is AdFormat.AB && adFormat.t == "inline") || (adFormat is AdFormat.AU && adFormat.t == "inline")) {
                // RB, RU, and AB or AU whose t is exactly "inline" give 300x250 with the
                // mediumRectangleWide layout, which adds a media view; every other format keeps
                // the 320x50 defaults.
                height = 250
                width = 300

                parentParams = FrameLayout.LayoutParams(mintegralSsp.dpToPx(context, width.toFloat()), mintegralSsp.dpToPx(context, height.toFloat()))
                parentParams.gravity = Gravity.CENTER
                parentView.layoutParams = parentParams

                adViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.mediumRectangleWide).setHeadlineTextViewId(NativeViewIds.headline).setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser).setIconImageViewId(NativeViewIds.icon).setMediaContentViewGroupId(NativeViewIds.media)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating).setOptionsContentViewGroupId(NativeViewIds.options).setCallToActionButtonId(NativeViewIds.callToAction).build()
            }

            parentView.removeAllViews()

            // Only campaigns[0] is rendered and any further campaigns are ignored; the view is
            // built with the binder chosen above, so its ids must exist in that layout.
            view = mintegralSsp.showNativeAd(context, mintegralSsp.convertToCrackleNativeAd(campaigns[0], handler, context), adViewBinder)

            parentView.addView(view)

            // Add touch-blocking wrapper if enabled
            var containerView: ViewGroup = parentView
            // With a positive delay the sized layout is placed in a NativeTouchGuard sharing
            // lastTimestamp; otherwise the RelativeLayout itself is queued.
            if (touchDelayMs > 0) {
                val touchGuard = NativeTouchGuard(context, lastTimestamp, touchDelayMs)
                touchGuard.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                touchGuard.addView(parentView)
                containerView = touchGuard
            }

            val crackleAd = CrackleAd(price, width, height)
            // Unlike the banner path, the handler is queued alongside the container and the last
            // argument is true; a timeout of zero or less falls back to 55.
            CrackleMediationManager.enqueueAd(context.applicationContext, mintegralSsp.name, adFormat, listOf(containerView, handler), if (timeout > 0) timeout else 55, adUnitId, crackleAd, trackingId.element, true)
            RevenueTracker.track(price, 1000.0, revenueCallback)

            // Only the first success among listeners sharing loadedFlag notifies, and only while
            // pendingCount is above zero; success leaves the count untouched.
            if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) {
                adListener.onAdLoaded(crackleAd)
            }
        } else {
            // A load with no campaigns counts as a failure: the handler is released and the shared
            // count decremented, e.g. 1 pending drops to 0 and, with no success so far,
            // onAdFailedToLoad gets the internal error.
            handler.release()
            if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get()) {
                adListener.onAdFailedToLoad(mintegralSsp.getInternalErrorMsg())
            }

            // Unlike the other failure paths, this report is sent every time, whether or not this
            // was the last pending load; campaigns appears as null or [] in the string.
            val reportPath = "banner?p0=" + campaigns + "&p1=" + i
            mintegralSsp.reportError(reportPath)
        }
    }

    override fun onAdFramesLoaded(frames: List<Frame>?) {
    }

    override fun onLoggingImpression(i: Int) {
        adListener.onAdImpression()
        CrackleMediationManager.trackImpression(trackingId.element)
        onImpressionCallback.invoke()
        
        // The stamp opens the guard once touchDelayMs has passed; it is skipped when no guard was
        // created.
        if (touchDelayMs > 0) {
            lastTimestamp.element = SystemClock.uptimeMillis()
        }
    }

    override fun onAdClick(campaign: Campaign) {
        CrackleMediationManager.trackAdClick(trackingId.element)
        adListener.onAdClicked()
    }

    override fun onAdLoadError(s: String?) {
        // Same countdown as the empty-campaign case, but the SDK message is passed with code 0,
        // null becoming empty, and nothing is sent through reportError.
        handler.release()
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get()) {
            adListener.onAdFailedToLoad(AdsError(0, s ?: ""))
        }
    }
}
