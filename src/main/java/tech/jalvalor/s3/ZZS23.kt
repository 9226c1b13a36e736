/*
 * Adapts the Google Mobile Ads SDK to the SSP interface. Each load method builds requests through
 * getAdManagerAdRequest, starts a primary load plus optional add-on loads, stores every accepted
 * result with CrackleMediationManager.enqueueAd, and reports at most one outcome to the caller's
 * listener. Within one load call, a shared AtomicBoolean is set by the first success or the tmax
 * timer, and a shared AtomicInteger counts the requests still outstanding, which each failure
 * decrements. Native results are wrapped by convertToCrackleNativeAd and drawn by showNativeAd or
 * showMaxNativeAd; the show methods dispatch on the stored object's runtime type. The companion
 * object holds the single instance and a mute flag shared by init, setAppVolume and the
 * full-screen native add-ons.
 */
package tech.jalvalor.s3

import app.adloader.MicrosConverter
import app.adloader.SessionTagBuilder

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep

import callbacks.RevenueCallback
import callbacks.VoidCallback

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.ceil

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

@Keep
class ZZS23 : SSP {

    /**
     * This value is not fixed in the log tags: they read it through the adapterVersion property as
     * the av= field, so changing it here changes every tag the class writes.
     */
    override fun getAdapterVersion(): String = "1.2.7.0"

    override fun isAdAttributionEnabled(): Boolean = false


    /**
     * Read from the linked SDK's VersionInfo on every call, so it follows whichever SDK build is
     * on the classpath. isCompatibleWithPublisher reads the same VersionInfo by its numeric parts
     * instead of this text.
     */
    override fun getSdkVersion(): String = MobileAds.getVersion().toString()

    /**
     * This value is the s<name> part of every log tag and the network name passed to enqueueAd and
     * showFullScreenAd, so every stored ad carries it.
     */
    override fun getName(): String = "23"

    /**
     * A new AdsError with code -1 is built on each call. It is used for timeouts, self-served
     * responses, thrown loads, unsupported add-on entries and show failures, so the code alone
     * cannot tell those cases apart.
     */
    private fun getInternalErrorMsg(): AdsError = AdsError(-1, "Internal Error")

    /**
     * Returns at once and does all work on a background task. The mute and child-directed settings
     * are applied before MobileAds.initialize is called. A throw in either of those two steps is
     * swallowed without logging. A throw from initialize is logged, and inhibitNetworkInitCallback
     * is then never invoked.
     */
    override fun init(
        context: Context, appKey: String, classPath: String,
        initDelay: Int, crackleId: String,
        inhibitNetworkInitCallback: VoidCallback
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // Only a true value acts. A null or false setting leaves both the shared flag and
                // the SDK's app-muted state as they were, so a mute set earlier through
                // setAppVolume is not undone here.
                CrackleSettings.isVideoMuted?.let {
                    if (it) {
                        isFullScreenMuted.set(true)
                        MobileAds.setAppMuted(true)
                    }
                }
            } catch (e: Throwable) {
            }
            try {
                // Only true changes anything. The current RequestConfiguration is copied through
                // toBuilder, so the settings already on it are kept and only the child-directed
                // tag is replaced.
                CrackleSettings.isChildUser?.let {
                    if (it) {
                        MobileAds.setRequestConfiguration(
                            MobileAds.getRequestConfiguration().toBuilder()
                                .setTagForChildDirectedTreatment(
                                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                                ).build()
                        )
                    }
                }
            } catch (e: Throwable) {
            }
            try {
                // The lambda is the SDK's initialization-complete listener.
                // inhibitNetworkInitCallback therefore runs only after the SDK reports completion,
                // not when this call returns.
                MobileAds.initialize(context) {
                    inhibitNetworkInitCallback.invoke()
                }
            } catch (e: Throwable) {
                // Tag layout used by every catch in the class: adapter name, a fixed core value,
                // the live SDK version and adapterVersion, joined as query-style pairs.
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }
    }

    /**
     * Requests one banner slot. The primary AdLoader on adUnitId accepts either a native ad, drawn
     * into a fixed-size template, or an AdManagerAdView in the sizes named by adFormat. Each FSN
     * entry of key3 adds one native request. adFormat must not be empty, because adFormat[0] picks
     * the request extras and the template. An empty list throws inside the background task and is
     * counted as a failed primary request.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        key2: Any,
        key3: Map<AdFormat, Pair<String, Double>>,
        key4: Long,
        key5: Long,
        placements: Bundle,
        adTimeOut: Int,
        tmax: Long,
        isBannerContainer: Boolean,
        sdkAppendPublisher: String,
        key6: String,
        isEnableRefreshSlots: Boolean,
        isBannerAd: Boolean
    ) {
        // One-shot flag for this call. The first success or the tmax timer to win compareAndSet is
        // the only one that reports; any later success or timeout is dropped. Failures never set
        // it; they only read it before reporting.
        val failureCalled = AtomicBoolean(false)
        // Counts requests still outstanding: the primary plus one per key3 entry. Each failure,
        // self-served response, thrown load or skipped add-on decrements it, and only the
        // decrement that reaches 0 reports a failure. Example: two add-ons start it at 3. The
        // primary fails (2), one add-on is not FSN (1), and the other fails (0). That last error
        // is sent if no success came first. A success never decrements it.
        val remaining = AtomicInteger(key3.size + 1)

        // With tmax of 0 or less no timer runs, and the listener hears nothing until a success or
        // the final failure. When the timer fires, it reports only if it wins the flag while a
        // request is still outstanding. After the final failure the count is 0, so the timer stays
        // silent.
        if (tmax > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    if (remaining.get() > 0) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, tmax)
        }

        // The primary load runs on a background task, so this method returns before any request is
        // built. The add-on loop below starts without waiting for it.
        MainThreadRunner.runBackgroundTask {
            try {
                // Only the first format chooses extras. For B, LB and AB, its p value becomes the
                // collapsible network extra; any other first format sends none. Later entries of
                // adFormat still add their sizes to the loader.
                val adRequest = when (val format = adFormat[0]) {
                    is AdFormat.B -> getAdManagerAdRequest(floor, placements, format.p)
                    is AdFormat.LB -> getAdManagerAdRequest(floor, placements, format.p)
                    is AdFormat.AB -> getAdManagerAdRequest(floor, placements, format.p)
                    else -> getAdManagerAdRequest(floor, placements)
                }
                // Both result callbacks below capture this variable and advance it each time a
                // result is accepted. The updated value is what enqueueAd receives.
                var publisherKey = key6
                var isAdVisible = false
                AdLoader.Builder(context, updatedAdUnitId(adUnitId, isBannerAd))
                    .forNativeAd { bannerNativeAd ->
                        if (bannerNativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forNativeAd
                        }
                        // The new key is built by SessionTagBuilder from the previous key followed
                        // by an underscore.
                        publisherKey = SessionTagBuilder.build(StringBuilder().append(publisherKey).append('_'))
                        // Default template: a 320x50 dp container, centered in a FrameLayout
                        // parent, using banner50 with no body, media or star rating. The when
                        // below may change both the size and the layout.
                        var viewGroupContainer: ViewGroup = RelativeLayout(context)
                        val layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, 320F),
                            dpToPx(context, 50F)
                        )
                        layoutParams.gravity = Gravity.CENTER
                        viewGroupContainer.layoutParams = layoutParams
                        // The CrackleAd width and height are the template's dp size. The branches
                        // below change them to match the template they choose.
                        val ad = CrackleAd(floor, 320, 50)
                        var binder = CrackleNativeAdViewBinder.Builder(R.layout.banner50)
                            .setHeadlineTextViewId(R.id.headline)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.icon)
                            .setOptionsContentViewGroupId(R.id.options)
                            .setCallToActionButtonId(R.id.callToAction).build()
                        val bannerFormat = adFormat[0]
                        // && binds tighter than ||, so each case reads as one format, or AB with a
                        // given t. LB, or AB with t "large_anchored", gives 320x100 with
                        // banner100. RB, or AB with t "inline", gives 300x250 with a media slot.
                        // B, or AB with any other t, keeps 320x50.
                        when {
                            bannerFormat is AdFormat.LB ||
                                bannerFormat is AdFormat.AB && bannerFormat.t == "large_anchored" -> {
                                val largeParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 320F),
                                    dpToPx(context, 100F)
                                )
                                largeParams.gravity = Gravity.CENTER
                                viewGroupContainer.layoutParams = largeParams
                                ad.height = 100
                                binder = CrackleNativeAdViewBinder.Builder(R.layout.banner100)
                                    .setHeadlineTextViewId(R.id.headline)
                                    .setBodyTextViewId(R.id.body)
                                    .setAdvertiserTextViewId(R.id.advertiser)
                                    .setIconImageViewId(R.id.icon)
                                    .setStarRatingContentViewGroupId(R.id.starRating)
                                    .setOptionsContentViewGroupId(R.id.options)
                                    .setCallToActionButtonId(R.id.callToAction).build()
                            }

                            bannerFormat is AdFormat.RB ||
                                bannerFormat is AdFormat.AB && bannerFormat.t == "inline" -> {
                                val rectangleParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 300F),
                                    dpToPx(context, 250F)
                                )
                                rectangleParams.gravity = Gravity.CENTER
                                viewGroupContainer.layoutParams = rectangleParams
                                ad.width = 300
                                ad.height = 250
                                // The rectangle layout follows the media's width-to-height ratio.
                                // A ratio of 1.78, or any value from 1.0 up, picks rectangle_wide;
                                // 0.8 picks rectangle_tall. Missing media content counts as 1.0,
                                // so it gets the wide layout.
                                binder = CrackleNativeAdViewBinder.Builder(
                                    if ((bannerNativeAd.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f) {
                                        R.layout.rectangle_wide
                                    } else {
                                        R.layout.rectangle_tall
                                    }
                                )
                                    .setHeadlineTextViewId(R.id.headline)
                                    .setBodyTextViewId(R.id.body)
                                    .setAdvertiserTextViewId(R.id.advertiser)
                                    .setIconImageViewId(R.id.icon)
                                    .setMediaContentViewGroupId(R.id.media)
                                    .setStarRatingContentViewGroupId(R.id.starRating)
                                    .setOptionsContentViewGroupId(R.id.options)
                                    .setCallToActionButtonId(R.id.callToAction).build()
                            }

                            else -> {}
                        }
                        viewGroupContainer.removeAllViews()
                        // showNativeAd returns an empty FrameLayout when it cannot render. In that
                        // case the empty frame is what ends up enqueued and reported as loaded.
                        viewGroupContainer.addView(
                            showNativeAd(context, bannerNativeAd.convertToCrackleNativeAd(context), binder)
                        )
                        // The response info text goes to handleGamInteraction for every accepted
                        // result, before the ad is enqueued.
                        bannerNativeAd.responseInfo?.also { info ->
                            CrackleMediationManager.handleGamInteraction(context, info.toString())
                        }
                        // When key5 is positive, the template is nested in a wrap-content
                        // FrameLayout that overrides onWindowVisibilityChanged. That wrapper, not
                        // the template, is what gets enqueued.
                        if (key5 > 0L) {
                            val refreshWrapper = object : FrameLayout(context) {
                                override fun onWindowVisibilityChanged(visibility: Int) {
                                    super.onWindowVisibilityChanged(visibility)
                                    isAdVisible = visibility == View.VISIBLE
                                }
                            }
                            refreshWrapper.layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                            refreshWrapper.addView(viewGroupContainer)
                            viewGroupContainer = refreshWrapper
                        }
                        // The ad is stored as a one-element view list. An adTimeOut of 0 or less
                        // is replaced by 55: -1 and 0 both pass 55, while 30 passes 30. The
                        // primary request passes false as the last argument; add-on requests pass
                        // true.
                        CrackleMediationManager.enqueueAd(
                            context.applicationContext, name, bannerFormat,
                            listOf(viewGroupContainer),
                            when {
                                adTimeOut > 0 -> adTimeOut
                                else -> 55
                            }, sdkAppendPublisher, ad, publisherKey, false
                        )

                        // The listener is attached after enqueueing. Each paid event hands
                        // MicrosConverter the raw micros, the constant 1000000 and the ssp revenue
                        // callback.
                        bannerNativeAd.setOnPaidEventListener { adValue ->
                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                        }

                        // Success is reported only by the call that flips the flag, and only while
                        // a request is still counted as outstanding. A success after the timer
                        // fired is still enqueued, but the listener does not hear of it.
                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(ad)
                        }
                    }
                    .forAdManagerAdView({ mBannerAdView ->
                        if (mBannerAdView.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            // Same self-served rule as the native branch: the banner view is
                            // neither enqueued nor reported, and the request counts as failed.
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forAdManagerAdView
                        }
                        publisherKey = SessionTagBuilder.build(StringBuilder().append(publisherKey).append('_'))
                        // addView throws on a view that already has a parent. Clearing all
                        // children of that parent detaches the banner view before it is wrapped or
                        // enqueued.
                        if (mBannerAdView.parent != null) {
                            (mBannerAdView.parent as? ViewGroup)?.removeAllViews()
                        }
                        // The size comes from the served AdSize. A null adSize falls back to 320
                        // by 250, in dp.
                        val ad = CrackleAd(
                            floor, mBannerAdView.adSize?.width ?: 320, mBannerAdView.adSize?.height ?: 250
                        )
                        mBannerAdView.responseInfo?.also { info ->
                            CrackleMediationManager.handleGamInteraction(context, info.toString())
                        }
                        val nativeAdContainer: ViewGroup
                        // Same key5 rule as the native path. A positive key5 wraps the
                        // AdManagerAdView in a visibility-tracking FrameLayout; otherwise the view
                        // itself is enqueued.
                        if (key5 > 0L) {
                            nativeAdContainer = object : FrameLayout(context) {
                                override fun onWindowVisibilityChanged(visibility: Int) {
                                    super.onWindowVisibilityChanged(visibility)
                                    isAdVisible = visibility == View.VISIBLE
                                }
                            }
                            nativeAdContainer.layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                            nativeAdContainer.addView(mBannerAdView)
                        } else {
                            nativeAdContainer = mBannerAdView
                        }
                        CrackleMediationManager.enqueueAd(
                            context.applicationContext, name, adFormat[0],
                            listOf(nativeAdContainer),
                            when {
                                adTimeOut > 0 -> adTimeOut
                                else -> 55
                            }, sdkAppendPublisher, ad, publisherKey, false
                        )

                        mBannerAdView.setOnPaidEventListener { adValue ->
                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                        }

                        // The same flag and count gate as the native branch, so a native result
                        // and a banner result cannot both be reported.
                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(ad)
                        }
                    }, *adFormat.flatMap { bannerFormat ->
                        bannerFormat.toAdManagerAdSize(context)
                    }.toTypedArray())
                    .withAdListener(object : AdListener() {
                        // Covers network failure of the primary request and forwards the SDK's own
                        // code and message. Success and self-served rejection are handled in the
                        // result callbacks above.
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        // An impression from either a native or a banner result invokes
                        // networkSdkAppendInit.
                        override fun onAdImpression() {
                            networkSdkAppendInit.invoke()
                        }
                    })
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder().setStartMuted(true).build()
                            )
                            .build()
                    )
                    .build().loadAd(adRequest)
            } catch (e: Throwable) {
                // A throw while building or starting the primary request counts as that request's
                // failure and is then logged. An empty adFormat ends up here.
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }

        // Add-ons are loaded only for FSN entries with a non-empty unit id. Each one gets its own
        // AdLoader, floor and key. Any other entry counts as failed at once and is logged. That
        // decrement can end the whole call if every other request has already failed.
        try {
            key3.forEach { (format, pair) ->
                val addOnAdUnitId = pair.first
                val addOnFloor = pair.second
                if (format is AdFormat.FSN && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            // Each add-on starts its own key from key6, separate from the
                            // primary's key.
                            var publisherKey = key6
                            var isAdVisible = false
                            // The add-on registers only a native callback, so it never returns a
                            // banner view. Its request uses the add-on floor and carries no
                            // collapsible extra.
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, isBannerAd))
                                .forNativeAd { bannerNativeAd ->
                                    if (bannerNativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        // A self-served add-on counts down the same shared counter
                                        // as the primary.
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    publisherKey =
                                        SessionTagBuilder.build(StringBuilder().append(publisherKey).append('_'))
                                    var viewGroupContainer: ViewGroup = RelativeLayout(context)
                                    val layoutParams = FrameLayout.LayoutParams(
                                        dpToPx(context, 320F),
                                        dpToPx(context, 50F)
                                    )
                                    layoutParams.gravity = Gravity.CENTER
                                    viewGroupContainer.layoutParams = layoutParams
                                    // The CrackleAd uses the add-on's own floor, while the
                                    // template size still follows adFormat[0] of the primary
                                    // request.
                                    val ad = CrackleAd(addOnFloor, 320, 50)
                                    var binder = CrackleNativeAdViewBinder.Builder(R.layout.banner50)
                                        .setHeadlineTextViewId(R.id.headline)
                                        .setAdvertiserTextViewId(R.id.advertiser)
                                        .setIconImageViewId(R.id.icon)
                                        .setOptionsContentViewGroupId(R.id.options)
                                        .setCallToActionButtonId(R.id.callToAction).build()
                                    val bannerFormat = adFormat[0]
                                    when {
                                        bannerFormat is AdFormat.LB ||
                                            bannerFormat is AdFormat.AB && bannerFormat.t == "large_anchored" -> {
                                            val largeParams = FrameLayout.LayoutParams(
                                                dpToPx(context, 320F),
                                                dpToPx(context, 100F)
                                            )
                                            largeParams.gravity = Gravity.CENTER
                                            viewGroupContainer.layoutParams = largeParams
                                            ad.height = 100
                                            binder = CrackleNativeAdViewBinder.Builder(R.layout.banner100)
                                                .setHeadlineTextViewId(R.id.headline)
                                                .setBodyTextViewId(R.id.body)
                                                .setAdvertiserTextViewId(R.id.advertiser)
                                                .setIconImageViewId(R.id.icon)
                                                .setStarRatingContentViewGroupId(R.id.starRating)
                                                .setOptionsContentViewGroupId(R.id.options)
                                                .setCallToActionButtonId(R.id.callToAction).build()
                                        }

                                        bannerFormat is AdFormat.RB ||
                                            bannerFormat is AdFormat.AB && bannerFormat.t == "inline" -> {
                                            val rectangleParams = FrameLayout.LayoutParams(
                                                dpToPx(context, 300F),
                                                dpToPx(context, 250F)
                                            )
                                            rectangleParams.gravity = Gravity.CENTER
                                            viewGroupContainer.layoutParams = rectangleParams
                                            ad.width = 300
                                            ad.height = 250
                                            binder = CrackleNativeAdViewBinder.Builder(
                                                if ((bannerNativeAd.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f) {
                                                    R.layout.rectangle_wide
                                                } else {
                                                    R.layout.rectangle_tall
                                                }
                                            )
                                                .setHeadlineTextViewId(R.id.headline)
                                                .setBodyTextViewId(R.id.body)
                                                .setAdvertiserTextViewId(R.id.advertiser)
                                                .setIconImageViewId(R.id.icon)
                                                .setMediaContentViewGroupId(R.id.media)
                                                .setStarRatingContentViewGroupId(R.id.starRating)
                                                .setOptionsContentViewGroupId(R.id.options)
                                                .setCallToActionButtonId(R.id.callToAction).build()
                                        }

                                        else -> {}
                                    }
                                    viewGroupContainer.removeAllViews()
                                    viewGroupContainer.addView(
                                        showNativeAd(context, bannerNativeAd.convertToCrackleNativeAd(context), binder)
                                    )
                                    bannerNativeAd.responseInfo?.also { info ->
                                        CrackleMediationManager.handleGamInteraction(context, info.toString())
                                    }
                                    if (key5 > 0L) {
                                        val refreshWrapper = object : FrameLayout(context) {
                                            override fun onWindowVisibilityChanged(visibility: Int) {
                                                super.onWindowVisibilityChanged(visibility)
                                                isAdVisible = visibility == View.VISIBLE
                                            }
                                        }
                                        refreshWrapper.layoutParams = FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.WRAP_CONTENT,
                                            FrameLayout.LayoutParams.WRAP_CONTENT,
                                            Gravity.CENTER
                                        )
                                        refreshWrapper.addView(viewGroupContainer)
                                        viewGroupContainer = refreshWrapper
                                    }
                                    // Stored under the primary's first format. The last argument
                                    // is true here, where the primary passes false.
                                    CrackleMediationManager.enqueueAd(
                                        context.applicationContext, name, bannerFormat,
                                        listOf(viewGroupContainer),
                                        when {
                                            adTimeOut > 0 -> adTimeOut
                                            else -> 55
                                        }, sdkAppendPublisher, ad, publisherKey, true
                                    )

                                    bannerNativeAd.setOnPaidEventListener { adValue ->
                                        MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                    }

                                    // An add-on can win the call. Whichever request first flips
                                    // the shared flag is the one reported.
                                    if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                        crackleNewAdViewAdListener.onAdLoaded(ad)
                                    }
                                }
                                .withAdListener(object : AdListener() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        // An add-on network failure reports the SDK error only if
                                        // it is the last outstanding request and nothing has
                                        // succeeded.
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdViewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdImpression() {
                                        networkSdkAppendInit.invoke()
                                    }
                                })
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(true).build()
                                        )
                                        .build()
                                )
                                .build().loadAd(getAdManagerAdRequest(addOnFloor, placements))
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else {
                    // Entries that are not FSN, or that have an empty unit id, count as failed
                    // without sending any request.
                    if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in BAN, adUnitId = $addOnAdUnitId adFormat = $format",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (e: Throwable) {
            // A throw from the loop itself, or from scheduling a task, is logged without touching
            // the count. Entries not yet counted then keep the call open until the tmax timer
            // fires, if one was set.
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Loads an interstitial through AdManagerInterstitialAd plus one native add-on per FSN entry
     * of key5. The flag and counter follow the loadBannerAd rules. isEnableRefreshSlots decides
     * test-unit substitution here. The listener receives only the eCpm of the reported CrackleAd,
     * not the ad.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        key4: Any,
        key5: Map<AdFormat, Pair<String, Double>>,
        key6: Long,
        key7: Long,
        placements: Bundle,
        adTimeOut: Int,
        tmax: Long,
        sdkAppendPublisher: String,
        key8: Boolean,
        isEnableRefreshSlots: Boolean
    ) {
        // The flag and counter are scoped to this call. The count starts at key5.size + 1, so an
        // empty add-on map gives 1.
        val failureCalled = AtomicBoolean(false)
        val remaining = AtomicInteger(key5.size + 1)

        if (tmax > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    if (remaining.get() > 0) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, tmax)
        }

        // The primary full-screen load is posted to the main thread, while the native add-ons
        // below run on background tasks.
        MainThreadRunner.runOnMainThread {
            try {
                AdManagerInterstitialAd.load(
                    context, updatedAdUnitId(adUnitId, isEnableRefreshSlots),
                    getAdManagerAdRequest(floor, placements),
                    object : AdManagerInterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            // This failure path reports the SDK error only if no add-on is still
                            // outstanding and nothing has succeeded.
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        // The response info is passed on first. The interstitial is then stored
                        // under AdFormat.I with an empty key string and a 0x0 CrackleAd carrying
                        // the floor.
                        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                            CrackleMediationManager.handleGamInteraction(context, interstitialAd.responseInfo.toString())
                            val interstitialAdEcpm = CrackleAd(floor, 0, 0)
                            CrackleMediationManager.enqueueAd(
                                context.applicationContext, name, AdFormat.I, interstitialAd,
                                when {
                                    adTimeOut > 0 -> adTimeOut
                                    else -> 55
                                }, sdkAppendPublisher, interstitialAdEcpm, "", false
                            )

                            interstitialAd.setOnPaidEventListener { adValue ->
                                MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                            }

                            // As in the other load paths, the ad is enqueued before this gate, so
                            // an interstitial arriving after a timeout is stored but not reported.
                            if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                crackleNewAdListener.onAdLoaded(interstitialAdEcpm.eCpm)
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                // A throw from AdManagerInterstitialAd.load counts as the primary's failure.
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }

        try {
            key5.forEach { (format, pair) ->
                val addOnAdUnitId = pair.first
                val addOnFloor = pair.second
                if (format is AdFormat.FSN && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            // Full-screen native add-ons start video muted only if the shared
                            // isFullScreenMuted flag is set when the loader is built, and they
                            // place the AdChoices icon bottom right.
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, isEnableRefreshSlots))
                                .forNativeAd { nativeAd ->
                                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.also { info ->
                                        CrackleMediationManager.handleGamInteraction(context, info.toString())
                                    }
                                    // A 0x0 CrackleAd carries the add-on floor, and the native ad
                                    // is stored under AdFormat.I as a CrackleNativeAd wrapper.
                                    // showInterstitialAd handles that wrapper type through its
                                    // fullscreen layout.
                                    val ad = CrackleAd(addOnFloor, 0, 0)
                                    CrackleMediationManager.enqueueAd(
                                        context.applicationContext, name, AdFormat.I,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        when {
                                            adTimeOut > 0 -> adTimeOut
                                            else -> 55
                                        }, sdkAppendPublisher, ad, "", true
                                    )

                                    nativeAd.setOnPaidEventListener { adValue ->
                                        MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                    }

                                    // Only the eCpm of the add-on's CrackleAd reaches the
                                    // listener.
                                    if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(ad.eCpm)
                                    }
                                }
                                .withAdListener(object : AdListener() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdImpression() {
                                        networkSdkAppendInit.invoke()
                                    }
                                })
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get())
                                                .build()
                                        )
                                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                                        .build()
                                )
                                .build().loadAd(getAdManagerAdRequest(addOnFloor, placements))
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else {
                    // Mirrors the banner rule: entries that are not FSN, or that have a blank unit
                    // id, count down at once and are logged with their unit id and format.
                    if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in INT, adUnitId = $addOnAdUnitId adFormat = $format",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * A single native request with no add-ons. The result is stored under AdFormat.N, with s as
     * the publisher string and the advanced key7 as key. Video starts muted whatever the shared
     * flag holds.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        key2: Any,
        key3: Long,
        key4: Long,
        placements: Bundle,
        adTimeOut: Int,
        tmax: Long,
        s: String,
        key7: String,
        isEnableRefreshSlots: Boolean,
        isBannerAd: Boolean
    ) {
        val failureCalled = AtomicBoolean(false)
        // The count starts at 1 for the single request. The first failure, self-served result or
        // throw ends the call, unless a success or the timer came first.
        val remaining = AtomicInteger(1)

        if (tmax > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    if (remaining.get() > 0) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, tmax)
        }

        MainThreadRunner.runBackgroundTask {
            try {
                var initPublisherKey = key7
                // isBannerAd, not isEnableRefreshSlots, decides test-unit substitution for this
                // request.
                AdLoader.Builder(context, updatedAdUnitId(adUnitId, isBannerAd))
                    .forNativeAd { nativeAd ->
                        if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forNativeAd
                        }
                        initPublisherKey =
                            SessionTagBuilder.build(StringBuilder().append(initPublisherKey).append('_'))
                        nativeAd.responseInfo?.also { info ->
                            CrackleMediationManager.handleGamInteraction(context, info.toString())
                        }
                        // Native ads get a 0x0 CrackleAd; only the floor is meaningful to the
                        // listener.
                        val ad = CrackleAd(floor, 0, 0)
                        CrackleMediationManager.enqueueAd(
                            context.applicationContext, name, AdFormat.N,
                            nativeAd.convertToCrackleNativeAd(context),
                            when {
                                adTimeOut > 0 -> adTimeOut
                                else -> 55
                            }, s, ad, initPublisherKey, false
                        )

                        nativeAd.setOnPaidEventListener { adValue ->
                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                        }

                        // The whole CrackleAd goes to the listener, as in the banner path, rather
                        // than only its eCpm.
                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(ad)
                        }
                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        override fun onAdImpression() {
                            networkSdkAppendInit.invoke()
                        }
                    })
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build()
                            )
                            .build()
                    )
                    .build().loadAd(getAdManagerAdRequest(floor, placements))
            } catch (e: Throwable) {
                // A throw while building or starting the loader counts as the single request's
                // failure.
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }
    }

    /**
     * Puts caller-built views inside a NativeAdView so the SDK handles them as the ad's asset
     * views. With mainView, the asset views are taken by position from clickableViews, and
     * mainView goes inside the NativeAdView. Without it, the views are matched by Int tag, and the
     * NativeAdView is inserted into the media view's former parent. Any other ad object, or any
     * throw, yields an empty FrameLayout.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                val nativeAdView = NativeAdView(container.context)

                if (mainView != null) {
                    nativeAdView.addView(mainView)

                    // Position rule: index 0 is the icon, 1 the headline, 2 the advertiser, 3 the
                    // body and 4 the call to action. Fewer than five views throws; the outer catch
                    // logs it, and an empty FrameLayout is returned.
                    nativeAdView.iconView = clickableViews[0]
                    nativeAdView.headlineView = clickableViews[1]
                    nativeAdView.advertiserView = clickableViews[2]
                    nativeAdView.bodyView = clickableViews[3]
                    nativeAdView.callToActionView = clickableViews[4]
                    // A MediaView fills the media slot and an ImageView fills the image slot. A
                    // null or any other type registers neither.
                    if (mediaView is MediaView) {
                        nativeAdView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        nativeAdView.imageView = mediaView
                    }

                    // The asset views are assigned before nativeAd is set, so they are in place
                    // when the ad is registered on the view.
                    nativeAdView.nativeAd = nativeAd
                } else {
                    clickableViews.forEach { view ->
                        // view tags identify the asset each clickable view shows
                        when (view.tag as Int? ?: return@forEach) {
                            // Tag values: 1 headline, 8 advertiser, 3 icon, 4 body and 5 call to
                            // action. A null tag skips the view, and any other Int is ignored. A
                            // non-Int tag fails the cast and ends the method through the outer
                            // catch.
                            1 -> nativeAdView.headlineView = view
                            8 -> nativeAdView.advertiserView = view
                            3 -> nativeAdView.iconView = view
                            4 -> nativeAdView.bodyView = view
                            5 -> nativeAdView.callToActionView = view
                        }
                    }
                    // Without a media view that has a ViewGroup parent, nothing is attached
                    // anywhere. The returned NativeAdView then holds no children and has no ad
                    // set.
                    if (mediaView != null && mediaView.parent != null && mediaView.parent is ViewGroup) {
                        val parentGroup = mediaView.parent as ViewGroup
                        parentGroup.removeView(mediaView)
                        // RelativeLayout and FrameLayout parents take the NativeAdView with
                        // match-parent params. Any other parent gets a manual measure and layout
                        // first.
                        val isRootRelative = parentGroup is RelativeLayout || parentGroup is FrameLayout
                        var viewToAdd: View = mediaView
                        if (!isRootRelative && mediaView is MediaView) {
                            val mediaContent = mediaView.mediaContent
                            if (mediaContent != null && mediaContent.hasVideoContent()) {
                                val placeholderView = object : MediaView(container.context) {}
                                mediaView.mediaContent = nativeAd.mediaContent
                                viewToAdd = placeholderView
                            }
                        }

                        // -1 is MATCH_PARENT for both sides, so the chosen view fills the
                        // NativeAdView. It is then registered by type, as in the mainView path.
                        nativeAdView.addView(viewToAdd, ViewGroup.LayoutParams(-1, -1))
                        if (viewToAdd is MediaView) {
                            nativeAdView.mediaView = viewToAdd
                        } else if (viewToAdd is ImageView) {
                            nativeAdView.imageView = viewToAdd
                        }

                        nativeAdView.nativeAd = nativeAd
                        val layoutParams = ViewGroup.LayoutParams(-1, -1)
                        // The EXACTLY measure specs and the layout call give the NativeAdView the
                        // parent's current pixel size at once. A parent that has not been laid out
                        // yet gives 0 for both sides.
                        if (!isRootRelative) {
                            nativeAdView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    parentGroup.width,
                                    View.MeasureSpec.EXACTLY
                                ), View.MeasureSpec.makeMeasureSpec(
                                    parentGroup.height,
                                    View.MeasureSpec.EXACTLY
                                )
                            )
                            nativeAdView.layout(0, 0, parentGroup.width, parentGroup.height)
                            parentGroup.addView(nativeAdView)
                        } else {
                            parentGroup.addView(nativeAdView, layoutParams)
                        }
                    }
                }
                return nativeAdView
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        // Reached for non-NativeAd objects or after a caught throw, so the caller always gets a
        // ViewGroup back.
        return FrameLayout(context)
    }

    /**
     * Inflates the binder's layout, fills each bound view from the NativeAd and registers it on a
     * new NativeAdView. Each asset sits in its own try, so a missing or mistyped view loses only
     * that asset and is logged. A binder id of -1 means the asset is not bound. A wrapper holding
     * anything but a NativeAd is logged, and, like any outer throw, gives an empty FrameLayout.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                val nativeAdView = NativeAdView(context)
                // A single MediaView is created here for every call. It is used only if the binder
                // has a media group and the ad has media content.
                val mediaView = MediaView(context)
                // The layout is inflated with a null root, so inflation does not apply the root's
                // layout params. It becomes the NativeAdView's child at the end.
                val adLayout = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                try {
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineView = adLayout.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headlineView.text = nativeAd.headline
                            nativeAdView.headlineView = headlineView
                        } else {
                            // Missing text assets are hidden with INVISIBLE, which keeps their
                            // space in the layout. The icon below uses GONE instead.
                            headlineView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callToActionView = adLayout.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A Button is a TextView, so it gets the call-to-action text. A
                        // non-TextView view is registered without text. With no call to action,
                        // whichever view it is gets hidden.
                        if (callToActionView !is TextView && nativeAd.callToAction != null) {
                            nativeAdView.callToActionView = callToActionView
                        } else if (callToActionView is TextView && nativeAd.callToAction != null) {
                            callToActionView.text = nativeAd.callToAction
                            nativeAdView.callToActionView = callToActionView
                        } else {
                            callToActionView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val mediaGroup =
                            adLayout.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // The MediaView is filled and registered only when the ad has media
                        // content; otherwise the media group is hidden.
                        if (nativeAd.mediaContent != null) {
                            mediaView.mediaContent = nativeAd.mediaContent
                            mediaGroup?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            mediaGroup.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyView = adLayout.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyView.text = nativeAd.body
                            nativeAdView.bodyView = bodyView
                        } else {
                            bodyView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        // Only the drawable is used. An icon that has only a uri leaves the
                        // ImageView empty, but it is still registered.
                        val iconView = adLayout.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            iconView.setImageDrawable(nativeAd.icon?.drawable)
                            nativeAdView.iconView = iconView
                        } else {
                            iconView.visibility = View.GONE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                try {
                    // Stars are shown only for ratings above 4.0. A rating of 4.5 adds a five-star
                    // RatingBar set to 4.5 and registers the group; 4.0 or lower hides it. With no
                    // rating, the outer condition skips the block and the group keeps its layout
                    // default. The inner catch swallows errors without logging.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && nativeAd.starRating != null) {
                        try {
                            val starRatingView =
                                adLayout.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            val starRating = nativeAd.starRating
                            if (starRating != null) {
                                val rating = starRating.toFloat()
                                if (rating <= 4.0f) {
                                    starRatingView.visibility = View.GONE
                                } else {
                                    starRatingView.visibility = View.VISIBLE
                                    val ratingBar = RatingBar(context)
                                    ratingBar.numStars = 5
                                    ratingBar.rating = rating
                                    starRatingView.addView(ratingBar)
                                    nativeAdView.starRatingView = starRatingView
                                }
                            } else {
                                starRatingView.visibility = View.GONE
                            }
                        } catch (e: Throwable) {
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiserView =
                            adLayout.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        // Store text takes precedence over advertiser text for the same view. A
                        // non-empty store registers it as storeView; otherwise a non-empty
                        // advertiser registers it as advertiserView; otherwise it is hidden. An
                        // empty store with a non-empty advertiser shows the advertiser.
                        val store = nativeAd.store
                        if (!store.isNullOrEmpty()) {
                            advertiserView.text = nativeAd.store
                            nativeAdView.storeView = advertiserView
                        } else {
                            val advertiser = nativeAd.advertiser
                            if (!advertiser.isNullOrEmpty()) {
                                advertiserView.text = nativeAd.advertiser
                                nativeAdView.advertiserView = advertiserView
                            } else {
                                advertiserView.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (e: Throwable) {
                    CrackleMediationManager.logSspException(
                        e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
                // nativeAd is set after every asset view is assigned. The inflated layout, which
                // holds those views, is then added as the NativeAdView's child.
                nativeAdView.nativeAd = nativeAd
                nativeAdView.removeAllViews()
                nativeAdView.addView(adLayout)
                return nativeAdView
            }
            CrackleMediationManager.logSspException(
                "adNative=$ad", "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Copies the NativeAd's headline, body, call to action, rating, store, advertiser, icon and
     * first image into a CrackleNativeAd. The NativeAd itself is kept as ad, so showNativeAd,
     * showMaxNativeAd and destroyNativeAd can reach it. Images after the first are dropped, and an
     * empty image list gives a null uri and drawable. The last argument is null when there is no
     * media content.
     */
    private fun NativeAd.convertToCrackleNativeAd(context: Context): CrackleNativeAd {
        // A new MediaView bound to the ad's media content is built on every conversion, and it
        // travels inside the wrapper.
        val mediaView = MediaView(context)
        mediaView.mediaContent = mediaContent
        return CrackleNativeAd(
            this,
            this@ZZS23.name,
            null,
            headline,
            body,
            callToAction,
            starRating,
            store,
            advertiser,
            icon?.uri,
            icon?.drawable,
            images.getOrNull(0)?.uri,
            images.getOrNull(0)?.drawable,
            mediaView,
            null,
            mediaContent?.hasVideoContent()
        )
    }

    /**
     * Walks the view tree and destroys every AdManagerAdView and NativeAdView it meets, without
     * descending into them. Recursion stops past depth 5: the root is depth 0, so views nested six
     * or more levels below it are not visited. Null and other non-group views are ignored.
     */
    private fun destroyAds(parentView: View?, depth: Int = 0) {
        if (depth > 5) return
        when (parentView) {
            null -> {}
            is com.google.android.gms.ads.admanager.AdManagerAdView -> {
                parentView.destroy()
            }

            is NativeAdView -> {
                parentView.destroy()
            }

            is ViewGroup -> {
                for (i in 0 until parentView.childCount) {
                    destroyAds(parentView.getChildAt(i), depth + 1)
                }
            }
        }
    }

    /**
     * Runs on the main thread. A bare AdManagerAdView or NativeAdView is itself a ViewGroup, so it
     * is destroyed directly. Any other argument type is only logged with its class name.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                when (any) {
                    is ViewGroup -> {
                        destroyAds(any)
                    }

                    else -> {
                        // The tags in this method and the destroy methods use the sdkVersion
                        // property, which reads the same SDK version as the other tags.
                        CrackleMediationManager.logSspException(
                            "destroyBannerAd?any=${any.javaClass.name}",
                            "ssp=s$name&core=1.2.7&sv=${sdkVersion}&av=$adapterVersion"
                        )
                    }
                }
            } catch (e: Throwable) {
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(),
                    "ssp=s$name&core=1.2.7&sv=${sdkVersion}&av=$adapterVersion"
                )
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation. At density 2.75, 50 dp is
     * 137.5, and adding 0.5 gives 138 px; 320 dp is exactly 880.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    @Keep
    companion object {
        /**
         * Compared against responseInfo.mediationAdapterClassName in every load path. A result
         * whose adapter class matches is thrown away and counted as a failed request.
         */
        private const val GMA_ADAPTER =
            "tech.jalvalor.customadapter.CrackleMediationAdapter"

        @get:Keep
        val instance = ZZS23()

        /**
         * Process-wide mute state. init sets it to true when isVideoMuted is true, and
         * setAppVolume sets it on every call. Full-screen native add-on loads read it when their
         * loader is built, so a change affects only loaders built afterwards.
         */
        private val isFullScreenMuted = AtomicBoolean(false)
    }

    override fun registerWebView(webView: WebView) {
        // Passed straight to the SDK, with no error handling around it.
        MobileAds.registerWebView(webView)
    }

    /**
     * Any volume other than exactly 1.0 marks full-screen native video as muted: 0.0 and 0.5 set
     * the flag, and 1.0 clears it. The SDK gets the volume as a float. The flag is set before the
     * SDK call, so it changes even if that call throws, and throws are swallowed without logging.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        try {
            isFullScreenMuted.set(volume != 1.0)
            MobileAds.setAppVolume(volume.toFloat())
        } catch (e: Throwable) {
        }
    }

    override fun isCachingSupported(): Boolean = true

    /**
     * Same flow as loadInterstitialAd, with AppOpenAd.load for the primary and AdFormat.AO for
     * everything stored. key6 decides test-unit substitution, and key7 is the publisher string
     * passed to enqueueAd. Native add-ons come only from FSN entries of key3.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        key2: Any,
        key3: Map<AdFormat, Pair<String, Double>>,
        key4: Long,
        key5: Long,
        placements: Bundle,
        adTimeOut: Int,
        tmax: Long,
        key7: String,
        isBannerContainer: Boolean,
        key6: Boolean
    ) {
        val failureCalled = AtomicBoolean(false)
        val remaining = AtomicInteger(key3.size + 1)

        if (tmax > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    // The timer reports only if no success has flipped the flag and some request
                    // is still outstanding.
                    if (remaining.get() > 0) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, tmax)
        }

        MainThreadRunner.runOnMainThread {
            try {
                AppOpenAd.load(
                    context, updatedAdUnitId(adUnitId, key6),
                    getAdManagerAdRequest(floor, placements),
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        // The ad is stored under AO with a 0x0 CrackleAd at the floor and an empty
                        // key, and the listener gets just its eCpm.
                        override fun onAdLoaded(appOpenAd: AppOpenAd) {
                            CrackleMediationManager.handleGamInteraction(context, appOpenAd.responseInfo.toString())
                            val appOpenAdEcpm = CrackleAd(floor, 0, 0)
                            CrackleMediationManager.enqueueAd(
                                context.applicationContext, name, AdFormat.AO, appOpenAd, when {
                                    adTimeOut > 0 -> adTimeOut
                                    else -> 55
                                }, key7, appOpenAdEcpm, "", false
                            )

                            appOpenAd.setOnPaidEventListener { adValue ->
                                MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                            }

                            if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                crackleNewAdListener.onAdLoaded(appOpenAdEcpm.eCpm)
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                // A throw from AppOpenAd.load counts as the primary's failure.
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }

        try {
            // Uses the interstitial path's FSN-only add-on rule, with every result stored under
            // AO.
            key3.forEach { (format, pair) ->
                val addOnAdUnitId = pair.first
                val addOnFloor = pair.second
                if (format is AdFormat.FSN && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, key6))
                                .forNativeAd { nativeAd ->
                                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.also { info ->
                                        CrackleMediationManager.handleGamInteraction(context, info.toString())
                                    }
                                    val ad = CrackleAd(addOnFloor, 0, 0)
                                    // The add-on is stored under AO as a native wrapper, which
                                    // showAppOpenAd draws with the fullscreen layout.
                                    CrackleMediationManager.enqueueAd(
                                        context.applicationContext, name, AdFormat.AO,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        when {
                                            adTimeOut > 0 -> adTimeOut
                                            else -> 55
                                        }, key7, ad, "", true
                                    )

                                    nativeAd.setOnPaidEventListener { adValue ->
                                        MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                    }

                                    if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(ad.eCpm)
                                    }
                                }
                                .withAdListener(object : AdListener() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdImpression() {
                                        networkSdkAppendInit.invoke()
                                    }
                                })
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get())
                                                .build()
                                        )
                                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                                        .build()
                                )
                                .build().loadAd(getAdManagerAdRequest(addOnFloor, placements))
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else {
                    if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in APO, adUnitId = $addOnAdUnitId adFormat = $format",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Runs on the activity's UI thread and dispatches on the stored object's type. An AppOpenAd is
     * shown by the SDK after its failure and impression callbacks are attached. A CrackleNativeAd
     * is drawn with the fullscreen layout and handed to showFullScreenAd. The failure call at the
     * end runs only when no branch returned: an unknown type or a throw.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        key5: VoidCallback,
        key8: RevenueCallback,
        adTimeOut: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is AppOpenAd -> {
                        // The callback is set before show, so an immediate show failure or
                        // impression reaches it. Only failure and impression are forwarded;
                        // dismissal is not.
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                key5.invoke()
                            }
                        }
                        // This return skips the trailing onAdFailedToShow. Later show failures
                        // arrive only through the callback.
                        ad.show(activity)
                        return@runOnUiThread
                    }

                    is CrackleNativeAd -> {
                        // Binds headline, body, advertiser, icon, media, star rating and
                        // call-to-action ids, which showNativeAd looks up in the fullscreen
                        // layout.
                        val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fullscreen)
                            .setHeadlineTextViewId(R.id.headline)
                            .setBodyTextViewId(R.id.body)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.icon)
                            .setMediaContentViewGroupId(R.id.media)
                            .setStarRatingContentViewGroupId(R.id.starRating)
                            .setCallToActionButtonId(R.id.callToAction).build()
                        // The layout is inflated with the application context, so it takes the
                        // application's theme rather than the activity's. The activity itself goes
                        // only to showFullScreenAd.
                        val showAd = showNativeAd(activity.applicationContext, ad, crackleNativeAdViewBinder)
                        CrackleMediationManager.showFullScreenAd(
                            activity, name, showAd, null,
                            adTimeOut, crackleAdListener, crackleNewAdListener, null, ad
                        )
                        return@runOnUiThread
                    }

                    else -> {
                        CrackleMediationManager.logSspException(
                            "adAppOpen=$ad",
                            "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                        )
                    }
                }
            } catch (e: Throwable) {
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Mirrors showAppOpenAd for AdManagerInterstitialAd: the same two callbacks, the same
     * fullscreen native path without a reward listener, and the same trailing failure call for
     * unknown types or throws.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        key5: VoidCallback,
        key8: RevenueCallback,
        adTimeOut: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is AdManagerInterstitialAd -> {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                key5.invoke()
                            }
                        }
                        ad.show(activity)
                        return@runOnUiThread
                    }

                    is CrackleNativeAd -> {
                        val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fullscreen)
                            .setHeadlineTextViewId(R.id.headline)
                            .setBodyTextViewId(R.id.body)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.icon)
                            .setMediaContentViewGroupId(R.id.media)
                            .setStarRatingContentViewGroupId(R.id.starRating)
                            .setCallToActionButtonId(R.id.callToAction).build()
                        // As for app open, the reward listener argument is null for interstitial
                        // native wrappers.
                        val showAd = showNativeAd(activity.applicationContext, ad, crackleNativeAdViewBinder)
                        CrackleMediationManager.showFullScreenAd(
                            activity, name, showAd, null,
                            adTimeOut, crackleAdListener, crackleNewAdListener, null, ad
                        )
                        return@runOnUiThread
                    }

                    else -> {
                        CrackleMediationManager.logSspException(
                            "adInterstitial=$ad",
                            "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                        )
                    }
                }
            } catch (e: Throwable) {
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override fun isCrackleTestAdSupported(): Boolean = true

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isBidSupported(): Boolean = false

    /**
     * Returns true for the banner formats B, LB, RB, LeB, CB and AB and for the full-screen
     * formats I, R, RI and AO. Native and unified formats, such as N or U, get false.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.B,
            is AdFormat.LB,
            is AdFormat.RB,
            is AdFormat.LeB,
            is AdFormat.CB,
            is AdFormat.AB,
            is AdFormat.I,
            is AdFormat.R,
            is AdFormat.RI,
            is AdFormat.AO -> true
            else -> false
        }
    }

    /**
     * Requires an SDK newer than 23.3.0. Any major below 23, any 23.2.x and 23.3.0 give false;
     * 23.3.1, 23.4.0 and 24.0.0 give true.
     */
    override fun isCompatibleWithPublisher(): Boolean {
        val version = MobileAds.getVersion()
        return !(version.majorVersion < 23 ||
            version.majorVersion == 23 && version.minorVersion < 3 ||
            version.majorVersion == 23 && version.minorVersion == 3 && version.microVersion <= 0)
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    /**
     * Only CrackleNativeAd wrappers are acted on here. SDK full-screen objects such as
     * AdManagerInterstitialAd pass through untouched.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> {
                    destroyNativeAd(ad)
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${sdkVersion}&av=$adapterVersion"
            )
        }
    }

    /**
     * Same rule as destroyInterstitialAd: an AppOpenAd argument matches no branch and nothing is
     * called on it.
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> {
                    destroyNativeAd(ad)
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${sdkVersion}&av=$adapterVersion"
            )
        }
    }

    /**
     * A RewardedAd, AdManagerInterstitialAd or RewardedInterstitialAd stored under R matches no
     * branch here; only native wrappers are destroyed.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> {
                    destroyNativeAd(ad)
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${sdkVersion}&av=$adapterVersion"
            )
        }
    }

    /**
     * Only native wrappers stored under RI are destroyed; the SDK full-screen objects are left as
     * they are.
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> {
                    destroyNativeAd(ad)
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${sdkVersion}&av=$adapterVersion"
            )
        }
    }

    /**
     * Destroys the wrapped NativeAd. A wrapper holding any other object is left alone without
     * logging.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Handles the four object types that loadRewardedAd may enqueue under AdFormat.R. RewardedAd
     * and RewardedInterstitialAd grant the SDK reward item's amount and type. An
     * AdManagerInterstitialAd has no reward, so it grants amount 1 with an empty type on
     * dismissal. A CrackleNativeAd goes to showFullScreenAd together with the reward listener.
     * Unknown types and throws end in onAdFailedToShow.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        key5: VoidCallback,
        key8: RevenueCallback,
        adTimeOut: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is RewardedAd -> {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                key5.invoke()
                            }
                        }
                        // The lambda is the SDK's reward listener; the reward item's amount and
                        // type are copied into a CrackleReward as given.
                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(
                                CrackleReward(rewardItem.amount, rewardItem.type)
                            )
                        }
                        return@runOnUiThread
                    }

                    is AdManagerInterstitialAd -> {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // An interstitial has no earned-reward callback, so dismissal
                                // stands in for it: CrackleReward(1, "") is sent on every
                                // dismissal.
                                crackleUserRewardListener.onUserRewarded(CrackleReward(1, ""))
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                key5.invoke()
                            }
                        }
                        ad.show(activity)
                        return@runOnUiThread
                    }

                    is CrackleNativeAd -> {
                        val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fullscreen)
                            .setHeadlineTextViewId(R.id.headline)
                            .setBodyTextViewId(R.id.body)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.icon)
                            .setMediaContentViewGroupId(R.id.media)
                            .setStarRatingContentViewGroupId(R.id.starRating)
                            .setCallToActionButtonId(R.id.callToAction).build()
                        // Unlike interstitial and app open, the reward listener is passed on, so a
                        // native wrapper stored under R can still grant a reward.
                        val showAd = showNativeAd(activity.applicationContext, ad, crackleNativeAdViewBinder)
                        CrackleMediationManager.showFullScreenAd(
                            activity, name, showAd, null,
                            adTimeOut, crackleAdListener, crackleNewAdListener, crackleUserRewardListener, ad
                        )
                        return@runOnUiThread
                    }

                    is RewardedInterstitialAd -> {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                key5.invoke()
                            }
                        }
                        // Same reward copying as the RewardedAd branch, for a
                        // rewarded-interstitial add-on stored under R.
                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(
                                CrackleReward(rewardItem.amount, rewardItem.type)
                            )
                        }
                        return@runOnUiThread
                    }

                    else -> {
                        CrackleMediationManager.logSspException(
                            "adRewarded=$ad",
                            "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                        )
                    }
                }
            } catch (e: Throwable) {
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
            // Reached only for an unrecognised type or after a caught throw, since every handled
            // branch returns first.
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Covers what loadRewardedInterstitialAd stores under RI: a RewardedInterstitialAd with the
     * SDK reward, an AdManagerInterstitialAd with CrackleReward(1, "") on dismissal, and native
     * wrappers through showFullScreenAd. A RewardedAd is not handled here and falls through to the
     * log and the failure call.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        adTimeOut: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is RewardedInterstitialAd -> {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                networkSdkAppendInit.invoke()
                            }
                        }
                        // The SDK reward item's amount and type are copied into a CrackleReward.
                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(
                                CrackleReward(rewardItem.amount, rewardItem.type)
                            )
                        }
                        return@runOnUiThread
                    }

                    is AdManagerInterstitialAd -> {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                crackleUserRewardListener.onUserRewarded(CrackleReward(1, ""))
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }

                            override fun onAdImpression() {
                                networkSdkAppendInit.invoke()
                            }
                        }
                        // The dismissal callback set above supplies this interstitial's reward.
                        ad.show(activity)
                        return@runOnUiThread
                    }

                    is CrackleNativeAd -> {
                        val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fullscreen)
                            .setHeadlineTextViewId(R.id.headline)
                            .setBodyTextViewId(R.id.body)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.icon)
                            .setMediaContentViewGroupId(R.id.media)
                            .setStarRatingContentViewGroupId(R.id.starRating)
                            .setCallToActionButtonId(R.id.callToAction).build()
                        val showAd = showNativeAd(activity.applicationContext, ad, crackleNativeAdViewBinder)
                        CrackleMediationManager.showFullScreenAd(
                            activity, name, showAd, null,
                            adTimeOut, crackleAdListener, crackleNewAdListener, crackleUserRewardListener, ad
                        )
                        return@runOnUiThread
                    }

                    else -> {
                        CrackleMediationManager.logSspException(
                            "adRewardedInterstitial=$ad",
                            "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                        )
                    }
                }
            } catch (e: Throwable) {
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    /**
     * Primary RewardedAd load on the main thread, plus add-ons from key3, all stored under
     * AdFormat.R with key7 as the publisher string. key6 decides test-unit substitution. The
     * counter and flag follow the loadBannerAd rules.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        key2: Any,
        key3: Map<AdFormat, Pair<String, Double>>,
        key4: Long,
        key5: Long,
        placements: Bundle,
        adTimeOut: Int,
        tmax: Long,
        key7: String,
        isBannerContainer: Boolean,
        key6: Boolean
    ) {
        val failureCalled = AtomicBoolean(false)
        val remaining = AtomicInteger(key3.size + 1)

        if (tmax > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    if (remaining.get() > 0) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, tmax)
        }

        // Full-screen loads here, for the primary and for the interstitial and
        // rewarded-interstitial add-ons, are posted to the main thread.
        MainThreadRunner.runOnMainThread {
            try {
                RewardedAd.load(
                    context, updatedAdUnitId(adUnitId, key6),
                    getAdManagerAdRequest(floor, placements),
                    object : RewardedAdLoadCallback() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        override fun onAdLoaded(rewardedAd: RewardedAd) {
                            // The rewarded ad is stored under R with a 0x0 CrackleAd at the floor
                            // and an empty key.
                            CrackleMediationManager.handleGamInteraction(context, rewardedAd.responseInfo.toString())
                            val crackleRewarded = CrackleAd(floor, 0, 0)
                            CrackleMediationManager.enqueueAd(
                                context.applicationContext, name, AdFormat.R, rewardedAd, when {
                                    adTimeOut > 0 -> adTimeOut
                                    else -> 55
                                }, key7, crackleRewarded, "", false
                            )

                            rewardedAd.setOnPaidEventListener { adValue ->
                                MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                            }

                            // As elsewhere, only the eCpm reaches the listener, and only for the
                            // first success before any timeout.
                            if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                crackleNewAdListener.onAdLoaded(crackleRewarded.eCpm)
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }

        // Rewarded add-ons may be Interstitial, FSN or RI. Every one is enqueued under
        // AdFormat.R, which is why showRewardedAd accepts interstitial, native and
        // rewarded-interstitial objects as well as RewardedAd.
        try {
            key3.forEach { (format, pair) ->
                val addOnAdUnitId = pair.first
                val addOnFloor = pair.second
                // Interstitial and rewarded-interstitial add-ons load on the main thread, like the
                // primary; FSN add-ons load on a background task. An entry of any other format, or
                // with a blank unit id, is counted as failed at once.
                if (format is AdFormat.I && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runOnMainThread {
                        try {
                            AdManagerInterstitialAd.load(
                                context, updatedAdUnitId(addOnAdUnitId, key6),
                                getAdManagerAdRequest(addOnFloor, placements),
                                object : AdManagerInterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    // Stored under R with the add-on floor, so showRewardedAd
                                    // gives it the dismissal-based reward.
                                    override fun onAdLoaded(publisherInterstitialAd: AdManagerInterstitialAd) {
                                        CrackleMediationManager.handleGamInteraction(context, publisherInterstitialAd.responseInfo.toString())
                                        val crackleRewarded = CrackleAd(addOnFloor, 0, 0)
                                        CrackleMediationManager.enqueueAd(
                                            context.applicationContext, name, AdFormat.R,
                                            publisherInterstitialAd, when {
                                                adTimeOut > 0 -> adTimeOut
                                                else -> 55
                                            }, key7, crackleRewarded, "", false
                                        )

                                        publisherInterstitialAd.setOnPaidEventListener { adValue ->
                                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                        }

                                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                            crackleNewAdListener.onAdLoaded(crackleRewarded.eCpm)
                                        }
                                    }
                                }
                            )
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else if (format is AdFormat.FSN && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, key6))
                                .forNativeAd { nativeAd ->
                                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.also { info ->
                                        CrackleMediationManager.handleGamInteraction(context, info.toString())
                                    }
                                    val ad = CrackleAd(addOnFloor, 0, 0)
                                    // A native add-on is stored under R, and showRewardedAd passes
                                    // the reward listener on with it.
                                    CrackleMediationManager.enqueueAd(
                                        context.applicationContext, name, AdFormat.R,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        when {
                                            adTimeOut > 0 -> adTimeOut
                                            else -> 55
                                        }, key7, ad, "", true
                                    )

                                    nativeAd.setOnPaidEventListener { adValue ->
                                        MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                    }

                                    if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(ad.eCpm)
                                    }
                                }
                                .withAdListener(object : AdListener() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdImpression() {
                                        networkSdkAppendInit.invoke()
                                    }
                                })
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get())
                                                .build()
                                        )
                                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                                        .build()
                                )
                                .build().loadAd(getAdManagerAdRequest(addOnFloor, placements))
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else if (format is AdFormat.RI && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runOnMainThread {
                        try {
                            // A rewarded-interstitial add-on is loaded with its own floor and
                            // stored under R, so showRewardedAd shows it through its
                            // RewardedInterstitialAd branch.
                            RewardedInterstitialAd.load(
                                context, updatedAdUnitId(addOnAdUnitId, key6),
                                getAdManagerAdRequest(addOnFloor, placements),
                                object : RewardedInterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                                        CrackleMediationManager.handleGamInteraction(context, rewardedInterstitialAd.responseInfo.toString())
                                        val crackleRewarded = CrackleAd(addOnFloor, 0, 0)
                                        CrackleMediationManager.enqueueAd(
                                            context.applicationContext, name, AdFormat.R,
                                            rewardedInterstitialAd, when {
                                                adTimeOut > 0 -> adTimeOut
                                                else -> 55
                                            }, key7, crackleRewarded, "", false
                                        )
                                        rewardedInterstitialAd.setOnPaidEventListener { adValue ->
                                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                        }

                                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                            crackleNewAdListener.onAdLoaded(crackleRewarded.eCpm)
                                        }
                                    }
                                }
                            )
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else {
                    if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in RWD, adUnitId = $addOnAdUnitId adFormat = $format",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Primary RewardedInterstitialAd load, plus interstitial and FSN add-ons, all stored under
     * AdFormat.RI. Unlike loadRewardedAd, RI is not accepted as an add-on here: such an entry is
     * counted as failed and logged.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        key2: Any,
        key3: Map<AdFormat, Pair<String, Double>>,
        key4: Long,
        key5: Long,
        placements: Bundle,
        adTimeOut: Int,
        tmax: Long,
        key7: String,
        isBannerContainer: Boolean,
        key6: Boolean
    ) {
        val failureCalled = AtomicBoolean(false)
        val remaining = AtomicInteger(key3.size + 1)

        if (tmax > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    if (remaining.get() > 0) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, tmax)
        }

        // Same main-thread primary pattern as loadRewardedAd, with RewardedInterstitialAd.load.
        MainThreadRunner.runOnMainThread {
            try {
                RewardedInterstitialAd.load(
                    context, updatedAdUnitId(adUnitId, key6),
                    getAdManagerAdRequest(floor, placements),
                    object : RewardedInterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                            CrackleMediationManager.handleGamInteraction(context, rewardedInterstitialAd.responseInfo.toString())
                            val crackleRewardedInterstitial = CrackleAd(floor, 0, 0)
                            // Stored under RI with a 0x0 CrackleAd at the floor and key7 as the
                            // publisher string.
                            CrackleMediationManager.enqueueAd(
                                context.applicationContext, name, AdFormat.RI,
                                rewardedInterstitialAd, when {
                                    adTimeOut > 0 -> adTimeOut
                                    else -> 55
                                }, key7, crackleRewardedInterstitial, "", false
                            )
                            rewardedInterstitialAd.setOnPaidEventListener { adValue ->
                                MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                            }

                            if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                crackleNewAdListener.onAdLoaded(crackleRewardedInterstitial.eCpm)
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }

        try {
            key3.forEach { (format, pair) ->
                val addOnAdUnitId = pair.first
                val addOnFloor = pair.second
                if (format is AdFormat.I && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runOnMainThread {
                        try {
                            AdManagerInterstitialAd.load(
                                context, updatedAdUnitId(addOnAdUnitId, key6),
                                getAdManagerAdRequest(addOnFloor, placements),
                                object : AdManagerInterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdLoaded(publisherInterstitialAd: AdManagerInterstitialAd) {
                                        CrackleMediationManager.handleGamInteraction(context, publisherInterstitialAd.responseInfo.toString())
                                        val crackleRewardedInterstitial = CrackleAd(addOnFloor, 0, 0)
                                        // The interstitial add-on is stored under RI, where
                                        // showRewardedInterstitialAd grants its reward on
                                        // dismissal.
                                        CrackleMediationManager.enqueueAd(
                                            context.applicationContext, name, AdFormat.RI,
                                            publisherInterstitialAd, when {
                                                adTimeOut > 0 -> adTimeOut
                                                else -> 55
                                            }, key7, crackleRewardedInterstitial, "", false
                                        )

                                        publisherInterstitialAd.setOnPaidEventListener { adValue ->
                                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                        }

                                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                            crackleNewAdListener.onAdLoaded(crackleRewardedInterstitial.eCpm)
                                        }
                                    }
                                }
                            )
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else if (format is AdFormat.FSN && addOnAdUnitId.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, key6))
                                .forNativeAd { nativeAd ->
                                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.also { info ->
                                        CrackleMediationManager.handleGamInteraction(context, info.toString())
                                    }
                                    val ad = CrackleAd(addOnFloor, 0, 0)
                                    // A native add-on is stored under RI, and the reward listener
                                    // goes with it to showFullScreenAd when shown.
                                    CrackleMediationManager.enqueueAd(
                                        context.applicationContext, name, AdFormat.RI,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        when {
                                            adTimeOut > 0 -> adTimeOut
                                            else -> 55
                                        }, key7, ad, "", true
                                    )

                                    nativeAd.setOnPaidEventListener { adValue ->
                                        MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                                    }

                                    if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(ad.eCpm)
                                    }
                                }
                                .withAdListener(object : AdListener() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(
                                                AdsError(loadAdError.code, loadAdError.message)
                                            )
                                        }
                                    }

                                    override fun onAdImpression() {
                                        networkSdkAppendInit.invoke()
                                    }
                                })
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get())
                                                .build()
                                        )
                                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                                        .build()
                                )
                                .build().loadAd(getAdManagerAdRequest(addOnFloor, placements))
                        } catch (e: Throwable) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            CrackleMediationManager.logSspException(
                                e.stackTraceToString(),
                                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                            )
                        }
                    }
                } else {
                    if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in RWI, adUnitId = $addOnAdUnitId adFormat = $format",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun canPassKeyValueInReporting(): Int = 2

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floor: Double,
        key5: Map<AdFormat, Pair<String, Double>>,
        bidRequestTimeout: Long,
        key7: Boolean,
        key6: String,
        crackleInAppListener: AdLoadCallback
    ) {
    }

    override fun isInitRequired(): Boolean {
        return false
    }

    override fun isAppOpenSupported(): Boolean = true

    /**
     * One AdLoader that can return either a native ad, stored as a CrackleNativeAd, or an
     * AdManagerAdView in the sizes of adFormat, both under adFormat[0]. There are no add-ons, so
     * the counter starts at 1. The timer uses requestTimeout, not tmax, and isLoadNativeBannerAd
     * decides test-unit substitution. key6 is the publisher string, and key8 is the starting key.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        networkSdkAppendInit: VoidCallback,
        ssp: RevenueCallback,
        floor: Double,
        adRequest: Any,
        key2: Map<AdFormat, Pair<String, Double>>,
        mTimeout: Long,
        tmax: Long,
        placements: Bundle,
        adTimeOut: Int,
        requestTimeout: Long,
        isBannerContainer: Boolean,
        key6: String,
        key7: String,
        key8: String,
        bannerContainer: Boolean,
        isLoadNativeBannerAd: Boolean
    ) {
        val failureCalled = AtomicBoolean(false)
        val remaining = AtomicInteger(1)

        // A positive requestTimeout arms the timer, with the same rule: it stays silent once the
        // single request has failed.
        if (requestTimeout > 0) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (failureCalled.compareAndSet(false, true)) {
                    if (remaining.get() > 0) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }, requestTimeout)
        }
        MainThreadRunner.runBackgroundTask {
            try {
                // U, LU and AU pass their p value as the collapsible extra; any other first format
                // sends none.
                val unifiedRequest = when (val format = adFormat[0]) {
                    is AdFormat.U -> getAdManagerAdRequest(floor, placements, format.p)
                    is AdFormat.LU -> getAdManagerAdRequest(floor, placements, format.p)
                    is AdFormat.AU -> getAdManagerAdRequest(floor, placements, format.p)
                    else -> getAdManagerAdRequest(floor, placements)
                }
                var initPublisherKey = key8
                var isAdVisible = false
                AdLoader.Builder(context, updatedAdUnitId(adUnitId, isLoadNativeBannerAd))
                    .forNativeAd { publisherNativeAd ->
                        if (publisherNativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            // A self-served result ends the call at once, since this is the only
                            // outstanding request.
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forNativeAd
                        }
                        initPublisherKey =
                            SessionTagBuilder.build(StringBuilder().append(initPublisherKey).append('_'))
                        publisherNativeAd.responseInfo?.also { info ->
                            CrackleMediationManager.handleGamInteraction(context, info.toString())
                        }
                        // A native result is stored as a wrapper rather than drawn into a template
                        // as loadBannerAd does, and the listener gets a 0x0 CrackleAd.
                        val ad = CrackleAd(floor, 0, 0)
                        CrackleMediationManager.enqueueAd(
                            context.applicationContext, name, adFormat[0],
                            publisherNativeAd.convertToCrackleNativeAd(context),
                            when {
                                adTimeOut > 0 -> adTimeOut
                                else -> 55
                            }, key6, ad, initPublisherKey, false
                        )

                        publisherNativeAd.setOnPaidEventListener { adValue ->
                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                        }

                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(ad)
                        }
                    }
                    .forAdManagerAdView({ mBannerAdView ->
                        if (mBannerAdView.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forAdManagerAdView
                        }
                        initPublisherKey =
                            SessionTagBuilder.build(StringBuilder().append(initPublisherKey).append('_'))
                        mBannerAdView.responseInfo?.also { info ->
                            CrackleMediationManager.handleGamInteraction(context, info.toString())
                        }
                        if (mBannerAdView.parent != null) {
                            (mBannerAdView.parent as? ViewGroup)?.removeAllViews()
                        }

                        // The banner size falls back to 320 by 250 when the served adSize is null.
                        val ad = CrackleAd(
                            floor, mBannerAdView.adSize?.width ?: 320, mBannerAdView.adSize?.height ?: 250
                        )

                        val nativeAdContainer: ViewGroup
                        // Here mTimeout > 0 selects the visibility-tracking wrapper, the role key5
                        // plays in loadBannerAd.
                        if (mTimeout > 0L) {
                            nativeAdContainer = object : FrameLayout(context) {
                                override fun onWindowVisibilityChanged(visibility: Int) {
                                    super.onWindowVisibilityChanged(visibility)
                                    isAdVisible = visibility == View.VISIBLE
                                }
                            }
                            nativeAdContainer.layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                            nativeAdContainer.addView(mBannerAdView)
                        } else {
                            nativeAdContainer = mBannerAdView
                        }

                        // Unlike loadBannerAd's banner branch, this banner view passes true as the
                        // last enqueueAd argument.
                        CrackleMediationManager.enqueueAd(
                            context.applicationContext, name, adFormat[0],
                            listOf(nativeAdContainer),
                            when {
                                adTimeOut > 0 -> adTimeOut
                                else -> 55
                            }, key6, ad, initPublisherKey, true
                        )

                        mBannerAdView.setOnPaidEventListener { adValue ->
                            MicrosConverter.convert(adValue.valueMicros, 1000000, ssp)
                        }

                        if (failureCalled.compareAndSet(false, true) && remaining.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(ad)
                        }
                    }, *adFormat.flatMap { format ->
                        format.toAdManagerAdSize(context)
                    }.toTypedArray())
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }
                        }

                        override fun onAdImpression() {
                            networkSdkAppendInit.invoke()
                        }
                    })
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                            .build()
                    )
                    .build().loadAd(unifiedRequest)
            } catch (e: Throwable) {
                if (remaining.decrementAndGet() == 0 && !failureCalled.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                CrackleMediationManager.logSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }
    }

    /**
     * Returns the fixed test unit id when the global isTestAdEnabled setting is exactly true or
     * the per-call flag is set; a null setting counts as off. The load methods pass different
     * flags here: isBannerAd for banners, isEnableRefreshSlots for interstitials and key6 for the
     * other full-screen formats.
     */
    private fun updatedAdUnitId(adUnitId: String, isTestMode: Boolean): String {
        return if (CrackleSettings.isTestAdEnabled == true || isTestMode) {
            "/0000000000/Example/Publisher_TestMode"
        } else {
            adUnitId
        }
    }

    /**
     * Builds every request in the class. The price floor and the placement strings become custom
     * targeting; then the content URL, request agent, publisher-provided id and network extras are
     * applied. Each step has its own try, so a failure drops only that step and the rest still
     * apply. A non-empty third argument becomes the collapsible extra.
     */
    private fun getAdManagerAdRequest(
        limit: Double, placements: Bundle, key7: String = ""
    ): AdManagerAdRequest {
        val publisherAdRequest = AdManagerAdRequest.Builder()
        val scaledFloor = limit * 100
        try {
            // The floor is sent in hundredths, rounded up: 1.234 gives 123.4 and then 124. The
            // 1e-9 shift keeps float noise from adding one. In doubles, 0.07 * 100 is
            // 7.000000000000001, which would round up to 8 without the shift and gives 7 with it.
            // A floor of 0 gives 0, so no fp key is sent.
            val bidFloor = ceil(scaledFloor - 1e-9).toInt()
            if (bidFloor != 0) {
                publisherAdRequest.addCustomTargeting("fp", bidFloor.toString())
            }
            // Every placement key except content_url is sent as targeting, including request_agent
            // and i, which are also used below. Values that are not strings read as null from
            // getString and are skipped.
            placements.keySet().forEach { key1 ->
                if (key1 != "content_url") {
                    placements.getString(key1)?.also {
                        publisherAdRequest.addCustomTargeting(key1, it)
                    }
                }
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }

        try {
            // The URL is set only when present and non-empty. content_url is never also sent as
            // targeting.
            val url = placements.getString("content_url")
            if (!url.isNullOrEmpty()) {
                publisherAdRequest.setContentUrl(url)
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s${name}&core=1.2.7&sv=${MobileAds.getVersion()}&av=${adapterVersion}"
            )
        }

        try {
            val value = placements.getString("request_agent")
            if (!value.isNullOrEmpty()) {
                publisherAdRequest.setRequestAgent(value)
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s${name}&core=1.2.7&sv=${MobileAds.getVersion()}&av=${adapterVersion}"
            )
        }

        try {
            // The placements key i supplies the publisher-provided id when it is non-empty.
            val value = placements.getString("i")
            if (!value.isNullOrEmpty()) {
                publisherAdRequest.setPublisherProvidedId(value)
            }
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s${name}&core=1.2.7&sv=${MobileAds.getVersion()}&av=${adapterVersion}"
            )
        }

        try {
            val extBundle = Bundle()
            val gdprConsent = CrackleSettings.gdprConsent
            // These flags go into the AdMobAdapter network extras. An explicit false consent adds
            // npa=1, which asks for non-personalized ads; a null or true consent adds nothing. A
            // true doNotTrackStatus adds rdp=1 for restricted data processing.
            if (gdprConsent != null && !gdprConsent) {
                extBundle.putString("npa", "1")
            }
            val doNotTrackStatus = CrackleSettings.doNotTrackStatus
            if (doNotTrackStatus != null && doNotTrackStatus) {
                extBundle.putInt("rdp", 1)
            }
            if (key7.isNotEmpty()) {
                extBundle.putString("collapsible", key7)
            }
            // The extras bundle is attached even when it is empty.
            publisherAdRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extBundle)
        } catch (e: Throwable) {
            CrackleMediationManager.logSspException(
                e.stackTraceToString(), "ssp=s${name}&core=1.2.7&sv=${MobileAds.getVersion()}&av=${adapterVersion}"
            )
        }
        // build() always runs, so even if every step above failed, a plain request with no
        // targeting or extras is returned.
        return publisherAdRequest.build()
    }

    /**
     * Lists the AdSize values a format accepts, in the order given. BANNER is 320x50, LARGE_BANNER
     * 320x100, MEDIUM_RECTANGLE 300x250 and LEADERBOARD 728x90. Custom formats use their own w and
     * h, and any unlisted format gets BANNER only.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> {
        // Starts with an adaptive size of width i for the current orientation: inline when t is
        // "inline", anchored otherwise. Fixed fallbacks are added only when i is at least 320.
        // With i = 360 and t = "inline", the list is adaptive, BANNER, 300x50, MEDIUM_RECTANGLE,
        // LARGE_BANNER and 300x100. With t = "large_anchored", MEDIUM_RECTANGLE is left out. Any
        // other t keeps only BANNER and 300x50. With i = 300, only the adaptive size is returned.
        fun adaptiveSizes(context: Context, i: Int, t: String): List<AdSize> {
            return ArrayList<AdSize>().apply {
                if (t == "inline") {
                    add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, i))
                } else {
                    add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, i))
                }
                if (i >= 320) {
                    addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                    if (t == "inline") {
                        addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                    } else if (t == "large_anchored") {
                        addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                    }
                }
            }
        }

        // Banner and unified variants of the same shape share one list; for example, LB and LU
        // both offer LARGE_BANNER, BANNER, 300x50 and 300x100.
        return when (val format = this) {
            is AdFormat.B, is AdFormat.U -> listOf(
                AdSize.BANNER, AdSize(300, 50)
            )
            is AdFormat.LB, is AdFormat.LU -> listOf(
                AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100)
            )
            is AdFormat.RB, is AdFormat.RU -> listOf(
                AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER,
                AdSize(300, 50), AdSize(300, 100)
            )
            is AdFormat.LeB, is AdFormat.LeU -> listOf(
                AdSize.LEADERBOARD, AdSize.BANNER, AdSize(300, 50)
            )
            is AdFormat.CB -> listOf(AdSize(format.w, format.h))
            is AdFormat.CU -> listOf(AdSize(format.w, format.h))
            is AdFormat.AB -> adaptiveSizes(context, format.w, format.t)
            is AdFormat.AU -> adaptiveSizes(context, format.w, format.t)
            else -> listOf(AdSize.BANNER)
        }
    }
}
