/*
 * Handles banner load callbacks from the SDK's banner view. On success it re-parents the view into
 * a sized FrameLayout, may wrap that in a BannerTouchGuard, queues it with CrackleMediationManager
 * and reports the first load. On failure it releases the view and reports failure only when it was
 * the last pending load. The pendingCount and loadedFlag atomics and the trackingId and
 * lastTimestamp refs are shared with the caller, so impression and click tracking reuse the id
 * fixed at load time and the guard reads the impression stamp written here.
 */
package tech.jalvalor.ads2

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import util.RevenueTracker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

/**
 * pendingCount counts loads still outstanding across every listener that shares it, and loadedFlag
 * records that one of them already succeeded; both belong to the caller and are only read or
 * updated here.
 */
internal class BannerLoadListener(private val view: MBBannerView, private val pendingCount: AtomicInteger,
                                   private val loadedFlag: AtomicBoolean, private val adListener: CrackleNewAdViewAdListener,
                                   private val trackingId: Ref.ObjectRef<String>, private val context: Context, private val touchDelayMs: Long,
                                   private val price: Double, private val size: BannerSize, private val mintegralSsp: ZZS12,
                                   private val adFormat: AdFormat, private val timeout: Int, private val adUnitId: String,
                                   private val revenueCallback: (Double) -> Unit, private val lastTimestamp: Ref.LongRef,
                                   private val onImpressionCallback: () -> Unit)
    : BannerAdListener {
    override fun onLoadSuccessed(mBridgeIds: MBridgeIds?) {
        // Suffixes the shared id with the load time, e.g. "abc" becomes "abc_12345"; enqueueAd,
        // impression and click tracking all read this suffixed value, so it has to be set before
        // them.
        trackingId.element = trackingId.element + "_" + System.currentTimeMillis()

        var parentView: FrameLayout? = null

        // A view that already has a parent cannot be added to another one; emptying the old parent
        // detaches it, along with any siblings there, before addView below.
        if (view.parent != null) {
            val parent = view.parent
            if (parent is ViewGroup) {
                parent.removeAllViews()
            }
        }

        parentView = FrameLayout(context)

        // Both the wrapper and the banner view get the BannerSize passed through dpToPx, so the
        // wrapper exactly fits the view and is centered in whatever FrameLayout hosts it.
        val parentParams =
            FrameLayout.LayoutParams(mintegralSsp.dpToPx(context, size.width.toFloat()), mintegralSsp.dpToPx(context, size.height.toFloat()), Gravity.CENTER)
        parentView.layoutParams = parentParams

        parentView.removeAllViews()

        val params = ViewGroup.LayoutParams(mintegralSsp.dpToPx(context, size.width.toFloat()), mintegralSsp.dpToPx(context, size.height.toFloat()))
        view.layoutParams = params

        parentView.addView(view)

        // Add touch-blocking wrapper if enabled
        var containerView: FrameLayout = parentView
        // With a positive delay the sized wrapper goes inside a BannerTouchGuard sharing
        // lastTimestamp, so taps are swallowed until onLogImpression stamps it and the delay has
        // passed; with zero or less the wrapper is queued as is.
        if (touchDelayMs > 0) {
            val touchGuard = BannerTouchGuard(context, lastTimestamp, touchDelayMs)
            touchGuard.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            touchGuard.addView(parentView)
            containerView = touchGuard
        }

        val crackleAd = CrackleAd(price, size.width, size.height)
        // The queued view is the outermost container, guard included, and a timeout of zero or
        // less falls back to 55; CrackleAd carries the unconverted BannerSize width and height.
        CrackleMediationManager.enqueueAd(context.applicationContext, mintegralSsp.name, adFormat, listOf(containerView), if (timeout > 0) timeout else 55, adUnitId, crackleAd, trackingId.element, false)
        RevenueTracker.track(price, 1000.0, revenueCallback)

        // compareAndSet lets only the first successful listener notify, and only while
        // pendingCount is above zero; a success leaves pendingCount unchanged, and later failures
        // are silenced by the loadedFlag check.
        if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) {
            adListener.onAdLoaded(crackleAd)
        }
    }

    override fun onLoadFailed(mBridgeIds: MBridgeIds?, s: String?) {
        view.release()
        // Failure is reported once, by the listener whose decrement brings pendingCount to zero,
        // and only if none succeeded: with 3 pending, two failures leave 2 then 1 silently, the
        // third reaches 0 and calls onAdFailedToLoad. A null message becomes empty.
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get()) {
            adListener.onAdFailedToLoad(AdsError(0, s ?: ""))
        }
    }

    override fun onLogImpression(mBridgeIds: MBridgeIds?) {
        adListener.onAdImpression()
        CrackleMediationManager.trackImpression(trackingId.element)
        onImpressionCallback.invoke()
        
        // Stamping uptime here is what opens the touch guard; it is skipped when no guard was
        // created.
        if (touchDelayMs > 0) {
            lastTimestamp.element = SystemClock.uptimeMillis()
        }
    }

    override fun onClick(mBridgeIds: MBridgeIds?) {
        CrackleMediationManager.trackAdClick(trackingId.element)
        adListener.onAdClicked()
    }

    override fun showFullScreen(mBridgeIds: MBridgeIds?) {
    }

    override fun closeFullScreen(mBridgeIds: MBridgeIds?) {
    }

    override fun onLeaveApp(mBridgeIds: MBridgeIds?) {
    }

    override fun onCloseBanner(mBridgeIds: MBridgeIds?) {
    }
}
