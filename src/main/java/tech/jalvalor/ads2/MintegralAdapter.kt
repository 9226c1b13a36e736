/*
 * Turns Mintegral SDK load callbacks for splash (app-open), banner, native and bid interstitial
 * ads into the Crackle listener contract. On success each path wraps what it loaded (a handler, a
 * view, or a view plus its handler) and queues it with NullAdViewListener.enqueueAd. The entry
 * carries the adapter name, the format, a timeout that falls back to 55 when not positive, the ad
 * id and a CrackleAd holding price and size; revenue is then reported through
 * RevenueTracker.track. Each load or failure report to the caller's listener is guarded by
 * compareAndSet on a shared AtomicBoolean, so only the first report per request goes through.
 * Banner and native listeners share Ref holders with their creator: trackingRef gets a timestamp
 * suffix on load and keys impression and click tracking, and impressionTime is stamped at
 * impression and read by the touch-blocking wrappers.
 */
package tech.jalvalor.ads2

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import res.LayoutIds
import res.NativeViewIds

import util.RevenueTracker

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.NullAdViewListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Handles one splash load, either queuing the handler at once or handing readiness polling to
 * NullAdViewListener.renderWhenReady.
 */
class SplashLoadListener(
    private val price: Double,
    private val splashHandler: MBSplashHandler,
    private val placement: Any,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adId: String,
    private val revenueCallback: (Double) -> Unit,
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdListener,
) : MBSplashLoadListener {
    override fun isSupportZoomOut(p0: MBridgeIds?, p1: Boolean) { }

    /**
     * Cleanup runs even when another callback already completed the request: the shared app-open
     * flag is cleared and the handler destroyed before the guarded failure report.
     */
    override fun onLoadFailed(p0: MBridgeIds?, p1: String?, p2: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
        if (completed.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(AdsError(p2, p1 ?: ""))
        }
    }

    /**
     * The CrackleAd has zero width and height because a splash has no fixed size, and the same
     * instance is used on both the immediate and the deferred path.
     */
    override fun onLoadSuccessed(p0: MBridgeIds?, p1: Int) {
        val ad = CrackleAd(price, 0, 0)
        // Because of short-circuiting, isReady is only called when isAbEnabled() is true; the cast
        // throws ClassCastException if placement is not a String.
        if (!NullAdViewListener.isAbEnabled() || splashHandler.isReady((placement as String))) {
            // The handler and placement travel together in the list so whoever takes the entry
            // from the queue has both.
            NullAdViewListener.enqueueAd(
                context.applicationContext,
                adapter.getName(),
                AdFormat.AO,
                listOf(splashHandler, placement),
                timeout.takeIf { it > 0 } ?: 55,
                adId,
                ad,
                "",
                false,
            )
            // Revenue is tracked before the guarded onAdLoaded, so it is recorded even if the
            // request was already completed.
            RevenueTracker.track(price, 1000.0, revenueCallback)
            if (completed.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        } else {
            // Arguments in order: SSP info, timeout, a readiness predicate, an action that
            // receives an ssp value, a failure action, a loaded action and a cleanup action.
            NullAdViewListener.renderWhenReady(
                adapter.sspInfo(),
                timeout.takeIf { it > 0 } ?: 55,
                {
                    // Reads readiness fresh on every call rather than caching the result seen in
                    // onLoadSuccessed.
                    val ready = splashHandler.isReady(placement as String)
                    ready
                },
                { ssp: Int ->
                    RevenueTracker.track(price, 1000.0, revenueCallback)
                    // Here the ssp value passed to the lambda fills the slot where the immediate
                    // path passes the timeout.
                    NullAdViewListener.enqueueAd(
                        context.applicationContext,
                        adapter.getName(),
                        AdFormat.AO,
                        listOf(splashHandler, placement),
                        ssp,
                        adId,
                        ad,
                        "",
                        false,
                    )
                },
                {
                    // Guarded like every other report, so a late failure after a load has been
                    // reported is dropped.
                    if (completed.compareAndSet(false, true)) {
                        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    }
                },
                {
                    if (completed.compareAndSet(false, true)) {
                        listener.onAdLoaded(price)
                    }
                },
                {
                    // Same cleanup as onLoadFailed: clears the app-open flag and destroys the
                    // handler.
                    ZZS5.isAppOpenAdCalled.set(false)
                    splashHandler.onDestroy()
                },
            )
        }
    }
}

/**
 * Wraps a loaded MBBannerView in a fixed-size container, optionally behind a touch-blocking layer,
 * and queues it.
 */
class BannerAdListenerImpl(
    private val banner: MBBannerView,
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val trackingRef: Ref.ObjectRef<String>,
    private val context: Context,
    private val touchBlockMillis: Long,
    private val price: Double,
    private val size: BannerSize,
    private val adapter: ZZS5,
    private val format: AdFormat,
    private val timeout: Int,
    private val adId: String,
    private val revenueCallback: (Double) -> Unit,
    private val impressionTime: Ref.LongRef,
    private val impressionCallback: () -> Unit,
) : BannerAdListener {
    // Swallows touches until blockMillis have passed since the impression.
    class BannerTouchBlockingLayout(
        context: Context,
        private val impressionTime: Ref.LongRef,
        private val blockMillis: Long,
    ) : FrameLayout(context) {
        /**
         * Blocked until an impression is recorded (impressionTime stays 0) and for blockMillis
         * after it. With impression at uptime 10000 and blockMillis 1500, a touch at 11000
         * (elapsed 1000) is blocked and one at 11600 is not. uptimeMillis must stay the same clock
         * used in onLogImpression.
         */
        fun isTouchBlocked(): Boolean =
            impressionTime.element == 0L ||
                SystemClock.uptimeMillis() - impressionTime.element < blockMillis

        /**
         * Returning true steals the gesture from the banner child and routes it to this layout's
         * onTouchEvent.
         */
        override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
            return isTouchBlocked()
        }

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            // Consuming the event keeps it from bubbling to parents while blocked.
            if (isTouchBlocked()) return true
            return super.onTouchEvent(event)
        }
    }

    /**
     * The banner is released before the guarded report, whether or not the request already
     * completed.
     */
    override fun onLoadFailed(p0: MBridgeIds?, p1: String?) {
        banner.release()
        if (completed.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(AdsError(0, p1 ?: ""))
        }
    }

    /**
     * Impression time is stamped only when blocking is enabled, since the blocking wrapper exists
     * only in that case.
     */
    override fun onLogImpression(p0: MBridgeIds?) {
        listener.onAdImpression()
        NullAdViewListener.trackImpression(trackingRef.element)
        impressionCallback()
        if (touchBlockMillis > 0) {
            impressionTime.element = SystemClock.uptimeMillis()
        }
    }

    override fun showFullScreen(adInfo: MBridgeIds?) { }

    override fun closeFullScreen(adInfo: MBridgeIds?) { }

    override fun onLoadSuccessed(p0: MBridgeIds?) {
        // Appends "_" and wall-clock millis, e.g. "id" becomes "id_<millis>". Each further load
        // appends another suffix. The queue entry, impression and click tracking all use this
        // value.
        trackingRef.element = trackingRef.element + "_" + System.currentTimeMillis()
        // Clears every child of the old parent so the banner can be added below; Android throws
        // IllegalStateException when adding a view that already has a parent.
        if (banner.parent != null) {
            (banner.parent as? ViewGroup)?.removeAllViews()
        }

        // Container and banner both get the BannerSize in dp converted to pixels by the adapter,
        // centered in their parent.
        val rootLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                adapter.dpToPx(context, size.width.toFloat()),
                adapter.dpToPx(context, size.height.toFloat()),
                Gravity.CENTER,
            )
            removeAllViews()
            banner.layoutParams = ViewGroup.LayoutParams(
                adapter.dpToPx(context, size.width.toFloat()),
                adapter.dpToPx(context, size.height.toFloat()),
            )
            addView(banner)
        }

        // When touchBlockMillis is 0 or less, no wrapper is created and touches reach the banner
        // directly.
        val displayView = if (touchBlockMillis > 0) {
            BannerTouchBlockingLayout(
                context,
                impressionTime,
                touchBlockMillis,
            ).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                )
                addView(rootLayout)
            }
        } else {
            rootLayout
        }

        // Reported size is the BannerSize in dp units, not the pixel size used for layout.
        val ad = CrackleAd(
            price,
            size.width,
            size.height,
        )

        // The view list holds only the display view; the native path also adds its bid handler and
        // passes true as the last argument.
        NullAdViewListener.enqueueAd(
            context.applicationContext,
            adapter.getName(),
            format,
            listOf(displayView),
            timeout.takeIf { it > 0 } ?: 55,
            adId,
            ad,
            trackingRef.element,
            false,
        )
        RevenueTracker.track(price, 1000.0, revenueCallback)
        if (completed.compareAndSet(false, true)) {
            listener.onAdLoaded(ad)
        }
    }

    override fun onCloseBanner(p0: MBridgeIds?) { }

    /**
     * Uses the suffixed tracking key set in onLoadSuccessed.
     */
    override fun onClick(p0: MBridgeIds?) {
        NullAdViewListener.trackAdClick(trackingRef.element)
        listener.onAdClicked()
    }

    override fun onLeaveApp(p0: MBridgeIds?) { }
}

/**
 * Builds a native ad view from the first loaded campaign, sized and laid out by format, and queues
 * it together with the bid handler.
 */
class NativeAdListenerImpl(
    private val trackingRef: Ref.ObjectRef<String>,
    private val listener: CrackleNewAdViewAdListener,
    private val bidHandler: MBBidNativeHandler,
    private val completed: AtomicBoolean,
    private val context: Context,
    private val price: Double,
    private val format: AdFormat,
    private val adapter: ZZS5,
    private val touchBlockMillis: Long,
    private val timeout: Int,
    private val adId: String,
    private val revenueCallback: (Double) -> Unit,
    private val impressionTime: Ref.LongRef,
    private val impressionCallback: () -> Unit,
) : NativeListener.NativeAdListener {
    // Swallows touches until blockMillis have passed since the impression.
    class NativeTouchBlockingLayout(
        context: Context,
        private val impressionTime: Ref.LongRef,
        private val blockMillis: Long,
    ) : FrameLayout(context) {
        /**
         * Same rule as the banner wrapper: blocked before any impression and for blockMillis after
         * it.
         */
        fun isTouchBlocked(): Boolean =
            impressionTime.element == 0L ||
                SystemClock.uptimeMillis() - impressionTime.element < blockMillis

        /**
         * Intercepts so the native ad's child views never see blocked touches.
         */
        override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
            return isTouchBlocked()
        }

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            if (isTouchBlocked()) return true
            return super.onTouchEvent(event)
        }
    }

    /**
     * A null or empty campaign list counts as a failure; otherwise only the first campaign is
     * shown.
     */
    override fun onAdLoaded(p0: List<Campaign?>?, p1: Int) {
        if (!p0.isNullOrEmpty()) {
            trackingRef.element = trackingRef.element + "_" + System.currentTimeMillis()
            // Default is a 320x50 dp slot with the small banner layout; the format switch below
            // may replace both.
            var rootLayout = RelativeLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 320.0f),
                    adapter.dpToPx(context, 50.0f),
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            val ad = CrackleAd(
                price,
                320,
                50,
            )
            var adViewBinder =
                CrackleNativeAdViewBinder.Builder(LayoutIds.banner)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setOptionsContentViewGroupId(NativeViewIds.options)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()

            // LB and LU become 320x100 with the large banner layout. RB and RU always become
            // 300x250, and AB and AU do so only when t is "inline". AB or AU with any other t, and
            // every other format, keep the 320x50 default.
            when (format) {
                is AdFormat.LB, is AdFormat.LU -> {
                    rootLayout.layoutParams = FrameLayout.LayoutParams(
                        adapter.dpToPx(context, 320.0f),
                        adapter.dpToPx(context, 100.0f),
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    ad.height = 100
                    adViewBinder =
                        CrackleNativeAdViewBinder.Builder(LayoutIds.largeBanner)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setOptionsContentViewGroupId(NativeViewIds.options)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                }

                is AdFormat.RB, is AdFormat.RU,
                is AdFormat.AB, is AdFormat.AU,
                    -> {
                    // The empty branch leaves the 320x50 defaults in place for non-inline AB and
                    // AU.
                    if (((format is AdFormat.AB) && format.t != "inline") ||
                        ((format is AdFormat.AU) && format.t != "inline")
                    ) {
                    } else {
                        rootLayout.layoutParams = FrameLayout.LayoutParams(
                            adapter.dpToPx(context, 300.0f),
                            adapter.dpToPx(context, 250.0f),
                        ).apply {
                            gravity = Gravity.CENTER
                        }
                        // ad width and height are kept in step with the dp layout size set just
                        // above.
                        ad.width = 300
                        ad.height = 250
                        adViewBinder =
                            CrackleNativeAdViewBinder.Builder(LayoutIds.mediumRectangleWide)
                                .setHeadlineTextViewId(NativeViewIds.headline)
                                .setBodyTextViewId(NativeViewIds.body)
                                .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                .setIconImageViewId(NativeViewIds.icon)
                                .setMediaContentViewGroupId(NativeViewIds.media)
                                .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                .setOptionsContentViewGroupId(NativeViewIds.options)
                                .setCallToActionButtonId(NativeViewIds.callToAction)
                                .build()
                    }
                }

                else -> Unit
            }
            rootLayout.removeAllViews()
            // A null first element makes the cast throw. The campaign is converted with the bid
            // handler and context, then rendered through adViewBinder.
            rootLayout.addView(
                adapter.showNativeAd(
                    context,
                    adapter.convertToCrackleNativeAd(
                        p0[0] as Campaign,
                        bidHandler,
                        context,
                    ),
                    adViewBinder,
                ),
            )

            // Same optional touch-blocking wrapper as the banner path, keyed to the shared
            // impressionTime.
            val displayView = if (touchBlockMillis > 0) {
                NativeTouchBlockingLayout(
                    context,
                    impressionTime,
                    touchBlockMillis,
                ).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    )
                    addView(rootLayout)
                }
            } else {
                rootLayout
            }

            // The bid handler is queued alongside the view so the consumer can reach it, and the
            // last flag is true, unlike the banner and splash calls.
            NullAdViewListener.enqueueAd(
                context.applicationContext,
                adapter.getName(),
                format,
                listOf(displayView, bidHandler),
                timeout.takeIf { it > 0 } ?: 55,
                adId,
                ad,
                trackingRef.element,
                true,
            )

            RevenueTracker.track(price, 1000.0, revenueCallback)
            if (completed.compareAndSet(false, true)) {
                listener.onAdLoaded(ad)
            }
        } else {
            // Failure path: releases the bid handler, reports a guarded internal error, then sends
            // a diagnostic string, e.g. "banner?p0=null&p1=0" for a null list.
            bidHandler.bidRelease()
            if (completed.compareAndSet(false, true)) {
                listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
            }
            val message = "banner?p0=$p0&p1=$p1"
            adapter.reportError(message)
        }
    }

    override fun onAdClick(p0: Campaign?) {
        NullAdViewListener.trackAdClick(trackingRef.element)
        listener.onAdClicked()
    }

    override fun onAdFramesLoaded(p0: MutableList<Frame>?) { }

    /**
     * Impression handling matches the banner listener, stamping impressionTime only when blocking
     * is enabled.
     */
    override fun onLoggingImpression(p0: Int) {
        listener.onAdImpression()
        NullAdViewListener.trackImpression(trackingRef.element)
        impressionCallback()
        if (touchBlockMillis > 0) {
            impressionTime.element = SystemClock.uptimeMillis()
        }
    }

    /**
     * Releases the bid handler before the guarded failure report, with error code 0 and an empty
     * message for null.
     */
    override fun onAdLoadError(p0: String?) {
        bidHandler.bidRelease()
        if (completed.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(AdsError(0, p0 ?: ""))
        }
    }
}

/**
 * A function object taking an ssp value, so it can be passed where an (Int) -> Unit callback is
 * expected. It tracks revenue and queues the interstitial handler itself, not a list, with ssp in
 * the timeout slot. It never touches the listener or a completion flag.
 */
class InterstitialBidLoadCallback(
    private val revenueCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBBidNewInterstitialHandler,
    private val adId: String,
    private val ad: CrackleAd,
) : (Int) -> Unit {
    override fun invoke(ssp: Int) {
        RevenueTracker.track(price, 1000.0, revenueCallback)
        NullAdViewListener.enqueueAd(
            context.applicationContext,
            adapter.getName(),
            AdFormat.I,
            handler,
            ssp,
            adId,
            ad,
            "",
            false,
        )
    }
}

/**
 * Reports a guarded internal error, so it stays silent if the request already completed.
 */
class InterstitialFailedCallback(
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val adapter: ZZS5,
) : () -> Unit {
    override fun invoke() {
        if (completed.compareAndSet(false, true)) {
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
        }
    }
}

/**
 * Polls the handler's bid readiness on each call, for use as a readiness predicate.
 */
class InterstitialReadyCheck(
    private val handler: MBBidNewInterstitialHandler
) : () -> Boolean {
    override fun invoke(): Boolean {
        return handler.isBidReady
    }
}
