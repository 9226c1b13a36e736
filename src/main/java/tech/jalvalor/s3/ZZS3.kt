/*
 * Adapts the Google Mobile Ads SDK to the SSP interface: it initializes MobileAds, builds Ad
 * Manager requests with a price floor and key-value targeting, loads banner, native, interstitial,
 * app open, rewarded and rewarded interstitial ads, and shows or destroys them. Each load entry
 * point creates one AtomicBoolean finished flag and one AtomicInteger task counter. These are
 * shared by the main ad unit, any add-on units, an optional timeout task and the load callbacks,
 * so the checks in this class send at most one of onAdLoaded or onAdFailedToLoad per request.
 * Loaded ads are not returned to the caller but handed to CrackleMediationManager.enqueueAd with a
 * CrackleAd price point; they come back later as an Any to the show methods, which switch on the
 * runtime type. Native ads are wrapped by convertToCrackleNativeAd when they load and drawn by
 * showNativeAd, and the companion flag isFullScreenMuted decides whether full-screen native video
 * starts muted.
 */
package tech.jalvalor.s3

import res.NativeViewIds
import res.LayoutIds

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

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref.LongRef as N
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads.AdListenerCallback
import tech.jalvalor.ads.AdManagerInterstitialLoadCallback
import tech.jalvalor.ads.AppOpenFullScreenCallback
import tech.jalvalor.ads.AppOpenLoadCallback
import tech.jalvalor.ads.BannerViewAdListener
import tech.jalvalor.ads.InterstitialAdLoadCallback
import tech.jalvalor.ads.InterstitialFullScreenCallback
import tech.jalvalor.ads.InterstitialInRewardedCallback
import tech.jalvalor.ads.InterstitialLoadCallback
import tech.jalvalor.ads.NewAdImpressionListener
import tech.jalvalor.ads.NewAdListener
import tech.jalvalor.ads.NewAdViewAdListener
import tech.jalvalor.ads.RewardedFullScreenCallback
import tech.jalvalor.ads.RewardedInterstitialFullScreenCallback
import tech.jalvalor.ads.RewardedInterstitialLoadCallback
import tech.jalvalor.ads.RewardedInterstitialTypedLoadCallback
import tech.jalvalor.ads.RewardedLoadCallback
import tech.jalvalor.ads.SimpleAdListener
import tech.jalvalor.ads.TouchBlockingFrameLayout

/**
 * One adapter object serves every request. The only mutable state outside a call is the companion
 * isFullScreenMuted flag. Each load keeps its finished flag, task counter, session tag holder and
 * LongRef in locals that are passed down to the helper methods and callbacks, so overlapping loads
 * never share counters.
 */
@Keep
class ZZS3 : SSP {
    @Keep
    companion object {
        @get:Keep
        val instance = ZZS3()
        /**
         * Fully qualified adapter class name compared with ResponseInfo.mediationAdapterClassName
         * in every native and ad-view load callback. A response carrying this name is not
         * enqueued; it counts down the task counter like a failed load instead.
         */
        private const val GMA_ADAPTER =
            "tech.jalvalor.customadapter.CrackleMediationAdapter"
        /**
         * Process-wide mute state for full-screen native video. initOnBackground sets it to true
         * when CrackleSettings.isVideoMuted is true, and setAppVolume sets it from the volume. The
         * interstitial, app open, rewarded and rewarded interstitial native loaders read it when
         * they build VideoOptions, so a change only affects loads started afterwards. Banner,
         * unified and plain native loads always start muted, whatever this holds.
         */
        private val isFullScreenMuted = AtomicBoolean(false)
    }

    /**
     * Used as the source name in enqueueAd and showFullScreenAd and inside every log context
     * string, which therefore starts with ssp=s3.
     */
    override fun getName(): String = "3"

    /**
     * Reported as the av field of each log context string, for example ssp=s3&core=1.2.7&sv=<SDK
     * version>&av=1.2.7.0.
     */
    override fun getAdapterVersion(): String = "1.2.7.0"

    override fun getSdkVersion(): String = MobileAds.getVersion().toString()

    override fun isInitRequired(): Boolean = false

    /**
     * A getter rather than a stored value, so each access builds a fresh AdsError with code -1.
     * Every load and show failure this class reports uses this same code and message.
     */
    val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    override fun isCompatibleWithPublisher(): Boolean {
        val sdkVersion = MobileAds.getVersion()
        // Requires an SDK version newer than 23.3.0. Tracing the expression: 22.6.0 fails on
        // majorVersion < 23, 23.2.5 fails on minorVersion < 3, and 23.3.0 fails because
        // microVersion <= 0. By contrast 23.3.1, 23.4.0 and 24.0.0 all pass.
        return !(sdkVersion.majorVersion < 23 || sdkVersion.majorVersion == 23 && (sdkVersion.minorVersion < 3 || sdkVersion.majorVersion == 23 && sdkVersion.minorVersion == 3 && sdkVersion.microVersion <= 0))
    }

    /**
     * Wraps a loaded NativeAd for enqueueAd and the show paths. A new MediaView is made with the
     * caller's context and given this ad's mediaContent. Only the first entry of images is used
     * for the main image, so an empty images list leaves both main-image fields null. isVideo is
     * null, not false, when mediaContent is null. The NativeAd itself goes in as the first
     * argument, and the source name is taken from this adapter's name.
     */
    private fun NativeAd.convertToCrackleNativeAd(context: Context): CrackleNativeAd {
        val mediaView = MediaView(context)
        mediaView.setMediaContent(mediaContent)
        return CrackleNativeAd(
            this,
            this@ZZS3.name,
            headline = headline,
            body = body,
            callToAction = callToAction,
            starRating = starRating,
            store = store,
            advertiser = advertiser,
            iconUri = icon?.uri,
            iconDrawable = icon?.drawable,
            mainImageUri = images.getOrNull(0)?.uri,
            mainImageDrawable = images.getOrNull(0)?.drawable,
            mediaView = mediaView,
            isVideo = mediaContent?.hasVideoContent()
        )
    }

    /**
     * Recursively destroys SDK ad views inside a view tree. depth is 0 for the root and the walk
     * stops once it passes 5, so views up to five levels below the root are reached. A null child
     * ends that branch quietly.
     */
    private fun destroyAds(view: View?, depth: Int = 0) {
        if (depth > 5 || view == null) {
            return
        }

        // AdManagerAdView and NativeAdView are both ViewGroups, so their cases must come before
        // the ViewGroup case. Once one of them is destroyed, its children are not visited.
        when (view) {
            is AdManagerAdView -> view.destroy()
            is NativeAdView -> view.destroy()
            is ViewGroup -> repeat(view.childCount) { index ->
                destroyAds(view.getChildAt(index), depth + 1)
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 before truncation to round to the
     * nearest pixel. At density 2.75, 50 dp gives 137.5 + 0.5 = 138 px and 320 dp gives 880 px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    // Test mode routes every request to the test ad unit
    private fun updatedAdUnitId(adUnitId: String, useTest: Boolean): String {
        // isTestAdEnabled is compared with true, so a null setting counts as off. Either the
        // global setting or the per-request useTest flag is enough to replace adUnitId. Every
        // loader in this class passes its unit id through here.
        return if (CrackleSettings.isTestAdEnabled == true || useTest) {
            "/YOUR_NETWORK_CODE/Example/Publisher_TestMode"
        } else {
            adUnitId
        }
    }

    /**
     * Maps one AdFormat to the AdSize list offered to the AdLoader. The banner and unified loaders
     * flatMap this over all requested formats, so the final list is the concatenation in format
     * order and may hold the same size more than once.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> {
        // Receives the format's w as width and its t as type. An inline adaptive size is chosen
        // only when type is exactly "inline"; any other value, including null or "large_anchored",
        // gets an anchored adaptive size.
        fun adaptiveSizes(width: Int, type: String?): List<AdSize> {
            val sizes = ArrayList<AdSize>()
            if (type == "inline") {
                sizes.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width))
            } else {
                sizes.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width))
            }
            // Fixed sizes are added only when width is at least 320. Width 360 with "inline" gives
            // the inline adaptive size plus BANNER, 300x50, MEDIUM_RECTANGLE, LARGE_BANNER and
            // 300x100, six sizes in all. Width 360 with "large_anchored" gives the anchored size
            // plus four fixed sizes. Width 300 gives only the adaptive size.
            if (width >= 320) {
                sizes.addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                if (type == "inline") {
                    sizes.addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                } else if (type == "large_anchored") {
                    sizes.addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                }
            }
            return sizes
        }

        // Each fixed branch pairs two AdFormat subclasses that get the same sizes. CB and CU build
        // one AdSize from their w and h. Any AdFormat not listed falls back to a single BANNER
        // size.
        return when (this) {
            is AdFormat.B, is AdFormat.U -> listOf(AdSize.BANNER, AdSize(300, 50))
            is AdFormat.LB, is AdFormat.LU -> listOf(
                AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100)
            )
            is AdFormat.RB, is AdFormat.RU -> listOf(
                AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER,
                AdSize(300, 50), AdSize(300, 100)
            )
            is AdFormat.LeB, is AdFormat.LeU -> listOf(AdSize.LEADERBOARD, AdSize.BANNER, AdSize(300, 50))
            is AdFormat.CB -> listOf(AdSize(w, h))
            is AdFormat.CU -> listOf(AdSize(w, h))
            is AdFormat.AB -> adaptiveSizes(w, t)
            is AdFormat.AU -> adaptiveSizes(w, t)
            else -> listOf(AdSize.BANNER)
        }
    }

    /**
     * Builds every Ad Manager request used in this class. Each block runs in its own try, so a
     * failure in one, such as a bad bundle entry, is logged and the rest of the request is still
     * built; the method always returns a request.
     */
    private fun getAdManagerAdRequest(price: Double, bundle: Bundle, collapsible: String = ""): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val cents = price * 100
        try {
            // price is multiplied by 100 and rounded up to a whole number sent under the ct key.
            // Subtracting 1e-9 before ceil stops floating-point noise from adding a unit: 1.1 *
            // 100 is 110.00000000000001 as a double, which ceil alone would turn into 111 but here
            // gives 110, while 1.234 becomes 124. A price of 0 gives 0, and no ct key is added.
            val floor = ceil(cents - 1e-09).toInt()
            if (floor != 0) {
                builder.addCustomTargeting("ct", floor.toString())
            }
            // Every string value in bundle becomes a custom targeting pair, except content_url,
            // which is applied separately below. request_agent and x are not excluded, so they are
            // sent both as targeting and through their own setters. Bundle.getString returns null
            // for values that are not strings, and those keys are skipped.
            for (key in bundle.keySet()) {
                if (key != "content_url") {
                    val value = bundle.getString(key)
                    if (value != null) {
                        builder.addCustomTargeting(key, value)
                    }
                }
            }
        } catch (th: Throwable) {
            // All log context strings in the class share this layout: core=1.2.7 is a literal, and
            // sv is the SDK VersionInfo rendered by string templating.
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        try {
            // A missing or empty content_url leaves the request without a content URL; the same
            // empty check applies to request_agent and x below.
            val contentUrl = bundle.getString("content_url")
            if (!contentUrl.isNullOrEmpty()) {
                builder.setContentUrl(contentUrl)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        try {
            val requestAgent = bundle.getString("request_agent")
            if (!requestAgent.isNullOrEmpty()) {
                builder.setRequestAgent(requestAgent)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        try {
            // The value under key x, when it is not empty, becomes the publisher-provided id.
            val publisherProvidedId = bundle.getString("x")
            if (!publisherProvidedId.isNullOrEmpty()) {
                builder.setPublisherProvidedId(publisherProvidedId)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        try {
            val networkExtras = Bundle()
            // Network extras for AdMobAdapter are always attached, even when empty. npa is set
            // only when gdprConsent is exactly false, and rdp only when doNotTrackStatus is
            // exactly true, so null settings add neither key. collapsible is added only for a
            // non-empty value, which happens only when loadBannerAdFormats or loadUnifiedAdFormats
            // pass a format's p.
            if (CrackleSettings.gdprConsent == false) {
                networkExtras.putString("npa", "1")
            }
            if (CrackleSettings.doNotTrackStatus == true) {
                networkExtras.putInt("rdp", 1)
            }
            if (collapsible.length > 0) {
                networkExtras.putString("collapsible", collapsible)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        return builder.build()
    }

    /**
     * Runs the one-time SDK setup. The mute and child-directed settings are applied before
     * MobileAds.initialize so they are in place when the SDK starts, and errors from them are
     * swallowed without logging. onDone is called from the initialization completion listener, not
     * when this method returns.
     */
    private fun initOnBackground(context: Context, ssp: ZZS3, onDone: () -> Unit) {
        try {
            if (CrackleSettings.isVideoMuted == true) {
                isFullScreenMuted.set(true)
                MobileAds.setAppMuted(true)
            }
        } catch (_: Throwable) {
        }

        try {
            // Starts from the current RequestConfiguration and changes only the child-directed
            // tag, so any other configuration already set on MobileAds is kept.
            if (CrackleSettings.isChildUser == true) {
                val requestConfiguration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    )
                    .build()
                MobileAds.setRequestConfiguration(requestConfiguration)
            }
        } catch (_: Throwable) {
        }

        try {
            MobileAds.initialize(context) {
                onDone()
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s${ssp.name}&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Only context and onDone are passed on. The setup is handed to
     * MainThreadRunner.runBackgroundTask, so init returns before the SDK has started, and
     * completion is signalled through onDone alone.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        onDone: () -> Unit
    ) {
        MainThreadRunner.runBackgroundTask {
            initOnBackground(context, this, onDone)
        }
    }

    override fun isAdAttributionEnabled(): Boolean = false

    /**
     * Returns true for every AdFormat. A format that has no mapping in toAdManagerAdSize still
     * loads, with a single BANNER size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override fun isNativeAdSupported(): Boolean = true

    override fun isInterstitialSupported(): Boolean = true

    override fun isAppOpenSupported(): Boolean = true

    override fun isRewardedSupported(): Boolean = true

    override fun isRewardedInterstitialSupported(): Boolean = true

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B ||
                adFormat is AdFormat.LB ||
                adFormat is AdFormat.RB ||
                adFormat is AdFormat.LeB ||
                adFormat is AdFormat.CB ||
                adFormat is AdFormat.AB ||
                adFormat is AdFormat.I ||
                adFormat is AdFormat.R ||
                adFormat is AdFormat.RI ||
                adFormat is AdFormat.AO
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    override fun isCrackleTestAdSupported(): Boolean {
        return true
    }

    override fun canPassKeyValueInReporting(): Int = 1

    override fun isCachingSupported(): Boolean {
        return true
    }

    /**
     * Bidding is off, and getBid below has an empty body to match.
     */
    override fun isBidSupported(): Boolean {
        return false
    }

    /**
     * Only a CrackleNativeAd needs cleanup here; an AppOpenAd or any other object passes through
     * the when without action. The interstitial, rewarded and rewarded interstitial destroy
     * methods follow the same pattern.
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=$sdkVersion&av=$adapterVersion"
            )
        }
    }

    /**
     * Delegates straight to MobileAds.registerWebView with no try block, so any exception from the
     * SDK reaches the caller.
     */
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    /**
     * Any volume other than exactly 1.0 counts as muted for later full-screen native loads: 0.5
     * and 0.0 both set isFullScreenMuted to true, while 1.0 clears it. The volume itself is passed
     * to the SDK as a Float. Errors are swallowed without logging.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        try {
            val isMuted = volume != 1.0
            isFullScreenMuted.set(isMuted)
            MobileAds.setAppVolume(volume.toFloat())
        } catch (th: Throwable) {
        }
    }

    /**
     * Posted with MainThreadRunner.runOnMainThread because destroyAds touches views. destroyAds
     * finds the ad views inside whichever ViewGroup is passed, including the wrappers built by the
     * banner load callbacks. Anything that is not a ViewGroup is only logged, with its class name.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    destroyAds(any)
                } else {
                    CrackleMediationManager.logSspException(
                        "destroyBannerAd?any=${any.javaClass.name}",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            } catch (th: Throwable) {
                CrackleMediationManager.logSspException(
                    th.stackTraceToString(),
                    "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        }
    }

    /**
     * Starts a banner load for the main ad unit plus any FSN add-on units and returns at once.
     * taskCount starts at one per unit, so two add-ons give 3. Each unit that fails or is skipped
     * decrements it, and the listener hears onAdFailedToLoad only when the count reaches 0 without
     * any success.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        shouldAutoRefresh: Boolean,
        placement: String,
        sessionTag: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(addOnAdUnits.size + 1)
        // With a positive loadTimeout, a delayed task reports failure if no unit has succeeded
        // yet. It claims finished with compareAndSet, so a later success cannot report as well. It
        // also requires taskCount > 0, so it stays silent when every unit has already failed and
        // that failure was already sent. A loadTimeout of 0 or less schedules nothing.
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        // The main unit is handed to runBackgroundTask, so the add-on requests started in the loop
        // below are not ordered after it.
        MainThreadRunner.runBackgroundTask {
            loadBannerAdFormats(
                adFormat, price, bundle, sessionTag, context, adUnitId, useTest, taskCount, finished,
                crackleNewAdViewAdListener, refreshInterval, priority, placement, onRevenue, onDone
            )
        }
        try {
            for ((k, v) in addOnAdUnits) {
                val extraAdUnitId = v.first
                val extraPrice = v.second
                // Only FSN add-ons with a non-empty unit id are loaded, each as a native-only
                // request with its own price from the Pair. continue skips the decrement below,
                // because that unit's own callbacks settle its share of taskCount.
                if (k is AdFormat.FSN && extraAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        loadBannerNativeAdUnit(
                            sessionTag, context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdViewAdListener, adFormat, refreshInterval, priority, placement, onRevenue,
                            onDone
                        )
                    }
                    continue
                }
                // Any other add-on, including an FSN key with an empty id, is given up at once.
                // Its count is removed, and if it was the last outstanding unit and nothing has
                // succeeded, the failure is sent right here. For example, one unsupported add-on
                // gives taskCount 2, and this line lowers it to 1, leaving the main unit to
                // decide.
                if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
                CrackleMediationManager.logSspException(
                    "Add on ad format called in BAN, adUnitId = $extraAdUnitId adFormat = $k",
                    "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Issues one AdLoader request that can return either a native ad or an AdManagerAdView for the
     * same unit. It uses the first format for the request options and every format for the size
     * list. Both callbacks and BannerViewAdListener share tagRef and refreshRef, so a value
     * written by one is seen by the others. Any exception while building or starting the request
     * counts as this unit failing.
     */
    private fun loadBannerAdFormats(
        adFormat: List<AdFormat>,
        price: Double,
        bundle: Bundle,
        sessionTag: String,
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        refreshInterval: Long,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            // adFormat must not be empty; an empty list throws here, and the catch handles it as a
            // failed unit.
            val format = adFormat[0]
            // Only B, LB and AB pass their p into the collapsible network extra; for any other
            // first format, the extra is left out.
            val request = when (format) {
                is AdFormat.B -> getAdManagerAdRequest(price, bundle, format.p)
                is AdFormat.LB -> getAdManagerAdRequest(price, bundle, format.p)
                is AdFormat.AB -> getAdManagerAdRequest(price, bundle, format.p)
                else -> getAdManagerAdRequest(price, bundle)
            }
            // Ref.ObjectRef gives the callbacks a mutable holder for the session tag. Each load
            // callback replaces the value, so later callbacks and the ad listener build on the
            // newest tag rather than the one passed in.
            val tagRef = Ref.ObjectRef<String>()
            tagRef.element = sessionTag
            // N is the imported alias for Ref.LongRef. This one holder is shared by the ad
            // listener and by every TouchBlockingFrameLayout this request creates, so they all
            // work on the same long value.
            val refreshRef = N()
            val builder = AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
            val nativeBuilder = builder.forNativeAd { nativeAd ->
                onBannerNativeAdLoaded(
                    taskCount, finished, listener, tagRef, context, price, adFormat, refreshInterval,
                    priority, placement, refreshRef, onRevenue, nativeAd
                )
            }
            // For adFormat [B, RB] this yields BANNER, 300x50, MEDIUM_RECTANGLE, BANNER,
            // LARGE_BANNER, 300x50 and 300x100, duplicates included.
            val sizes = adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
            // Native video in this request always starts muted, whatever isFullScreenMuted holds.
            nativeBuilder.forAdManagerAdView({ adView ->
                onBannerAdViewLoaded(
                    taskCount, finished, listener, tagRef, price, refreshInterval, context, adFormat,
                    priority, placement, refreshRef, onRevenue, adView
                )
            }, *sizes)
                .withAdListener(
                    BannerViewAdListener(taskCount, finished, listener, context, tagRef, onDone, refreshInterval, refreshRef)
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(request)
        } catch (th: Throwable) {
            // Failing to start the request at all is treated like a failed unit: the count goes
            // down, and failure is reported only if this was the last unit and nothing has
            // succeeded.
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Handles an AdManagerAdView delivered by the banner AdLoader. It drops responses from the
     * adapter named by GMA_ADAPTER. Otherwise it updates the session tag, detaches the view,
     * optionally wraps it for refresh, enqueues it with a price point and reports success. If it
     * runs again for the same request, finished is already set, so it enqueues again without
     * another onAdLoaded.
     */
    internal fun onBannerAdViewLoaded(
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        tagRef: Ref.ObjectRef<String>,
        price: Double,
        refreshInterval: Long,
        context: Context,
        adFormat: List<AdFormat>,
        priority: Int,
        placement: String,
        refreshRef: N,
        onRevenue: (Double) -> Unit,
        adView: AdManagerAdView
    ) {
        // Ads served through the Crackle mediation adapter itself are not used here
        if (adView.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
            // Dropping the response still settles this unit's share of taskCount. It is reported
            // as a failure only when no other unit is outstanding and none has succeeded.
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            return
        }
        // The new tag is built from the previous tag with an underscore appended, and it replaces
        // the old one in the shared holder, so each delivery in this request chains from the last.
        tagRef.element = SessionTagBuilder.build(StringBuilder().append(tagRef.element).append('_'))
        // An Android view can have only one parent, so any previous parent is emptied before the
        // view is wrapped or enqueued. removeAllViews also drops any siblings in that parent.
        if (adView.parent != null) {
            (adView.parent as? ViewGroup)?.removeAllViews()
        }
        // The price point takes the served size, falling back to 320 wide and 250 high when adSize
        // is null; a served 300x250 gives CrackleAd(price, 300, 250).
        val pricePoint = CrackleAd(price, adView.adSize?.width ?: 320, adView.adSize?.height ?: 250)
        adView.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        val container: ViewGroup
        // With a positive refreshInterval, the view is placed inside a TouchBlockingFrameLayout
        // that shares refreshRef, centred and sized to its content. Otherwise the AdManagerAdView
        // itself is enqueued.
        if (refreshInterval > 0L) {
            container = TouchBlockingFrameLayout(context, refreshRef, refreshInterval)
            container.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            container.addView(adView)
        } else {
            container = adView
        }
        // A priority of 0 or less is replaced by 55: priority 0 and -3 both enqueue at 55, while
        // 60 stays 60. The view goes in as a one-element list.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            name,
            adFormat[0],
            listOf(container),
            if (priority > 0) priority else 55,
            placement,
            pricePoint,
            tagRef.element,
            false
        )
        // Each paid event passes valueMicros, the factor 1_000_000 and onRevenue to
        // MicrosConverter. The listener is attached after enqueueing and stays in place for later
        // paid events on this view.
        adView.setOnPaidEventListener {
            MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
        }
        // Only the first success claims finished, and success is reported only while taskCount is
        // above 0.
        if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
            listener.onAdLoaded(pricePoint)
        }
    }

    /**
     * Renders a native ad delivered by the banner AdLoader as a banner-sized view. The container
     * size, price point size and layout resource are chosen from the first format. The ad is then
     * bound with showNativeAd, optionally wrapped for refresh, enqueued and reported once, as in
     * onBannerAdViewLoaded.
     */
    internal fun onBannerNativeAdLoaded(
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        tagRef: Ref.ObjectRef<String>,
        context: Context,
        price: Double,
        adFormat: List<AdFormat>,
        refreshInterval: Long,
        priority: Int,
        placement: String,
        refreshRef: N,
        onRevenue: (Double) -> Unit,
        adManagerBanner: NativeAd
    ) {
        if (adManagerBanner.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            return
        }
        tagRef.element = SessionTagBuilder.build(StringBuilder().append(tagRef.element).append('_'))
        // parent is a var because the refresh wrapper below replaces it. The RelativeLayout
        // carries FrameLayout.LayoutParams sized in pixels converted from dp.
        var parent: ViewGroup = RelativeLayout(context)
        val defaultLayoutParams = FrameLayout.LayoutParams(
            dpToPx(context, 320f),
            dpToPx(context, 50f)
        )
        defaultLayoutParams.gravity = Gravity.CENTER
        parent.layoutParams = defaultLayoutParams

        // The default price point is 320 by 50 to match the default container, and the branches
        // below change it in place.
        val pricePoint = CrackleAd(price, 320, 50)

        // Default binding for the small layout covers only headline, advertiser, icon, options and
        // call to action, so body, media and star rating are not bound.
        var adView = CrackleNativeAdViewBinder.Builder(LayoutIds.banner)
            .setHeadlineTextViewId(NativeViewIds.headline)
            .setAdvertiserTextViewId(NativeViewIds.advertiser)
            .setIconImageViewId(NativeViewIds.icon)
            .setOptionsContentViewGroupId(NativeViewIds.options)
            .setCallToActionButtonId(NativeViewIds.callToAction)
            .build()

        val nativeType = adFormat[0]
        // && binds tighter than ||, so this reads as LB, or AB whose t is "large_anchored". An AB
        // with any other t, or a B, keeps the 320x50 default unless the next branch matches.
        if (nativeType is AdFormat.LB || nativeType is AdFormat.AB && nativeType.t == "large_anchored") {
            val layoutParams = FrameLayout.LayoutParams(
                dpToPx(context, 320f),
                dpToPx(context, 100f)
            )
            layoutParams.gravity = Gravity.CENTER
            parent.layoutParams = layoutParams

            // Only the height changes, giving a 320x100 price point that matches the container.
            pricePoint.height = 100
            adView = CrackleNativeAdViewBinder.Builder(LayoutIds.largeBanner)
                .setHeadlineTextViewId(NativeViewIds.headline)
                .setBodyTextViewId(NativeViewIds.body)
                .setAdvertiserTextViewId(NativeViewIds.advertiser)
                .setIconImageViewId(NativeViewIds.icon)
                .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                .setOptionsContentViewGroupId(NativeViewIds.options)
                .setCallToActionButtonId(NativeViewIds.callToAction)
                .build()
        } else if (nativeType is AdFormat.RB || nativeType is AdFormat.AB && nativeType.t == "inline") {
            val layoutParams = FrameLayout.LayoutParams(
                dpToPx(context, 300f),
                dpToPx(context, 250f)
            )
            layoutParams.gravity = Gravity.CENTER
            parent.layoutParams = layoutParams

            pricePoint.width = 300
            pricePoint.height = 250

            adView = CrackleNativeAdViewBinder.Builder(
                if ((adManagerBanner.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f) {
                    LayoutIds.mediumRectangleWide
                } else {
                    LayoutIds.mediumRectangleTall
                }
            )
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
        // The new RelativeLayout is empty. showNativeAd returns either the bound NativeAdView or,
        // on failure, an empty FrameLayout, so the enqueued container always holds a child even
        // when binding fails.
        parent.removeAllViews()
        parent.addView(
            showNativeAd(
                context,
                adManagerBanner.convertToCrackleNativeAd(context),
                adView
            )
        )
        adManagerBanner.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }

        // Wrapping happens after binding, so the TouchBlockingFrameLayout becomes the outermost
        // view and the enqueued item.
        if (refreshInterval > 0L) {
            val refreshableAdView = TouchBlockingFrameLayout(context, refreshRef, refreshInterval)
            refreshableAdView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            refreshableAdView.addView(parent)
            parent = refreshableAdView
        }

        // Enqueued under the first format with a one-element view list and false as the final
        // argument. Unlike the ad-view path, the price point here is one of 320x50, 320x100 or
        // 300x250 chosen above, not the served size.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            name,
            nativeType,
            listOf(parent),
            if (priority > 0) priority else 55,
            placement,
            pricePoint,
            tagRef.element,
            false
        )
        adManagerBanner.setOnPaidEventListener {
            MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
        }
        if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
            listener.onAdLoaded(pricePoint)
        }
    }

    /**
     * Loads an FSN add-on unit for a banner request as a native-only AdLoader, with its own price
     * and no collapsible extra. It shares taskCount and finished with the main unit but creates
     * its own tagRef and refreshRef, starting from the caller's sessionTag.
     */
    private fun loadBannerNativeAdUnit(
        sessionTag: String,
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        adFormat: List<AdFormat>,
        refreshInterval: Long,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            val tagRef = Ref.ObjectRef<String>()
            tagRef.element = sessionTag
            val refreshRef = N()
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    onAddOnBannerNativeAdLoaded(
                        taskCount, finished, listener, tagRef, context, price, adFormat, refreshInterval,
                        priority, placement, refreshRef, onRevenue, nativeAd
                    )
                }
                .withAdListener(
                    BannerViewAdListener(taskCount, finished, listener, context, tagRef, onDone, refreshInterval, refreshRef)
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(getAdManagerAdRequest(price, bundle))
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Uses the same rendering as onBannerNativeAdLoaded and is driven by the same first format of
     * the banner request, so a native ad from an add-on unit gets the same container size and
     * layout as one from the main unit.
     */
    internal fun onAddOnBannerNativeAdLoaded(
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        tagRef: Ref.ObjectRef<String>,
        context: Context,
        price: Double,
        adFormat: List<AdFormat>,
        refreshInterval: Long,
        priority: Int,
        placement: String,
        refreshRef: N,
        onRevenue: (Double) -> Unit,
        adManagerBanner: NativeAd
    ) {
        if (adManagerBanner.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            return
        }
        // This tag chain starts from the add-on's own tagRef, so it does not see tags produced by
        // the main unit's callbacks.
        tagRef.element = SessionTagBuilder.build(StringBuilder().append(tagRef.element).append('_'))
        var parent: ViewGroup = RelativeLayout(context)
        val defaultLayoutParams = FrameLayout.LayoutParams(
            dpToPx(context, 320f),
            dpToPx(context, 50f)
        )
        defaultLayoutParams.gravity = Gravity.CENTER
        parent.layoutParams = defaultLayoutParams

        val pricePoint = CrackleAd(price, 320, 50)

        var adView = CrackleNativeAdViewBinder.Builder(LayoutIds.banner)
            .setHeadlineTextViewId(NativeViewIds.headline)
            .setAdvertiserTextViewId(NativeViewIds.advertiser)
            .setIconImageViewId(NativeViewIds.icon)
            .setOptionsContentViewGroupId(NativeViewIds.options)
            .setCallToActionButtonId(NativeViewIds.callToAction)
            .build()

        val nativeType = adFormat[0]
        if (nativeType is AdFormat.LB || nativeType is AdFormat.AB && nativeType.t == "large_anchored") {
            val layoutParams = FrameLayout.LayoutParams(
                dpToPx(context, 320f),
                dpToPx(context, 100f)
            )
            layoutParams.gravity = Gravity.CENTER
            parent.layoutParams = layoutParams

            pricePoint.height = 100
            adView = CrackleNativeAdViewBinder.Builder(LayoutIds.largeBanner)
                .setHeadlineTextViewId(NativeViewIds.headline)
                .setBodyTextViewId(NativeViewIds.body)
                .setAdvertiserTextViewId(NativeViewIds.advertiser)
                .setIconImageViewId(NativeViewIds.icon)
                .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                .setOptionsContentViewGroupId(NativeViewIds.options)
                .setCallToActionButtonId(NativeViewIds.callToAction)
                .build()
        } else if (nativeType is AdFormat.RB || nativeType is AdFormat.AB && nativeType.t == "inline") {
            val layoutParams = FrameLayout.LayoutParams(
                dpToPx(context, 300f),
                dpToPx(context, 250f)
            )
            layoutParams.gravity = Gravity.CENTER
            parent.layoutParams = layoutParams

            pricePoint.width = 300
            pricePoint.height = 250

            adView = CrackleNativeAdViewBinder.Builder(
                if ((adManagerBanner.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f) {
                    LayoutIds.mediumRectangleWide
                } else {
                    LayoutIds.mediumRectangleTall
                }
            )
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
        parent.removeAllViews()
        parent.addView(
            showNativeAd(
                context,
                adManagerBanner.convertToCrackleNativeAd(context),
                adView
            )
        )
        adManagerBanner.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }

        if (refreshInterval > 0L) {
            val refreshableAdView = TouchBlockingFrameLayout(context, refreshRef, refreshInterval)
            refreshableAdView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            refreshableAdView.addView(parent)
            parent = refreshableAdView
        }

        // Same as the main native banner path, except that the final argument is true.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            name,
            nativeType,
            listOf(parent),
            if (priority > 0) priority else 55,
            placement,
            pricePoint,
            tagRef.element,
            true
        )
        adManagerBanner.setOnPaidEventListener {
            MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
        }
        if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
            listener.onAdLoaded(pricePoint)
        }
    }

    /**
     * Starts an interstitial load with the same taskCount, finished and timeout rules as
     * loadBannerAd. The main unit goes to the SDK interstitial loader through runOnMainThread,
     * while FSN add-ons load a native ad through runBackgroundTask.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        placement: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(addOnAdUnits.size + 1)
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        MainThreadRunner.runOnMainThread {
            loadInterstitialAdUnit(
                context, adUnitId, useTest, price, bundle, taskCount, finished, crackleNewAdListener,
                priority, placement, onRevenue
            )
        }
        try {
            for ((k, v) in addOnAdUnits) {
                val extraAdUnitId = v.first
                val extraPrice = v.second
                // As in the banner loop, continue leaves this unit's count to its own callbacks.
                // Any other key is counted down at once and logged with the INT label.
                if (k is AdFormat.FSN && extraAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        loadInterstitialNativeAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue, onDone
                        )
                    }
                    continue
                }
                if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
                CrackleMediationManager.logSspException(
                    "Add on ad format called in INT, adUnitId = $extraAdUnitId adFormat = $k",
                    "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Loads the main unit as an AdManagerInterstitialAd. Success, failure and enqueueing are left
     * to InterstitialAdLoadCallback, which receives this adapter, the price and the shared
     * counters. This method only handles an exception thrown while starting the load.
     */
    private fun loadInterstitialAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            AdManagerInterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                InterstitialAdLoadCallback(taskCount, finished, listener, context, this, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Loads a native ad to stand in for an interstitial. It is enqueued as AdFormat.I holding a
     * CrackleNativeAd, and showInterstitialOnUi later renders it full screen with the
     * fullScreenNative layout.
     */
    private fun loadInterstitialNativeAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                        if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                        // return@forNativeAd leaves only the lambda, so nothing is enqueued for
                        // this response.
                        return@forNativeAd
                    }
                    nativeAd.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
                    // Full-screen native ads use a 0 by 0 price point and an empty session tag,
                    // and the listener receives only pricePoint.eCpm rather than the CrackleAd.
                    val pricePoint = CrackleAd(price, 0, 0)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        name,
                        AdFormat.I,
                        nativeAd.convertToCrackleNativeAd(context),
                        if (priority > 0) priority else 55,
                        placement,
                        pricePoint,
                        "",
                        true
                    )
                    nativeAd.setOnPaidEventListener {
                        MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
                    }
                    if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                        listener.onAdLoaded(pricePoint.eCpm)
                    }
                }
                .withAdListener(NewAdListener(taskCount, finished, listener, context, onDone))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build())
                        .setAdChoicesPlacement(2)
                        .build()
                )
                .build()
                .loadAd(getAdManagerAdRequest(price, bundle))
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Loads a single native ad unit. taskCount starts at 1 because there are no add-on units, and
     * the timeout rule is the same as for the other formats.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        placement: String,
        sessionTag: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(1)
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        MainThreadRunner.runBackgroundTask {
            loadNativeAdUnit(
                sessionTag,
                context,
                adUnitId,
                useTest,
                price,
                bundle,
                taskCount,
                finished,
                crackleNewAdViewAdListener,
                priority,
                placement,
                onRevenue,
                onDone
            )
        }
    }

    /**
     * Enqueues the NativeAd, wrapped as a CrackleNativeAd, under AdFormat.N with the chained
     * session tag. The listener receives the CrackleAd price point itself, which is 0 by 0 here.
     */
    private fun loadNativeAdUnit(
        sessionTag: String,
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            val tagRef = Ref.ObjectRef<String>()
            tagRef.element = sessionTag
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                        if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    // tagRef is shared with NewAdViewAdListener, so the listener sees the tag as
                    // updated here.
                    tagRef.element = SessionTagBuilder.build(StringBuilder().append(tagRef.element).append('_'))
                    nativeAd.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
                    val pricePoint = CrackleAd(price, 0, 0)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        name,
                        AdFormat.N,
                        nativeAd.convertToCrackleNativeAd(context),
                        if (priority > 0) priority else 55,
                        placement,
                        pricePoint,
                        tagRef.element,
                        false
                    )
                    nativeAd.setOnPaidEventListener {
                        MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
                    }
                    if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                        listener.onAdLoaded(pricePoint)
                    }
                }
                .withAdListener(NewAdViewAdListener(taskCount, finished, listener, context, tagRef, onDone))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(getAdManagerAdRequest(price, bundle))
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * App open follows the interstitial pattern: the main unit is an AppOpenAd loaded through
     * runOnMainThread, and only FSN add-ons are loaded, each as a native ad. Other add-on keys are
     * counted down and logged with the APO label.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        placement: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(addOnAdUnits.size + 1)
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        MainThreadRunner.runOnMainThread {
            loadAppOpenAdUnit(
                context, adUnitId, useTest, price, bundle, taskCount, finished, crackleNewAdListener,
                priority, placement, onRevenue
            )
        }
        try {
            for ((k, v) in addOnAdUnits) {
                val extraAdUnitId = v.first
                val extraPrice = v.second
                if (k is AdFormat.FSN && extraAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        loadAppOpenNativeAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue, onDone
                        )
                    }
                    continue
                }
                if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
                CrackleMediationManager.logSspException(
                    "Add on ad format called in APO, adUnitId = $extraAdUnitId adFormat = $k",
                    "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * AppOpenLoadCallback takes this adapter before context, the reverse of the interstitial and
     * rewarded load callbacks, so the argument order has to match each callback's constructor.
     */
    private fun loadAppOpenAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            AppOpenAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                AppOpenLoadCallback(taskCount, finished, listener, this, context, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    private fun loadAppOpenNativeAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                        if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    nativeAd.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
                    val pricePoint = CrackleAd(price, 0, 0)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        name,
                        AdFormat.AO,
                        nativeAd.convertToCrackleNativeAd(context),
                        if (priority > 0) priority else 55,
                        placement,
                        pricePoint,
                        "",
                        true
                    )
                    nativeAd.setOnPaidEventListener {
                        MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
                    }
                    if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                        listener.onAdLoaded(pricePoint.eCpm)
                    }
                }
                .withAdListener(NewAdImpressionListener(taskCount, finished, listener, context, onDone))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build())
                        .setAdChoicesPlacement(2)
                        .build()
                )
                .build()
                .loadAd(getAdManagerAdRequest(price, bundle))
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        placement: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(addOnAdUnits.size + 1)
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        MainThreadRunner.runOnMainThread {
            loadRewardedAdUnit(
                context, adUnitId, useTest, price, bundle, taskCount, finished, crackleNewAdListener,
                priority, placement, onRevenue
            )
        }
        try {
            for ((k, v) in addOnAdUnits) {
                val extraAdUnitId = v.first
                val extraPrice = v.second
                // Unlike the banner, interstitial and app open loops, these branches have no
                // continue. Only the final else counts down unknown keys or empty ids and logs
                // them with the RWD label.
                if (k is AdFormat.I && extraAdUnitId.length > 0) {
                    MainThreadRunner.runOnMainThread {
                        loadRewardedFallbackAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue
                        )
                    }
                } else if (k is AdFormat.FSN && extraAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        loadRewardedNativeAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue, onDone
                        )
                    }
                } else if (k is AdFormat.RI && extraAdUnitId.length > 0) {
                    MainThreadRunner.runOnMainThread {
                        loadRewardedInterstitialForRewardedAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue
                        )
                    }
                } else {
                    if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in RWD, adUnitId = $extraAdUnitId adFormat = $k",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Loads the main unit as a RewardedAd; RewardedLoadCallback settles the result with the shared
     * counters.
     */
    private fun loadRewardedAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            RewardedAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                RewardedLoadCallback(taskCount, finished, listener, context, this, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Interstitial add-on for a rewarded request. It uses AdManagerInterstitialLoadCallback, a
     * different class from the one loadInterstitialAdUnit uses. At show time it is paired with
     * InterstitialInRewardedCallback to carry the reward listener.
     */
    private fun loadRewardedFallbackAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            AdManagerInterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                AdManagerInterstitialLoadCallback(taskCount, finished, listener, context, this, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Native add-on for a rewarded request. It is enqueued as AdFormat.R, and showRewardedOnUi
     * passes the reward listener to showFullScreenAd for it.
     */
    private fun loadRewardedNativeAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                        if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    nativeAd.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
                    val pricePoint = CrackleAd(price, 0, 0)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        name,
                        AdFormat.R,
                        nativeAd.convertToCrackleNativeAd(context),
                        if (priority > 0) priority else 55,
                        placement,
                        pricePoint,
                        "",
                        true
                    )
                    nativeAd.setOnPaidEventListener {
                        MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
                    }
                    if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                        listener.onAdLoaded(pricePoint.eCpm)
                    }
                }
                .withAdListener(AdListenerCallback(taskCount, finished, listener, context, onDone))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build())
                        .setAdChoicesPlacement(2)
                        .build()
                )
                .build()
                .loadAd(getAdManagerAdRequest(price, bundle))
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Rewarded interstitial add-on for a rewarded request, using RewardedInterstitialLoadCallback.
     * The standalone rewarded interstitial path uses RewardedInterstitialTypedLoadCallback
     * instead.
     */
    private fun loadRewardedInterstitialForRewardedAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            RewardedInterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                RewardedInterstitialLoadCallback(taskCount, finished, listener, context, this, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        placement: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(addOnAdUnits.size + 1)
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        MainThreadRunner.runOnMainThread {
            loadRewardedInterstitialAdUnit(
                context, adUnitId, useTest, price, bundle, taskCount, finished, crackleNewAdListener,
                priority, placement, onRevenue
            )
        }
        try {
            for ((k, v) in addOnAdUnits) {
                val extraAdUnitId = v.first
                val extraPrice = v.second
                if (k is AdFormat.I && extraAdUnitId.length > 0) {
                    MainThreadRunner.runOnMainThread {
                        loadRewardedInterstitialFallbackAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue
                        )
                    }
                } else if (k is AdFormat.FSN && extraAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        loadRewardedInterstitialNativeAdUnit(
                            context, extraAdUnitId, useTest, extraPrice, bundle, taskCount, finished,
                            crackleNewAdListener, priority, placement, onRevenue, onDone
                        )
                    }
                } else {
                    if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    CrackleMediationManager.logSspException(
                        "Add on ad format called in RWI, adUnitId = $extraAdUnitId adFormat = $k",
                        "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                    )
                }
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Main unit of a rewarded interstitial request; RewardedInterstitialTypedLoadCallback settles
     * success and failure.
     */
    private fun loadRewardedInterstitialAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            RewardedInterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                RewardedInterstitialTypedLoadCallback(taskCount, finished, listener, context, this, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Interstitial add-on for a rewarded interstitial request. It uses InterstitialLoadCallback,
     * while the rewarded path uses AdManagerInterstitialLoadCallback for the same kind of ad.
     */
    private fun loadRewardedInterstitialFallbackAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit
    ) {
        try {
            AdManagerInterstitialAd.load(
                context,
                updatedAdUnitId(adUnitId, useTest),
                getAdManagerAdRequest(price, bundle),
                InterstitialLoadCallback(taskCount, finished, listener, context, this, price, priority, placement, onRevenue)
            )
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Native add-on for a rewarded interstitial request, enqueued as AdFormat.RI with
     * SimpleAdListener as its ad listener.
     */
    private fun loadRewardedInterstitialNativeAdUnit(
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        price: Double,
        bundle: Bundle,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        onDone: () -> Unit
    ) {
        try {
            AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                        if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                        return@forNativeAd
                    }
                    nativeAd.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
                    val pricePoint = CrackleAd(price, 0, 0)
                    CrackleMediationManager.enqueueAd(
                        context.applicationContext,
                        name,
                        AdFormat.RI,
                        nativeAd.convertToCrackleNativeAd(context),
                        if (priority > 0) priority else 55,
                        placement,
                        pricePoint,
                        "",
                        true
                    )
                    nativeAd.setOnPaidEventListener {
                        MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
                    }
                    if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                        listener.onAdLoaded(pricePoint.eCpm)
                    }
                }
                .withAdListener(SimpleAdListener(taskCount, finished, listener, context, onDone))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build())
                        .setAdChoicesPlacement(2)
                        .build()
                )
                .build()
                .loadAd(getAdManagerAdRequest(price, bundle))
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * taskCount starts at 1 because only the main unit is requested. Otherwise the timeout and
     * counters follow loadBannerAd, and the single AdLoader request can return a native ad or an
     * ad view.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        price: Double,
        extras: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        refreshInterval: Long,
        bundle: Bundle,
        priority: Int,
        loadTimeout: Long,
        shouldAutoRefresh: Boolean,
        placement: String,
        scriptContent: String,
        sessionTag: String,
        isDebug: Boolean,
        useTest: Boolean
    ) {
        val finished = AtomicBoolean(false)
        val taskCount = AtomicInteger(1)
        if (loadTimeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, loadTimeout)
        }
        MainThreadRunner.runBackgroundTask {
            loadUnifiedAdFormats(
                adFormat,
                price,
                bundle,
                sessionTag,
                context,
                adUnitId,
                useTest,
                taskCount,
                finished,
                crackleNewAdViewAdListener,
                priority,
                placement,
                onRevenue,
                refreshInterval,
                onDone
            )
        }
    }

    /**
     * Like loadBannerAdFormats, except that U, LU and AU supply the collapsible value, and a
     * native response is enqueued as a CrackleNativeAd for the app to render rather than being
     * drawn into a banner layout.
     */
    private fun loadUnifiedAdFormats(
        adFormat: List<AdFormat>,
        price: Double,
        bundle: Bundle,
        sessionTag: String,
        context: Context,
        adUnitId: String,
        useTest: Boolean,
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        refreshInterval: Long,
        onDone: () -> Unit
    ) {
        try {
            val format = adFormat[0]
            val request = when (format) {
                is AdFormat.U -> getAdManagerAdRequest(price, bundle, format.p)
                is AdFormat.LU -> getAdManagerAdRequest(price, bundle, format.p)
                is AdFormat.AU -> getAdManagerAdRequest(price, bundle, format.p)
                else -> getAdManagerAdRequest(price, bundle)
            }
            val tagRef = Ref.ObjectRef<String>()
            tagRef.element = sessionTag
            val refreshRef = N()
            val builder = AdLoader.Builder(context, updatedAdUnitId(adUnitId, useTest))
                .forNativeAd { nativeAd ->
                    onUnifiedNativeAdLoaded(
                        taskCount, finished, listener, tagRef, price, context, adFormat, priority, placement,
                        onRevenue, nativeAd
                    )
                }
            // The same AdFormat-to-size mapping gives the U, LU, RU, LeU, CU and AU formats the
            // sizes of their banner counterparts.
            val sizes = adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
            builder.forAdManagerAdView({ adView ->
                onUnifiedAdViewLoaded(
                    taskCount, finished, listener, tagRef, price, refreshInterval, context, adFormat,
                    priority, placement, refreshRef, onRevenue, adView
                )
            }, *sizes)
                .withAdListener(
                    BannerViewAdListener(taskCount, finished, listener, context, tagRef, onDone, refreshInterval, refreshRef)
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                        .build()
                )
                .build()
                .loadAd(request)
        } catch (th: Throwable) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    /**
     * Native response of a unified request. No container or refresh wrapper is built, and the ad
     * is enqueued under the first format with a 0 by 0 price point and false as the final
     * argument.
     */
    internal fun onUnifiedNativeAdLoaded(
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        tagRef: Ref.ObjectRef<String>,
        price: Double,
        context: Context,
        adFormat: List<AdFormat>,
        priority: Int,
        placement: String,
        onRevenue: (Double) -> Unit,
        nativeAd: NativeAd
    ) {
        if (nativeAd.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            return
        }
        tagRef.element = SessionTagBuilder.build(StringBuilder().append(tagRef.element).append('_'))
        nativeAd.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        val pricePoint = CrackleAd(price, 0, 0)
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            name,
            adFormat[0],
            nativeAd.convertToCrackleNativeAd(context),
            if (priority > 0) priority else 55,
            placement,
            pricePoint,
            tagRef.element,
            false
        )
        nativeAd.setOnPaidEventListener {
            MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
        }
        if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
            listener.onAdLoaded(pricePoint)
        }
    }

    /**
     * Ad-view response of a unified request. It is handled like onBannerAdViewLoaded, except that
     * handleGamInteraction runs before the view is detached from any old parent.
     */
    internal fun onUnifiedAdViewLoaded(
        taskCount: AtomicInteger,
        finished: AtomicBoolean,
        listener: CrackleNewAdViewAdListener,
        tagRef: Ref.ObjectRef<String>,
        price: Double,
        refreshInterval: Long,
        context: Context,
        adFormat: List<AdFormat>,
        priority: Int,
        placement: String,
        refreshRef: N,
        onRevenue: (Double) -> Unit,
        adView: AdManagerAdView
    ) {
        if (adView.responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
            if (taskCount.decrementAndGet() == 0 && !finished.get()) {
                listener.onAdFailedToLoad(internalErrorMsg)
            }
            return
        }
        tagRef.element = SessionTagBuilder.build(StringBuilder().append(tagRef.element).append('_'))
        adView.responseInfo?.let { CrackleMediationManager.handleGamInteraction(context, it.toString()) }
        if (adView.parent != null) {
            (adView.parent as? ViewGroup)?.removeAllViews()
        }
        // Falls back to 320 by 250 when the SDK reports no adSize, as in the banner ad-view path.
        val pricePoint = CrackleAd(price, adView.adSize?.width ?: 320, adView.adSize?.height ?: 250)
        val container: ViewGroup
        if (refreshInterval > 0L) {
            container = TouchBlockingFrameLayout(context, refreshRef, refreshInterval)
            container.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            container.addView(adView)
        } else {
            container = adView
        }
        // This differs from the banner ad-view path in its final argument, true.
        CrackleMediationManager.enqueueAd(
            context.applicationContext,
            name,
            adFormat[0],
            listOf(container),
            if (priority > 0) priority else 55,
            placement,
            pricePoint,
            tagRef.element,
            true
        )
        adView.setOnPaidEventListener {
            MicrosConverter.convert(it.valueMicros, 1_000_000, onRevenue)
        }
        if (finished.compareAndSet(false, true) && taskCount.get() > 0) {
            listener.onAdLoaded(pricePoint)
        }
    }

    /**
     * Every show entry point moves to the UI thread with Activity.runOnUiThread, which runs the
     * block at once if already on that thread, because both the SDK show calls and view building
     * touch the UI. onRevenue is not passed on here; the load paths take it instead.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        priority: Int
    ) {
        activity.runOnUiThread {
            showAppOpenOnUi(ad, activity, crackleAdListener, crackleNewAdListener, priority, onDone)
        }
    }

    /**
     * Dispatches on the runtime type of the object enqueued at load time. Each handled type
     * returns. An unknown type is logged, and it falls through to onAdFailedToShow, just as any
     * exception does.
     */
    private fun showAppOpenOnUi(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        priority: Int,
        onDone: () -> Unit
    ) {
        try {
            if (ad is AppOpenAd) {
                // The full-screen callback is set before show, so it is attached when the SDK
                // starts reporting events for this display.
                ad.fullScreenContentCallback = AppOpenFullScreenCallback(crackleNewAdListener, this, onDone)
                ad.show(activity)
                return
            }
            // A CrackleNativeAd here comes from loadAppOpenNativeAdUnit. The full-screen binder
            // sets no options view id, and the view is bound with the application context rather
            // than the activity.
            if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.media)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val group = showNativeAd(activity.applicationContext, ad, binder)
                CrackleMediationManager.showFullScreenAd(
                    activity,
                    name,
                    group,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    priority = priority,
                    ad = ad
                )
                return
            }
            CrackleMediationManager.logSspException(
                "adAppOpen=$ad",
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        // Reached only when no branch returned, so a successful show never triggers this.
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        priority: Int
    ) {
        activity.runOnUiThread {
            showInterstitialOnUi(ad, activity, crackleAdListener, crackleNewAdListener, priority, onDone)
        }
    }

    private fun showInterstitialOnUi(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        priority: Int,
        onDone: () -> Unit
    ) {
        try {
            if (ad is AdManagerInterstitialAd) {
                ad.fullScreenContentCallback = InterstitialFullScreenCallback(crackleNewAdListener, this, onDone)
                ad.show(activity)
                return
            }
            if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.media)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val group = showNativeAd(activity.applicationContext, ad, binder)
                CrackleMediationManager.showFullScreenAd(
                    activity,
                    name,
                    group,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    priority = priority,
                    ad = ad
                )
                return
            }
            CrackleMediationManager.logSspException(
                "adInterstitial=$ad",
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        priority: Int
    ) {
        activity.runOnUiThread {
            showRewardedOnUi(ad, activity, crackleAdListener, crackleNewAdListener, priority, crackleUserRewardListener, onDone)
        }
    }

    private fun showRewardedOnUi(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        priority: Int,
        crackleUserRewardListener: CrackleUserRewardListener,
        onDone: () -> Unit
    ) {
        try {
            if (ad is RewardedAd) {
                ad.fullScreenContentCallback = RewardedFullScreenCallback(crackleNewAdListener, this, onDone)
                // The reward lambda copies the SDK RewardItem's amount and type into a
                // CrackleReward for the app's reward listener.
                ad.show(activity) {
                    crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                }
                return
            }
            // An interstitial has no reward callback in show, so InterstitialInRewardedCallback is
            // given the reward listener instead.
            if (ad is AdManagerInterstitialAd) {
                ad.fullScreenContentCallback =
                    InterstitialInRewardedCallback(crackleNewAdListener, crackleUserRewardListener, this, onDone)
                ad.show(activity)
                return
            }
            // The negated check places the RewardedInterstitialAd test and the unknown-type log in
            // this branch and the native rendering in the else. Every type still reaches the same
            // handling it would get from a flat series of checks.
            if (ad !is CrackleNativeAd) {
                if (ad is RewardedInterstitialAd) {
                    ad.fullScreenContentCallback = RewardedInterstitialFullScreenCallback(crackleNewAdListener, this, onDone)
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                    return
                }
                CrackleMediationManager.logSspException(
                    "adRewarded=$ad",
                    "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
                )
            } else {
                // Same full-screen native binding as the other show paths, except that
                // crackleUserRewardListener is also passed to showFullScreenAd.
                val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.media)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val group = showNativeAd(activity.applicationContext, ad, binder)
                CrackleMediationManager.showFullScreenAd(
                    activity,
                    name,
                    group,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    priority = priority,
                    ad = ad,
                    crackleUserRewardListener = crackleUserRewardListener
                )
                return
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onDone: () -> Unit,
        onRevenue: (Double) -> Unit,
        priority: Int
    ) {
        activity.runOnUiThread {
            showRewardedInterstitialOnUi(ad, activity, crackleAdListener, crackleNewAdListener, priority, crackleUserRewardListener, onDone)
        }
    }

    private fun showRewardedInterstitialOnUi(
        ad: Any,
        activity: Activity,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        priority: Int,
        crackleUserRewardListener: CrackleUserRewardListener,
        onDone: () -> Unit
    ) {
        try {
            if (ad is RewardedInterstitialAd) {
                ad.fullScreenContentCallback = RewardedInterstitialFullScreenCallback(crackleNewAdListener, this, onDone)
                ad.show(activity) {
                    crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                }
                return
            }
            if (ad is AdManagerInterstitialAd) {
                ad.fullScreenContentCallback =
                    InterstitialInRewardedCallback(crackleNewAdListener, crackleUserRewardListener, this, onDone)
                ad.show(activity)
                return
            }
            if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.media)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val group = showNativeAd(activity.applicationContext, ad, binder)
                CrackleMediationManager.showFullScreenAd(
                    activity,
                    name,
                    group,
                    crackleAdListener = crackleAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    priority = priority,
                    ad = ad,
                    crackleUserRewardListener = crackleUserRewardListener
                )
                return
            }
            CrackleMediationManager.logSspException(
                "adRewardedInterstitial=$ad",
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Binds a NativeAd to a freshly inflated layout from the binder and returns it inside a new
     * NativeAdView. Each asset is bound in its own try, so a missing or wrongly typed view for one
     * asset is logged and the others are still bound. A binder id of -1 skips that asset. The
     * result is never null: an empty FrameLayout is returned when ad.ad is not a NativeAd or the
     * outer setup fails.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // A new NativeAdView and MediaView are made on every call, so rendering the same
                // CrackleNativeAd twice gives two separate view trees. The MediaView is used only
                // if the binder names a media container.
                val layout = NativeAdView(context)
                val mediaView = MediaView(context)
                val inflater = LayoutInflater.from(context)
                // Inflating with a null root returns the layout's top view unattached, so layout
                // attributes on that root are not applied, because there is no parent to build
                // LayoutParams.
                val view: View = inflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                try {
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val v: TextView = view.findViewById(crackleNativeAdViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            v.text = nativeAd.headline
                            layout.headlineView = v
                        } else {
                            // INVISIBLE keeps the headline's space in the layout, while a missing
                            // icon below uses GONE and collapses its space.
                            v.visibility = View.INVISIBLE
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val v: View? = view.findViewById(crackleNativeAdViewBinder.callToActionButtonId)

                        // A call-to-action view that is not a TextView is registered without text,
                        // while a TextView also gets the text. With no callToAction the view is
                        // hidden; if the id was not found, v!! throws, and the catch logs it.
                        if (v !is TextView && nativeAd.callToAction != null) {
                            layout.callToActionView = v
                        } else if (v is TextView && nativeAd.callToAction != null) {
                            v.text = nativeAd.callToAction
                            layout.callToActionView = v
                        } else {
                            v!!.visibility = View.INVISIBLE
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                try {
                    // The MediaView is added into the media container and registered with the
                    // NativeAdView. If the container id is not found, v?.addView does nothing, but
                    // the MediaView is still registered.
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val v: ViewGroup? = view.findViewById(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        if (nativeAd.mediaContent != null) {
                            mediaView.setMediaContent(nativeAd.mediaContent)
                            v?.addView(mediaView)
                            layout.mediaView = mediaView
                        } else {
                            v!!.visibility = View.INVISIBLE
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val v: TextView = view.findViewById(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            v.text = nativeAd.body
                            layout.bodyView = v
                        } else {
                            v.visibility = View.INVISIBLE
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                try {
                    // The icon drawable is set straight from the ad's image; if that drawable is
                    // null, the view is still shown and registered.
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val v: ImageView = view.findViewById(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            v.setImageDrawable(nativeAd.icon?.drawable)
                            layout.iconView = v
                        } else {
                            v.visibility = View.GONE
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                try {
                    // Star ratings are shown only above 4.0: a rating of 4.5 adds a five-star
                    // RatingBar set to 4.5, while 4.0 or 3.5 hides the container with GONE. Errors
                    // inside the inner try are swallowed without logging.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && nativeAd.starRating != null) {
                        try {
                            val v: ViewGroup =
                                view.findViewById(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            val starRating = nativeAd.starRating
                            if (starRating != null) {
                                val rating = starRating.toFloat()
                                if (rating <= 4.0f) {
                                    v.visibility = View.GONE
                                } else {
                                    v.visibility = View.VISIBLE
                                    val ratingBar = RatingBar(context)
                                    ratingBar.numStars = 5
                                    ratingBar.rating = rating
                                    v.addView(ratingBar)
                                    layout.starRatingView = v
                                }
                            } else {
                                v.visibility = View.GONE
                            }
                        } catch (th: Throwable) {
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val v: TextView = view.findViewById(crackleNativeAdViewBinder.advertiserTextViewId)

                        // The advertiser slot shows store when it is not empty and registers the
                        // view as the store view. Otherwise it shows advertiser and registers the
                        // view as the advertiser view, so the TextView is registered under only
                        // one role.
                        if (!nativeAd.store.isNullOrEmpty()) {
                            v.text = nativeAd.store
                            layout.storeView = v
                        } else if (!nativeAd.advertiser.isNullOrEmpty()) {
                            v.text = nativeAd.advertiser
                            layout.advertiserView = v
                        } else {
                            v.visibility = View.INVISIBLE
                        }
                    }
                } catch (th: Throwable) {
                    CrackleMediationManager.logSspException(
                        th.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                    )
                }

                // setNativeAd runs after every asset view has been registered on the NativeAdView,
                // and the inflated view is placed inside it afterwards.
                layout.setNativeAd(nativeAd)
                layout.removeAllViews()
                layout.addView(view)
                return layout
            } else {
                CrackleMediationManager.logSspException(
                    "adNative=$ad",
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=$adapterVersion"
                )
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Registers views the caller already built with a NativeAdView and returns it. With mainView
     * given, the NativeAdView wraps mainView and clickableViews is read by position. Without it,
     * views are matched by tag and the NativeAdView is inserted into the media view's old parent.
     * A non-NativeAd or any exception gives an empty FrameLayout.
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
                // The NativeAdView is created with the container's context; the context argument
                // is used only for the fallback FrameLayout.
                val layout = NativeAdView(container.context)
                if (mainView != null) {
                    layout.addView(mainView)
                    // Positional mode needs at least five clickable views, in the order icon,
                    // headline, advertiser, body, call to action. A shorter list throws, the catch
                    // logs it, and an empty FrameLayout is returned.
                    layout.iconView = clickableViews[0]
                    layout.headlineView = clickableViews[1]
                    layout.advertiserView = clickableViews[2]
                    layout.bodyView = clickableViews[3]
                    layout.callToActionView = clickableViews[4]
                    // mediaView is registered as the media view or as the image view, depending on
                    // its runtime type; any other type leaves media unregistered.
                    if (mediaView is MediaView) {
                        layout.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        layout.imageView = mediaView
                    }
                    layout.setNativeAd(nativeAd)
                } else {
                    // Views are matched to asset slots by their Int tag
                    for (clickableView in clickableViews) {
                        val tag = clickableView.tag ?: continue
                        // Untagged views are skipped. A tag that is not an Int makes the cast
                        // throw, which ends the whole method in the catch. Tags other than 1, 3,
                        // 4, 5 and 8 are ignored.
                        when (tag as Int) {
                            1 -> layout.headlineView = clickableView
                            8 -> layout.advertiserView = clickableView
                            3 -> layout.iconView = clickableView
                            4 -> layout.bodyView = clickableView
                            5 -> layout.callToActionView = clickableView
                        }
                    }

                    var adMediaView = mediaView
                    // Everything below, including setNativeAd, runs only when a media view
                    // attached to a ViewGroup was supplied.
                    if (adMediaView != null && adMediaView.parent != null && adMediaView.parent is ViewGroup) {
                        val viewGroup = adMediaView.parent as ViewGroup
                        // The media view leaves its parent, is re-added inside the NativeAdView
                        // with -1, MATCH_PARENT, in both directions, and the NativeAdView then
                        // takes its place in the old parent.
                        viewGroup.removeView(adMediaView)
                        // cs is true for RelativeLayout and FrameLayout parents, which accept the
                        // NativeAdView with plain MATCH_PARENT LayoutParams. Other parents get a
                        // manual measure and layout instead.
                        val cs = viewGroup is RelativeLayout || viewGroup is FrameLayout

                        if (!cs && adMediaView is MediaView) {
                            val mediaContent = adMediaView.mediaContent
                            if (mediaContent != null && mediaContent.hasVideoContent()) {
                                val placeholder: View = object : MediaView(container.context) {}
                                adMediaView.setMediaContent(nativeAd.mediaContent)
                                adMediaView = placeholder
                            }
                        }

                        layout.addView(adMediaView, ViewGroup.LayoutParams(-1, -1))
                        if (adMediaView is MediaView) {
                            layout.mediaView = adMediaView
                        } else if (adMediaView is ImageView) {
                            layout.imageView = adMediaView
                        }
                        layout.setNativeAd(nativeAd)

                        val params = ViewGroup.LayoutParams(-1, -1)
                        if (cs) {
                            viewGroup.addView(layout, params)
                        } else {
                            // For other parents, the NativeAdView is measured and laid out to
                            // exactly the parent's current width and height before it is added, so
                            // a parent that has not been laid out yet gives a 0 by 0 NativeAdView
                            // at this point.
                            layout.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    viewGroup.width,
                                    View.MeasureSpec.EXACTLY
                                ),
                                View.MeasureSpec.makeMeasureSpec(
                                    viewGroup.height,
                                    View.MeasureSpec.EXACTLY
                                )
                            )
                            layout.layout(0, 0, viewGroup.width, viewGroup.height)
                            viewGroup.addView(layout)
                        }
                    }
                }
                return layout
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Unwraps ad.ad and destroys it when it is a NativeAd; any other content is left alone, and
     * errors are logged.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=${MobileAds.getVersion()}&av=$adapterVersion"
            )
        }
    }

    override fun destroyInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=$sdkVersion&av=$adapterVersion"
            )
        }
    }

    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=$sdkVersion&av=$adapterVersion"
            )
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (th: Throwable) {
            CrackleMediationManager.logSspException(
                th.stackTraceToString(),
                "ssp=s$name&core=1.2.7&sv=$sdkVersion&av=$adapterVersion"
            )
        }
    }

    /**
     * Empty body, consistent with isBidSupported returning false for this adapter.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        price: Double,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        timeout: Long,
        isDebug: Boolean,
        placement: String,
        crackleInAppListener: AdLoadCallback
    ) {
    }
}
