/*
 * Connects the Google Mobile Ads SDK to the SSP contract used by MediationManager through one
 * shared ZZS20 object, which initializes the SDK, builds Ad Manager requests, and loads, shows and
 * destroys banner, native, unified, interstitial, rewarded, rewarded-interstitial and app-open
 * ads. Each load method starts a main request plus any add-on requests, and all of them share one
 * AtomicInteger of pending loads and one AtomicBoolean result flag. That way a fill is reported
 * once, and a failure is reported only when every load has dropped out or the timeout fires first.
 * Accepted fills are wrapped as a CrackleAd plus either a view or a CrackleNativeAd, queued with
 * MediationManager.enqueueAd, and wired to the revenue callback through paid events. The show
 * methods receive those queued objects back, show SDK full-screen ads directly or render natives
 * through showNativeAd into MediationManager's full-screen host, and report onAdFailedToShow when
 * nothing was shown.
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

import kotlin.jvm.internal.Ref.LongRef as N_2
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

import res.LayoutIds
import res.NativeViewIds

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads.AdListenerImpl
import tech.jalvalor.ads.AdListenerWithImpressionCallback
import tech.jalvalor.ads.AdManagerInterstitialLoadCallback
import tech.jalvalor.ads.AdViewAdListener
import tech.jalvalor.ads.AppOpenFullScreenCallback
import tech.jalvalor.ads.AppOpenLoadCallback
import tech.jalvalor.ads.BannerAdListener2
import tech.jalvalor.ads.InterstitialAdListener
import tech.jalvalor.ads.InterstitialAdLoadCallback
import tech.jalvalor.ads.InterstitialFullScreenCallback
import tech.jalvalor.ads.InterstitialInRewardedCallback
import tech.jalvalor.ads.InterstitialLoadCallback
import tech.jalvalor.ads.RewardedAdLoadCallback2
import tech.jalvalor.ads.RewardedFullScreenCallback
import tech.jalvalor.ads.RewardedInterstitialCallback
import tech.jalvalor.ads.RewardedInterstitialFallbackCallback
import tech.jalvalor.ads.RewardedInterstitialLoadCallback
import tech.jalvalor.ads.TouchBlockingFrameLayout
import tech.jalvalor.ads.ViewAdListener

@Keep
class ZZS20 : SSP {

    @Keep
    companion object {
        // Ads filled through the own mediation adapter are never accepted
        private const val GMA_ADAPTER = "tech.jalvalor.customadapter.CrackleMediationAdapter"
        /**
         * Created once when the companion is initialized; getInstance always hands back this same
         * object.
         */
        private val instance = ZZS20()
        /**
         * Process-wide mute state for full-screen natives. setAppVolume and init write it. The FSN
         * add-on loads in loadInterstitialAd, loadRewardedAd, loadRewardedInterstitialAd and
         * loadAppOpenAd read it at the moment they build their VideoOptions, so a change only
         * affects requests built afterwards. Banner, native and unified loads ignore it and always
         * start muted.
         */
        private val isFullScreenMuted = AtomicBoolean(false)

        @Keep
        fun getInstance(): ZZS20 = instance
    }

    /**
     * Copies the SDK ad's assets into a CrackleNativeAd and keeps the SDK NativeAd itself as the
     * first argument. The later show and destroy methods rely on that: they read it back through
     * ad.ad and check that it is a NativeAd.
     */
    private fun NativeAd.convertToCrackleNativeAd(context: Context): CrackleNativeAd {
        // A new MediaView is made on every conversion and bound to the ad's media content. It is a
        // different object from the MediaView that showNativeAd creates when the ad is rendered.
        val mediaView = MediaView(context)
        mediaView.mediaContent = mediaContent
        // Only the first entry of images feeds the main-image fields, and getOrNull gives null for
        // an empty list instead of throwing. icon fields are null when the ad has no icon, and
        // isVideo stays null rather than false when there is no media content.
        return CrackleNativeAd(
            this,
            name,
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
     * Searches the view tree below view and destroys every AdManagerAdView and NativeAdView it
     * reaches. The root counts as depth 0 and recursion stops past depth 5, so only six levels are
     * searched. A banner queued by loadBannerAd with refresh, a TouchBlockingFrameLayout holding a
     * RelativeLayout holding a NativeAdView, reaches its NativeAdView at depth 2.
     */
    private fun destroyAds(view: View?, depth: Int = 0) {
        if (depth <= 5 && view != null) {
            // Branch order matters because both ad view types are also ViewGroups: they must be
            // matched before the generic ViewGroup branch, or destroy would never be called. Once
            // an ad view is destroyed, its children are not searched.
            when (view) {
                is AdManagerAdView -> view.destroy()
                is NativeAdView -> view.destroy()
                is ViewGroup -> {
                    for (i in 0 until view.childCount) {
                        destroyAds(view.getChildAt(i), depth + 1)
                    }
                }
            }
        }
    }

    /**
     * Rounds half up to whole pixels. At density 2.75, 320 dp gives 880.0 + 0.5, which truncates
     * to 880 px, and 50 dp gives 137.5 + 0.5 = 138.0, which becomes 138 px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Builds a new error with code -1 on every call. Every load timeout, thrown exception,
     * rejected fill and failed show in this class reports this same code and message, so listeners
     * cannot tell the causes apart from the error alone.
     */
    internal fun getInternalErrorMsg(): AdsError = AdsError(-1, "Internal Error")

    /**
     * Lists the sizes an AdManagerAdView may fill with for one format. loadBannerAd and
     * loadUnifiedAd flatten the lists for all requested formats into forAdManagerAdView, so the
     * same size may appear more than once in that array.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> {
        // w is passed to the SDK's adaptive-size factories as the width. Any t other than the
        // exact string "inline" gets the anchored adaptive size, "large_anchored" included.
        fun adaptiveSizes(w: Int, t: String): List<AdSize> {
            val list = ArrayList<AdSize>()
            if (t == "inline") {
                list.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, w))
            } else {
                list.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, w))
            }
            // Fixed fallback sizes are added only when w is at least 320. For example, w = 360
            // with t = "inline" gives six sizes: inline adaptive, BANNER, 300x50,
            // MEDIUM_RECTANGLE, LARGE_BANNER and 300x100. w = 360 with "large_anchored" gives
            // five, w = 360 with any other t gives three, and w = 300 gives the adaptive size
            // alone.
            if (w >= 320) {
                list.addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                if (t == "inline") {
                    list.addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                } else if (t == "large_anchored") {
                    list.addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                }
            }
            return list
        }

        // Formats are matched in pairs that share one size list, for example B with U and LB with
        // LU. CB and CU each give exactly one size built from their own w and h. Any format not
        // listed, which isBannerAdSupported still accepts, falls back to BANNER alone.
        return when (this) {
            is AdFormat.B, is AdFormat.U -> listOf(AdSize.BANNER, AdSize(300, 50))
            is AdFormat.LB, is AdFormat.LU -> listOf(
                AdSize.LARGE_BANNER,
                AdSize.BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )
            is AdFormat.RB, is AdFormat.RU -> listOf(
                AdSize.MEDIUM_RECTANGLE,
                AdSize.BANNER,
                AdSize.LARGE_BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )
            is AdFormat.LeB, is AdFormat.LeU -> listOf(
                AdSize.LEADERBOARD,
                AdSize.BANNER,
                AdSize(300, 50)
            )
            is AdFormat.CB -> listOf(AdSize(w, h))
            is AdFormat.CU -> listOf(AdSize(w, h))
            is AdFormat.AB -> adaptiveSizes(w, t)
            is AdFormat.AU -> adaptiveSizes(w, t)
            else -> listOf(AdSize.BANNER)
        }
    }

    /**
     * Either the global CrackleSettings switch or this call's forceTest flag replaces the unit id
     * with the fixed test unit path. Because of the == true comparison, a null isTestAdEnabled
     * counts as off.
     */
    private fun updatedAdUnitId(adUnitId: String, forceTest: Boolean): String {
        return if (CrackleSettings.isTestAdEnabled == true || forceTest) "/NETWORK_CODE/TEST_AD_UNIT" else adUnitId
    }

    /**
     * Builds the Ad Manager request shared by every load in this class. Each group of settings
     * runs in its own try, so a throw in one group is logged and the later groups still run, and
     * build() is reached even if every group failed. collapsible defaults to empty, which leaves
     * the collapsible extra out.
     */
    private fun getAdManagerAdRequest(
        cpm: Double,
        customParams: Bundle,
        collapsible: String = ""
    ): AdManagerAdRequest {
        val requestBuilder = AdManagerAdRequest.Builder()
        // cpm is converted to cents for the "ct" targeting value; a cpm of 1.25 becomes 125.0.
        val cents = cpm * 100
        try {
            // The tiny epsilon stops floating-point noise from pushing an exact cent amount up by
            // one. For example, 1.1 * 100 evaluates to 110.00000000000001, which plain ceil would
            // turn into 111; subtracting 1e-9 first gives 110. A real fraction still rounds up:
            // 1.251 gives 125.1, then 126.
            val price = ceil(cents - 0.000000001).toInt()
            // A cpm of 0 gives ceil(-1e-9), which is -0.0 and converts to 0, so no "ct" key is
            // sent. Any non-zero result, negative values included, is sent as its decimal string.
            if (price != 0) {
                requestBuilder.addCustomTargeting("ct", price.toString())
            }
            // Every key except content_url becomes custom targeting, so request_agent and x are
            // sent as targeting as well as being applied below. getString returns null for values
            // that are not strings, and those keys are skipped. If an earlier key throws, the keys
            // after it are not added.
            for (key in customParams.keySet()) {
                if (key != "content_url") {
                    val value = customParams.getString(key)
                    if (value != null) {
                        requestBuilder.addCustomTargeting(key, value)
                    }
                }
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }

        try {
            // content_url is applied only here, as the request's content URL, and only when it is
            // a non-empty string.
            customParams.getString("content_url")?.let {
                if (it.isNotEmpty()) {
                    requestBuilder.setContentUrl(it)
                }
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }

        try {
            // A non-empty request_agent string becomes the request agent; a missing, non-string or
            // empty value leaves the builder's default.
            customParams.getString("request_agent")?.let {
                if (it.isNotEmpty()) {
                    requestBuilder.setRequestAgent(it)
                }
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }

        try {
            // The x entry becomes the publisher-provided id when it is a non-empty string.
            customParams.getString("x")?.let {
                if (it.isNotEmpty()) {
                    requestBuilder.setPublisherProvidedId(it)
                }
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }

        try {
            // A new extras bundle is built for every request, so privacy and collapsible settings
            // are re-read from CrackleSettings each time rather than cached.
            val extras = Bundle()
            val gdprConsent = CrackleSettings.gdprConsent
            // Only an explicit false consent adds npa = "1". Both null and true leave it out, so
            // an unknown consent state behaves like granted consent here.
            if (gdprConsent != null && !gdprConsent) {
                extras.putString("npa", "1")
            }
            val doNotTrackStatus = CrackleSettings.doNotTrackStatus
            // rdp is stored as the Int 1, while npa above is stored as a String. Only an explicit
            // true doNotTrackStatus adds it.
            if (doNotTrackStatus != null && doNotTrackStatus) {
                extras.putInt("rdp", 1)
            }
            // Only loads whose first format is B, LB, AB, U, LU or AU pass a collapsible value,
            // taken from the format's p, and an empty p adds nothing.
            if (collapsible.isNotEmpty()) {
                extras.putString("collapsible", collapsible)
            }
            // The bundle is attached for the AdMob adapter even when empty, so every built request
            // carries an extras bundle unless an earlier step in this block threw.
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }

        return requestBuilder.build()
    }

    /**
     * Any volume other than exactly 1.0 marks full-screen natives as muted, so 0.5 sets the flag
     * just as 0.0 does, and the value is also passed on to the SDK as a Float. A throw from the
     * SDK is swallowed without logging.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        try {
            isFullScreenMuted.set(volume != 1.0)
            MobileAds.setAppVolume(volume.toFloat())
        } catch (t: Throwable) {
        }
    }

    /**
     * Runs all SDK setup on a background task and returns immediately. callback fires only from
     * MobileAds.initialize's completion listener, so if initialize itself throws, the exception is
     * logged and callback is never invoked.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        callback: () -> Unit
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                val videoMuted = CrackleSettings.isVideoMuted
                // Only an explicit true mutes the SDK and sets the shared flag. false or null
                // leaves the current mute state untouched rather than unmuting.
                if (videoMuted != null && videoMuted) {
                    isFullScreenMuted.set(true)
                    MobileAds.setAppMuted(true)
                }
            } catch (t: Throwable) {
            }

            try {
                val childUser = CrackleSettings.isChildUser
                if (childUser != null && childUser) {
                    // The configuration is rebuilt from the current one through toBuilder, so only
                    // the child-directed tag changes and any other request settings already
                    // applied are kept.
                    val config = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForChildDirectedTreatment(
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                        )
                        .build()
                    MobileAds.setRequestConfiguration(config)
                }
            } catch (t: Throwable) {
            }

            try {
                // The setup steps above finish before initialize is called, so the mute and
                // child-directed settings are in place when the SDK starts.
                MobileAds.initialize(context) {
                    callback.invoke()
                }
            } catch (throwable: Throwable) {
                MediationManager.logSspException(
                    throwable.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
    }

    /**
     * The full SDK version string, which is also what the destroy methods' log tags embed through
     * the sdkVersion property.
     */
    override fun getSdkVersion(): String = MobileAds.getVersion().toString()

    override fun getAdapterVersion(): String = "1.2.7.0"

    /**
     * Bidding is reported as unsupported. Floors instead travel in each request as the "ct"
     * targeting that getAdManagerAdRequest derives from cpm or from an add-on's floor.
     */
    override fun isBidSupported(): Boolean = false

    /**
     * Every use of name in this class, whether in enqueueAd, showFullScreenAd or the log tags,
     * resolves to this value.
     */
    override fun getName(): String = "20"

    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override fun isAdAttributionEnabled(): Boolean {
        return false
    }

    override fun isCrackleTestAdSupported(): Boolean = true

    override fun isCachingSupported(): Boolean = true

    /**
     * Accepts every format, including ones toAdManagerAdSize does not list; those fall back to the
     * plain BANNER size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isInterstitialSupported(): Boolean = true

    override fun isRewardedSupported(): Boolean = true

    override fun isRewardedInterstitialSupported(): Boolean = true

    override fun isAppOpenSupported(): Boolean = true

    override fun isNativeAdSupported(): Boolean = true

    override fun isInitRequired(): Boolean = false

    /**
     * Exactly ten formats accept add-on unit ids: B, LB, RB, LeB, CB, AB, I, R, RI and AO. The
     * load methods still check each add-on's own format and count any unsupported one as a failed
     * load.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B || adFormat is AdFormat.LB || adFormat is AdFormat.RB ||
            adFormat is AdFormat.LeB || adFormat is AdFormat.CB || adFormat is AdFormat.AB ||
            adFormat is AdFormat.I || adFormat is AdFormat.R || adFormat is AdFormat.RI ||
            adFormat is AdFormat.AO
    }

    /**
     * Accepts SDK versions from 23.3.1 upward. For example, 22.6.0 and 23.2.5 fail on major or
     * minor, 23.3.0 fails on the micro check, and 23.3.1 and 24.0.0 pass.
     */
    override fun isCompatibleWithPublisher(): Boolean {
        val gma = MobileAds.getVersion()
        if (gma.majorVersion < 23) return false
        if (gma.majorVersion == 23 && gma.minorVersion < 3) return false
        if (gma.majorVersion == 23 && gma.minorVersion == 3) {
            if (gma.microVersion <= 0) return false
        }
        return true
    }

    override fun registerWebView(webView: WebView) {
        // Hands the WebView straight to the SDK's registration call, with no try, so anything it
        // throws reaches the caller.
        MobileAds.registerWebView(webView)
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        cpm: Double,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        timeout: Long,
        forceTest: Boolean,
        reportName: String,
        crackleInAppListener: AdLoadCallback
    ) {
    }

    override fun canPassKeyValueInReporting(): Int {
        return 1
    }

    /**
     * Renders a CrackleNativeAd into a NativeAdView using the binder's layout. Each asset slot
     * whose id is not -1 is looked up in the inflated root, then filled and registered on the
     * NativeAdView, or hidden when the ad lacks that asset. Each slot has its own try, so a broken
     * slot is logged and the rest still render. If ad.ad is not a Google NativeAd, or inflation
     * throws, an empty FrameLayout comes back instead.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            // ad.ad holds the SDK object stored by convertToCrackleNativeAd; anything else goes to
            // the log call and fallback after this block.
            val loadedNativeAd = ad.ad
            if (loadedNativeAd is NativeAd) {
                val nativeAdView = NativeAdView(context)
                val mediaView = MediaView(context)
                // Inflating with a null parent means the XML root's layout_ parameters are not
                // applied. The root is added to the NativeAdView at the end with default
                // parameters.
                val rootView = LayoutInflater.from(context)
                    .inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                try {
                    // -1 marks a slot the binder left unset, so that asset is neither looked up
                    // nor registered.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineView =
                            rootView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        // A missing headline makes the view INVISIBLE, so it keeps its space, and
                        // it is not registered with the NativeAdView.
                        if (loadedNativeAd.headline != null) {
                            headlineView.text = loadedNativeAd.headline
                            nativeAdView.headlineView = headlineView
                        } else {
                            headlineView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callToActionView =
                            rootView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action view that is not a TextView, such as an image button,
                        // is registered without text. A TextView gets the text, then is
                        // registered. A missing call to action hides either kind.
                        if (callToActionView !is TextView && loadedNativeAd.callToAction != null) {
                            nativeAdView.callToActionView = callToActionView
                        } else if (callToActionView is TextView && loadedNativeAd.callToAction != null) {
                            callToActionView.text = loadedNativeAd.callToAction
                            nativeAdView.callToActionView = callToActionView
                        } else {
                            callToActionView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val mediaContentView =
                            rootView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // A new MediaView is bound and added to the bound container only when the
                        // ad has media content; otherwise the container is made INVISIBLE.
                        if (loadedNativeAd.mediaContent != null) {
                            mediaView.mediaContent = loadedNativeAd.mediaContent
                            mediaContentView?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            mediaContentView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyTextView =
                            rootView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (loadedNativeAd.body != null) {
                            bodyTextView.text = loadedNativeAd.body
                            nativeAdView.bodyView = bodyTextView
                        } else {
                            bodyTextView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val iconView =
                            rootView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        // A missing icon uses GONE rather than INVISIBLE, so the icon's space
                        // collapses while the other hidden slots keep theirs.
                        if (loadedNativeAd.icon != null) {
                            iconView.setImageDrawable(loadedNativeAd.icon?.drawable)
                            nativeAdView.iconView = iconView
                        } else {
                            iconView.visibility = View.GONE
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                try {
                    // The star slot is only touched when a rating exists. With no rating, the
                    // container keeps whatever visibility the layout gave it. Errors in the inner
                    // try are swallowed without logging.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 &&
                        loadedNativeAd.starRating != null
                    ) {
                        try {
                            val starRatingView =
                                rootView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            val starRating = loadedNativeAd.starRating
                            if (starRating != null) {
                                val rating = starRating.toFloat()
                                // Ratings of 4.0 or lower hide the container. Higher ones, for
                                // example 4.5, add a new five-star RatingBar showing 4.5 and
                                // register the container as the star view. The bar is appended,
                                // not replacing existing children.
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
                        } catch (t: Throwable) {
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advTextView =
                            rootView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        val store = loadedNativeAd.store
                        // The store name takes precedence over the advertiser, and empty strings
                        // count as missing. The same TextView is registered as storeView or as
                        // advertiserView depending on which value filled it, and it is made
                        // INVISIBLE when neither is present.
                        if (store != null && store.isNotEmpty()) {
                            advTextView.text = loadedNativeAd.store
                            nativeAdView.storeView = advTextView
                        } else {
                            val advertiser = loadedNativeAd.advertiser
                            if (advertiser != null && advertiser.isNotEmpty()) {
                                advTextView.text = loadedNativeAd.advertiser
                                nativeAdView.advertiserView = advTextView
                            } else {
                                advTextView.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (t: Throwable) {
                    MediationManager.logSspException(
                        t.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }

                // setNativeAd runs after every asset view is registered. removeAllViews then
                // clears anything the NativeAdView already held before the inflated root becomes
                // its only child.
                nativeAdView.setNativeAd(loadedNativeAd)
                nativeAdView.removeAllViews()
                nativeAdView.addView(rootView)

                return nativeAdView
            }
            // Reached only when ad.ad is not a NativeAd; the CrackleNativeAd's string form is
            // logged and the fallback below is returned.
            MediationManager.logSspException(
                "adNative=$ad",
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Registers a caller-built native layout in one of two ways. With mainView, the NativeAdView
     * wraps it and the first five clickableViews are bound by position as icon, headline,
     * advertiser, body and call to action, so a list with fewer than five entries throws and ends
     * in the FrameLayout fallback. Without mainView, views are bound by their Int tags, and the
     * NativeAdView is inserted where the media view used to sit.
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
            val loadedNativeAd = ad.ad
            if (loadedNativeAd is NativeAd) {
                // Built with the container's context rather than the passed context; the container
                // itself is otherwise unused.
                val googleNativeAdView = NativeAdView(container.context)

                if (mainView != null) {
                    googleNativeAdView.addView(mainView)
                    googleNativeAdView.iconView = clickableViews[0]
                    googleNativeAdView.headlineView = clickableViews[1]
                    googleNativeAdView.advertiserView = clickableViews[2]
                    googleNativeAdView.bodyView = clickableViews[3]
                    googleNativeAdView.callToActionView = clickableViews[4]
                    // A MediaView is registered as the media view and an ImageView as the image
                    // view; any other type leaves both unset.
                    if (mediaView is MediaView) {
                        googleNativeAdView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        googleNativeAdView.imageView = mediaView
                    }
                    googleNativeAdView.setNativeAd(loadedNativeAd)
                } else {
                    // Each subview carries its asset kind as an Int tag
                    for (subview in clickableViews) {
                        // Untagged views are skipped. A tag that is not an Int throws a
                        // ClassCastException, which the outer catch logs before returning the
                        // FrameLayout fallback. Int tags other than 1, 3, 4, 5 and 8 are ignored.
                        val tag = subview.tag ?: continue
                        when (tag as Int) {
                            1 -> googleNativeAdView.headlineView = subview
                            8 -> googleNativeAdView.advertiserView = subview
                            3 -> googleNativeAdView.iconView = subview
                            4 -> googleNativeAdView.bodyView = subview
                            5 -> googleNativeAdView.callToActionView = subview
                        }
                    }
                    // Re-parenting happens only when the media view has a ViewGroup parent. The
                    // media view is detached, wrapped inside the NativeAdView, and the
                    // NativeAdView takes its place in that parent.
                    if (mediaView != null && mediaView.parent != null && mediaView.parent is ViewGroup) {
                        val parentView = mediaView.parent as ViewGroup
                        // The view must leave its old parent first, because Android refuses to add
                        // a view that still has a parent.
                        parentView.removeView(mediaView)
                        val parentIsRelativeLayoutOrFrameLayout =
                            parentView is RelativeLayout || parentView is FrameLayout
                        var googleMediaView: View = mediaView
                        // Under parents other than RelativeLayout or FrameLayout, a video
                        // MediaView is replaced by an empty placeholder MediaView, which is then
                        // registered as the media view below.
                        if (!parentIsRelativeLayoutOrFrameLayout && mediaView is MediaView) {
                            val mediaContent = mediaView.mediaContent
                            if (mediaContent != null && mediaContent.hasVideoContent()) {
                                val placeholder: View = object : MediaView(container.context) {}
                                mediaView.mediaContent = loadedNativeAd.mediaContent
                                googleMediaView = placeholder
                            }
                        }

                        // The media view, or its replacement, fills the whole NativeAdView.
                        googleNativeAdView.addView(
                            googleMediaView,
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )

                        if (googleMediaView is MediaView) {
                            googleNativeAdView.mediaView = googleMediaView
                        } else if (googleMediaView is ImageView) {
                            googleNativeAdView.imageView = googleMediaView
                        }
                        googleNativeAdView.setNativeAd(loadedNativeAd)
                        val originalParentLayoutParams =
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        // RelativeLayout and FrameLayout parents receive the NativeAdView with
                        // MATCH_PARENT parameters. Any other parent gets it measured and laid out
                        // to the parent's current size, for example EXACTLY 600 by 400 px with
                        // layout(0, 0, 600, 400). The NativeAdView is then added with that
                        // parent's default parameters, and a parent not yet laid out gives it a
                        // size of 0 by 0.
                        if (parentIsRelativeLayoutOrFrameLayout) {
                            parentView.addView(googleNativeAdView, originalParentLayoutParams)
                        } else {
                            googleNativeAdView.measure(
                                View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(parentView.height, View.MeasureSpec.EXACTLY)
                            )
                            googleNativeAdView.layout(0, 0, parentView.width, parentView.height)
                            parentView.addView(googleNativeAdView)
                        }
                    }
                }
                return googleNativeAdView
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Posts the teardown to the main thread, because the views being destroyed belong to the UI.
     * Only a ViewGroup is searched. Any other object is logged by its class name and left alone.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    destroyAds(any)
                } else {
                    MediationManager.logSspException(
                        "destroyBannerAd?any=" + any.javaClass.name,
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            } catch (t: Throwable) {
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
    }

    /**
     * Only native fallbacks are destroyed here. SDK full-screen objects such as
     * AdManagerInterstitialAd pass through with no action, and the same holds for the three
     * destroy methods below.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + sdkVersion + "&av=1.2.7.0"
            )
        }
    }

    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + sdkVersion + "&av=1.2.7.0"
            )
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + sdkVersion + "&av=1.2.7.0"
            )
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + sdkVersion + "&av=1.2.7.0"
            )
        }
    }

    /**
     * Destroys the SDK NativeAd held inside the CrackleNativeAd; a wrapper holding anything else
     * is left as it is.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val loadedNativeAd = ad.ad
            if (loadedNativeAd is NativeAd) {
                loadedNativeAd.destroy()
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
    }

    /**
     * Requests one Ad Manager unit that may fill either with a NativeAd, rendered into a
     * fixed-size native banner layout, or with an AdManagerAdView sized from every requested
     * format. FSN add-on units start extra native-only requests whose fills are rendered the same
     * way. Every accepted fill is queued with MediationManager, but the listener hears only one
     * outcome.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        flag: Boolean,
        reportName: String,
        idPrefix: String,
        otherFlag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        // One pending slot per load: two add-ons give 3. Rejected fills, thrown exceptions and
        // unsupported add-ons each take one slot away. Reaching 0 with no result sent reports
        // onAdFailedToLoad, so all three must drop out before failure is reported.
        val pendingLoads = AtomicInteger(addOnAdUnits.size + 1)

        // Fail the request if nothing was delivered before the timeout
        if (timeout > 0L) {
            // The timer claims resultSent through compareAndSet. Once it has fired, later fills
            // are still queued but no longer reported. A timeout of 0 or less starts no timer.
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        MainThreadRunner.runBackgroundTask {
            try {
                // An empty adFormat list throws here; the catch below then counts it as a failed
                // main load.
                val firstFormat = adFormat[0]
                // Only B, LB and AB pass their p on as the collapsible extra; every other first
                // format gets the request without it.
                val request = when (firstFormat) {
                    is AdFormat.B -> getAdManagerAdRequest(cpm, customParams, firstFormat.p)
                    is AdFormat.LB -> getAdManagerAdRequest(cpm, customParams, firstFormat.p)
                    is AdFormat.AB -> getAdManagerAdRequest(cpm, customParams, firstFormat.p)
                    else -> getAdManagerAdRequest(cpm, customParams)
                }
                // A Ref lets the callbacks below and ViewAdListener share one mutable id string,
                // starting at idPrefix.
                val bannerId = Ref.ObjectRef<String>()
                bannerId.element = idPrefix
                // One LongRef is shared by every TouchBlockingFrameLayout wrapper made for this
                // request and by ViewAdListener.
                val containerState = N_2()
                AdLoader.Builder(context, updatedAdUnitId(adUnitId, forceTest))
                    .forNativeAd { nativeAd ->
                        val responseInfo = nativeAd.responseInfo
                        // A fill served through GMA_ADAPTER is dropped without being queued and
                        // only takes away a pending slot, so it counts the same as a failed load.
                        if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forNativeAd
                        }
                        // Each accepted fill builds the next id from the previous one plus '_', so
                        // the fills of this request chain from idPrefix rather than restarting
                        // from it.
                        bannerId.element = SessionTagBuilder.build(StringBuilder().append(bannerId.element).append('_'))
                        // Defaults to a 320 by 50 dp slot with the small banner layout; the format
                        // checks below may switch to larger slots.
                        var bannerView: ViewGroup = RelativeLayout(context)
                        val params = FrameLayout.LayoutParams(dpToPx(context, 320.0f), dpToPx(context, 50.0f))
                        params.gravity = Gravity.CENTER
                        bannerView.layoutParams = params
                        val crackleAd = CrackleAd(cpm, 320, 50)
                        var binder = CrackleNativeAdViewBinder.Builder(LayoutIds.banner)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setOptionsContentViewGroupId(NativeViewIds.options)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                        val format = adFormat[0]
                        // LB, or AB whose t is "large_anchored", switches to a 320 by 100 dp slot
                        // with the large banner layout, which adds body and star rating.
                        if (format is AdFormat.LB || (format is AdFormat.AB && format.t == "large_anchored")) {
                            val largeParams =
                                FrameLayout.LayoutParams(dpToPx(context, 320.0f), dpToPx(context, 100.0f))
                            largeParams.gravity = Gravity.CENTER
                            bannerView.layoutParams = largeParams
                            crackleAd.height = 100
                            binder = CrackleNativeAdViewBinder.Builder(LayoutIds.largeBanner)
                                .setHeadlineTextViewId(NativeViewIds.headline)
                                .setBodyTextViewId(NativeViewIds.body)
                                .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                .setIconImageViewId(NativeViewIds.icon)
                                .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                .setOptionsContentViewGroupId(NativeViewIds.options)
                                .setCallToActionButtonId(NativeViewIds.callToAction)
                                .build()
                        } else if (format is AdFormat.RB || (format is AdFormat.AB && format.t == "inline")) {
                            // RB, or AB whose t is "inline", switches to a 300 by 250 dp slot that
                            // also binds media content.
                            val rectangleParams =
                                FrameLayout.LayoutParams(dpToPx(context, 300.0f), dpToPx(context, 250.0f))
                            rectangleParams.gravity = Gravity.CENTER
                            bannerView.layoutParams = rectangleParams
                            crackleAd.width = 300
                            crackleAd.height = 250
                            // The wide layout is picked when the media aspect ratio is at least
                            // 1.0. For example, 1.78 is wide and 0.8 is tall, and a missing media
                            // content counts as 1.0, so it gets the wide layout.
                            binder = CrackleNativeAdViewBinder.Builder(
                                if ((nativeAd.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f)
                                    LayoutIds.mediumRectangleWide else LayoutIds.mediumRectangleTall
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
                        // The layout was just created and holds nothing yet, so this leaves it
                        // holding only the rendered native view.
                        bannerView.removeAllViews()
                        bannerView.addView(showNativeAd(context, nativeAd.convertToCrackleNativeAd(context), binder))
                        nativeAd.responseInfo?.let {
                            MediationManager.handleGamInteraction(context, it.toString())
                        }
                        // With a positive refreshTime, the banner is wrapped in a
                        // TouchBlockingFrameLayout that shares containerState; without one, the
                        // RelativeLayout itself is queued.
                        if (refreshTime > 0L) {
                            val wrapper = TouchBlockingFrameLayout(context, containerState, refreshTime)
                            wrapper.layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                            wrapper.addView(bannerView)
                            bannerView = wrapper
                        }
                        // A reportId of 0 or less is replaced by 55. The main request passes false
                        // as the last argument, while its FSN add-ons pass true.
                        MediationManager.enqueueAd(
                            context.applicationContext,
                            name,
                            format,
                            listOf(bannerView),
                            if (reportId > 0) reportId else 55,
                            reportName,
                            crackleAd,
                            bannerId.element,
                            false
                        )
                        // The paid-event value in micros goes to MicrosConverter with 1000000 and
                        // the caller's revenue callback.
                        nativeAd.setOnPaidEventListener {
                            MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                        }
                        // Only the first fill to claim resultSent reaches onAdLoaded. A later
                        // fill, or one after the timeout, has already been queued above and stays
                        // silent.
                        if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                        }
                    }
                    .forAdManagerAdView(
                        { adView ->
                            val responseInfo = adView.responseInfo
                            // The view branch applies the same GMA_ADAPTER rejection as the native
                            // branch.
                            if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                                return@forAdManagerAdView
                            }
                            bannerId.element =
                                SessionTagBuilder.build(StringBuilder().append(bannerId.element).append('_'))
                            // The adView is detached from any parent by clearing that parent, so
                            // it can be placed into the wrapper or queued without Android refusing
                            // it.
                            if (adView.parent != null) {
                                (adView.parent as? ViewGroup)?.removeAllViews()
                            }
                            // The reported size comes from the filled size, falling back to 320 by
                            // 250 when the SDK reports none.
                            val crackleAd = CrackleAd(
                                cpm,
                                adView.adSize?.width ?: 320,
                                adView.adSize?.height ?: 250
                            )
                            adView.responseInfo?.let {
                                MediationManager.handleGamInteraction(context, it.toString())
                            }
                            val bannerView: ViewGroup
                            // As in the native branch, a positive refreshTime wraps the view;
                            // otherwise the AdManagerAdView is queued directly.
                            if (refreshTime > 0L) {
                                bannerView = TouchBlockingFrameLayout(context, containerState, refreshTime)
                                bannerView.layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER
                                )
                                bannerView.addView(adView)
                            } else {
                                bannerView = adView
                            }
                            MediationManager.enqueueAd(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(bannerView),
                                if (reportId > 0) reportId else 55,
                                reportName,
                                crackleAd,
                                bannerId.element,
                                false
                            )
                            adView.setOnPaidEventListener {
                                MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                            }
                            if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                            }
                        },
                        *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
                    )
                    .withAdListener(
                        ViewAdListener(
                            pendingLoads, resultSent, crackleNewAdViewAdListener, context,
                            bannerId, callback, refreshTime, containerState
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                            .build()
                    )
                    .build()
                    .loadAd(request)
            } catch (t: Throwable) {
                // A throw while building or loading counts as one failed load, and the caller
                // hears a failure only if that leaves no loads pending.
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
        try {
            // Only FSN add-ons with a non-empty unit id start a request. Any other add-on takes
            // its pending slot away immediately and is logged as unsupported for this banner path.
            for ((addOnFormat, value) in addOnAdUnits) {
                val addOnAdUnitId = value.first
                val floor = value.second
                if (addOnFormat is AdFormat.FSN && addOnAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            val bannerId = Ref.ObjectRef<String>()
                            bannerId.element = idPrefix
                            val containerState = N_2()
                            // Each add-on builds its own id Ref and LongRef, starting again from
                            // idPrefix, so its ids and wrappers do not share state with the main
                            // request's.
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, forceTest))
                                .forNativeAd { nativeAd ->
                                    val responseInfo = nativeAd.responseInfo
                                    if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    bannerId.element =
                                        SessionTagBuilder.build(StringBuilder().append(bannerId.element).append('_'))
                                    var bannerView: ViewGroup = RelativeLayout(context)
                                    val params =
                                        FrameLayout.LayoutParams(dpToPx(context, 320.0f), dpToPx(context, 50.0f))
                                    params.gravity = Gravity.CENTER
                                    bannerView.layoutParams = params
                                    // The add-on's floor, not the main cpm, becomes the reported
                                    // price.
                                    val crackleAd = CrackleAd(floor, 320, 50)
                                    var binder = CrackleNativeAdViewBinder.Builder(LayoutIds.banner)
                                        .setHeadlineTextViewId(NativeViewIds.headline)
                                        .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                        .setIconImageViewId(NativeViewIds.icon)
                                        .setOptionsContentViewGroupId(NativeViewIds.options)
                                        .setCallToActionButtonId(NativeViewIds.callToAction)
                                        .build()
                                    // Layout and slot size follow the main request's first format,
                                    // not the add-on's own FSN format.
                                    val format = adFormat[0]
                                    if (format is AdFormat.LB ||
                                        (format is AdFormat.AB && format.t == "large_anchored")
                                    ) {
                                        val largeParams = FrameLayout.LayoutParams(
                                            dpToPx(context, 320.0f),
                                            dpToPx(context, 100.0f)
                                        )
                                        largeParams.gravity = Gravity.CENTER
                                        bannerView.layoutParams = largeParams
                                        crackleAd.height = 100
                                        binder = CrackleNativeAdViewBinder.Builder(LayoutIds.largeBanner)
                                            .setHeadlineTextViewId(NativeViewIds.headline)
                                            .setBodyTextViewId(NativeViewIds.body)
                                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                            .setIconImageViewId(NativeViewIds.icon)
                                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                            .setOptionsContentViewGroupId(NativeViewIds.options)
                                            .setCallToActionButtonId(NativeViewIds.callToAction)
                                            .build()
                                    } else if (format is AdFormat.RB ||
                                        (format is AdFormat.AB && format.t == "inline")
                                    ) {
                                        val rectangleParams = FrameLayout.LayoutParams(
                                            dpToPx(context, 300.0f),
                                            dpToPx(context, 250.0f)
                                        )
                                        rectangleParams.gravity = Gravity.CENTER
                                        bannerView.layoutParams = rectangleParams
                                        crackleAd.width = 300
                                        crackleAd.height = 250
                                        binder = CrackleNativeAdViewBinder.Builder(
                                            if ((nativeAd.mediaContent?.aspectRatio ?: 1.0f) >= 1.0f)
                                                LayoutIds.mediumRectangleWide else LayoutIds.mediumRectangleTall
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
                                    bannerView.removeAllViews()
                                    bannerView.addView(
                                        showNativeAd(context, nativeAd.convertToCrackleNativeAd(context), binder)
                                    )
                                    nativeAd.responseInfo?.let {
                                        MediationManager.handleGamInteraction(context, it.toString())
                                    }
                                    if (refreshTime > 0L) {
                                        val wrapper = TouchBlockingFrameLayout(context, containerState, refreshTime)
                                        wrapper.layoutParams = FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.WRAP_CONTENT,
                                            FrameLayout.LayoutParams.WRAP_CONTENT,
                                            Gravity.CENTER
                                        )
                                        wrapper.addView(bannerView)
                                        bannerView = wrapper
                                    }
                                    // Passes true as the last argument, unlike the main request's
                                    // native fill above.
                                    MediationManager.enqueueAd(
                                        context.applicationContext,
                                        name,
                                        format,
                                        listOf(bannerView),
                                        if (reportId > 0) reportId else 55,
                                        reportName,
                                        crackleAd,
                                        bannerId.element,
                                        true
                                    )
                                    nativeAd.setOnPaidEventListener {
                                        MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                                    }
                                    if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                        crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                                    }
                                }
                                .withAdListener(
                                    ViewAdListener(
                                        pendingLoads, resultSent, crackleNewAdViewAdListener, context,
                                        bannerId, callback, refreshTime, containerState
                                    )
                                )
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                                        .build()
                                )
                                .build()
                                .loadAd(getAdManagerAdRequest(floor, customParams))
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                    // Skips the unsupported-format handling below, which would otherwise take a
                    // second slot for this same add-on.
                    continue
                }
                // An add-on without a request still counts down, so a list made only of
                // unsupported add-ons fails as soon as the main load drops out too.
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    "Add on ad format called in BAN, adUnitId = $addOnAdUnitId adFormat = $addOnFormat",
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
    }

    /**
     * Loads a full-screen interstitial through AdManagerInterstitialAd, with
     * InterstitialAdLoadCallback receiving the shared counter, flag and price details. FSN add-ons
     * load natives that are queued as AdFormat.I fallbacks for showInterstitialAd to render. No
     * other add-on format starts a request, and each such add-on counts as a failed load.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        reportName: String,
        flag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        // Same counting rule as loadBannerAd: one slot for the main load plus one per add-on
        // entry.
        val pendingLoads = AtomicInteger(addOnAdUnits.size + 1)

        if (timeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        // The full-screen load is started on the main thread, while native add-ons below are
        // started on background tasks.
        MainThreadRunner.runOnMainThread {
            try {
                AdManagerInterstitialAd.load(
                    context,
                    updatedAdUnitId(adUnitId, forceTest),
                    getAdManagerAdRequest(cpm, customParams),
                    InterstitialAdLoadCallback(
                        pendingLoads, resultSent, crackleNewAdListener, context, this,
                        cpm, reportId, reportName, revenueCallback
                    )
                )
            } catch (t: Throwable) {
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
        try {
            for ((addOnFormat, value) in addOnAdUnits) {
                val addOnAdUnitId = value.first
                val floor = value.second
                if (addOnFormat is AdFormat.FSN && addOnAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, forceTest))
                                .forNativeAd { nativeAd ->
                                    val responseInfo = nativeAd.responseInfo
                                    // Rejected fills count down like failures and are never
                                    // queued.
                                    if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.let {
                                        MediationManager.handleGamInteraction(context, it.toString())
                                    }
                                    // Full-screen native fallbacks carry a 0 by 0 size and the
                                    // add-on's floor as their price.
                                    val crackleAd = CrackleAd(floor, 0, 0)
                                    // The CrackleNativeAd itself is queued, rather than a view
                                    // list, with an empty id string; showInterstitialAd renders it
                                    // later.
                                    MediationManager.enqueueAd(
                                        context.applicationContext,
                                        name,
                                        AdFormat.I,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        if (reportId > 0) reportId else 55,
                                        reportName,
                                        crackleAd,
                                        "",
                                        true
                                    )
                                    nativeAd.setOnPaidEventListener {
                                        MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                                    }
                                    if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                        // Full-screen listeners receive only the eCpm, unlike the
                                        // view listeners, which get the whole CrackleAd.
                                        crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                                    }
                                }
                                .withAdListener(
                                    InterstitialAdListener(
                                        pendingLoads, resultSent, crackleNewAdListener, context, callback
                                    )
                                )
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build()
                                        )
                                        .setAdChoicesPlacement(2)
                                        .build()
                                )
                                .build()
                                .loadAd(getAdManagerAdRequest(floor, customParams))
                        } catch (t: Throwable) {
                            // Same failure counting as the main load's catch.
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                    continue
                }
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    "Add on ad format called in INT, adUnitId = $addOnAdUnitId adFormat = $addOnFormat",
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
    }

    /**
     * Loads a single native unit with no add-ons, so one rejection, throw or listener-reported
     * failure is enough to end the request. The fill is queued as a CrackleNativeAd under
     * AdFormat.N, and AdViewAdListener shares the id Ref, counter and flag.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        reportName: String,
        idPrefix: String,
        flag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        // Only one load is tracked because this method takes no add-on units.
        val pendingLoads = AtomicInteger(1)

        if (timeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        MainThreadRunner.runBackgroundTask {
            try {
                val nativeId = Ref.ObjectRef<String>()
                nativeId.element = idPrefix
                // Built with the plain request, with no collapsible extra; natives here always
                // start muted, whatever isFullScreenMuted says.
                AdLoader.Builder(context, updatedAdUnitId(adUnitId, forceTest))
                    .forNativeAd { nativeAd ->
                        val responseInfo = nativeAd.responseInfo
                        if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forNativeAd
                        }
                        // The id chains from idPrefix on every accepted fill, as in loadBannerAd.
                        nativeId.element = SessionTagBuilder.build(StringBuilder().append(nativeId.element).append('_'))
                        nativeAd.responseInfo?.let {
                            MediationManager.handleGamInteraction(context, it.toString())
                        }
                        // A 0 by 0 size is reported because the caller decides how to lay the
                        // native out.
                        val crackleAd = CrackleAd(cpm, 0, 0)
                        MediationManager.enqueueAd(
                            context.applicationContext,
                            name,
                            AdFormat.N,
                            nativeAd.convertToCrackleNativeAd(context),
                            if (reportId > 0) reportId else 55,
                            reportName,
                            crackleAd,
                            nativeId.element,
                            false
                        )
                        nativeAd.setOnPaidEventListener {
                            MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                        }
                        if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                        }
                    }
                    .withAdListener(
                        AdViewAdListener(
                            pendingLoads, resultSent, crackleNewAdViewAdListener, context, nativeId, callback
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                            .build()
                    )
                    .build()
                    .loadAd(getAdManagerAdRequest(cpm, customParams))
            } catch (t: Throwable) {
                // A throw before loadAd is the only failure this method reports directly; other
                // failures go through AdViewAdListener.
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
    }

    /**
     * Loads a rewarded ad as the main request. Add-ons may be full-screen interstitials (I),
     * natives (FSN) or rewarded interstitials (RI), each with its own load callback.
     * showRewardedAd accepts all four resulting object types, so any of them can stand in for the
     * rewarded ad.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        reportName: String,
        flag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        val pendingLoads = AtomicInteger(addOnAdUnits.size + 1)

        if (timeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        MainThreadRunner.runOnMainThread {
            try {
                // RewardedAdLoadCallback2 receives this adapter along with the shared state and
                // main cpm.
                RewardedAd.load(
                    context,
                    updatedAdUnitId(adUnitId, forceTest),
                    getAdManagerAdRequest(cpm, customParams),
                    RewardedAdLoadCallback2(
                        pendingLoads, resultSent, crackleNewAdListener, context, this,
                        cpm, reportId, reportName, revenueCallback
                    )
                )
            } catch (t: Throwable) {
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
        try {
            for ((addOnFormat, value) in addOnAdUnits) {
                val addOnAdUnitId = value.first
                val floor = value.second
                // Interstitial add-ons use AdManagerInterstitialLoadCallback and are priced at
                // their own floor.
                if (addOnFormat is AdFormat.I && addOnAdUnitId.length > 0) {
                    MainThreadRunner.runOnMainThread {
                        try {
                            AdManagerInterstitialAd.load(
                                context,
                                updatedAdUnitId(addOnAdUnitId, forceTest),
                                getAdManagerAdRequest(floor, customParams),
                                AdManagerInterstitialLoadCallback(
                                    pendingLoads, resultSent, crackleNewAdListener, context, this,
                                    floor, reportId, reportName, revenueCallback
                                )
                            )
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                } else if (addOnFormat is AdFormat.FSN && addOnAdUnitId.length > 0) {
                    // Native add-ons here are queued as AdFormat.R and wired to AdListenerImpl.
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, forceTest))
                                .forNativeAd { nativeAd ->
                                    val responseInfo = nativeAd.responseInfo
                                    if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.let {
                                        MediationManager.handleGamInteraction(context, it.toString())
                                    }
                                    val crackleAd = CrackleAd(floor, 0, 0)
                                    MediationManager.enqueueAd(
                                        context.applicationContext,
                                        name,
                                        AdFormat.R,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        if (reportId > 0) reportId else 55,
                                        reportName,
                                        crackleAd,
                                        "",
                                        true
                                    )
                                    nativeAd.setOnPaidEventListener {
                                        MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                                    }
                                    if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                                    }
                                }
                                .withAdListener(
                                    AdListenerImpl(
                                        pendingLoads, resultSent, crackleNewAdListener, context, callback
                                    )
                                )
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build()
                                        )
                                        .setAdChoicesPlacement(2)
                                        .build()
                                )
                                .build()
                                .loadAd(getAdManagerAdRequest(floor, customParams))
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                } else if (addOnFormat is AdFormat.RI && addOnAdUnitId.length > 0) {
                    // Rewarded-interstitial add-ons load on the main thread with their own floor.
                    MainThreadRunner.runOnMainThread {
                        try {
                            RewardedInterstitialAd.load(
                                context,
                                updatedAdUnitId(addOnAdUnitId, forceTest),
                                getAdManagerAdRequest(floor, customParams),
                                RewardedInterstitialLoadCallback(
                                    pendingLoads, resultSent, crackleNewAdListener, context, this,
                                    floor, reportId, reportName, revenueCallback
                                )
                            )
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                } else {
                    // Add-ons whose format is not I, FSN or RI, or whose unit id is empty, count
                    // as failed loads at once.
                    if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    MediationManager.logSspException(
                        "Add on ad format called in RWD, adUnitId = $addOnAdUnitId adFormat = $addOnFormat",
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        reportName: String,
        flag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        val pendingLoads = AtomicInteger(addOnAdUnits.size + 1)

        if (timeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        MainThreadRunner.runOnMainThread {
            try {
                RewardedInterstitialAd.load(
                    context,
                    updatedAdUnitId(adUnitId, forceTest),
                    getAdManagerAdRequest(cpm, customParams),
                    RewardedInterstitialFallbackCallback(
                        pendingLoads, resultSent, crackleNewAdListener, context, this,
                        cpm, reportId, reportName, revenueCallback
                    )
                )
            } catch (t: Throwable) {
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
        try {
            for ((addOnFormat, value) in addOnAdUnits) {
                val addOnAdUnitId = value.first
                val floor = value.second
                if (addOnFormat is AdFormat.I && addOnAdUnitId.length > 0) {
                    MainThreadRunner.runOnMainThread {
                        try {
                            // Interstitial add-ons here use InterstitialLoadCallback, not the
                            // AdManagerInterstitialLoadCallback used in loadRewardedAd.
                            AdManagerInterstitialAd.load(
                                context,
                                updatedAdUnitId(addOnAdUnitId, forceTest),
                                getAdManagerAdRequest(floor, customParams),
                                InterstitialLoadCallback(
                                    pendingLoads, resultSent, crackleNewAdListener, context, this,
                                    floor, reportId, reportName, revenueCallback
                                )
                            )
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                } else if (addOnFormat is AdFormat.FSN && addOnAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, forceTest))
                                .forNativeAd { nativeAd ->
                                    val responseInfo = nativeAd.responseInfo
                                    if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.let {
                                        MediationManager.handleGamInteraction(context, it.toString())
                                    }
                                    val crackleAd = CrackleAd(floor, 0, 0)
                                    MediationManager.enqueueAd(
                                        context.applicationContext,
                                        name,
                                        AdFormat.RI,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        if (reportId > 0) reportId else 55,
                                        reportName,
                                        crackleAd,
                                        "",
                                        true
                                    )
                                    nativeAd.setOnPaidEventListener {
                                        MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                                    }
                                    if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                                    }
                                }
                                .withAdListener(
                                    AdListenerWithImpressionCallback(
                                        pendingLoads, resultSent, crackleNewAdListener, context, callback
                                    )
                                )
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build()
                                        )
                                        .setAdChoicesPlacement(2)
                                        .build()
                                )
                                .build()
                                .loadAd(getAdManagerAdRequest(floor, customParams))
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                } else {
                    // Both an RI add-on and an empty unit id land here and take one pending slot.
                    if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                    MediationManager.logSspException(
                        "Add on ad format called in RWI, adUnitId = $addOnAdUnitId adFormat = $addOnFormat",
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
    }

    /**
     * Loads an app-open ad through AppOpenAd.load. Only FSN add-ons are supported; their natives
     * are queued as AdFormat.AO and use BannerAdListener2. showAppOpenAd later renders either
     * kind.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        reportName: String,
        flag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        val pendingLoads = AtomicInteger(addOnAdUnits.size + 1)

        if (timeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        MainThreadRunner.runOnMainThread {
            try {
                // AppOpenLoadCallback takes this adapter before the context, the reverse of the
                // order used by the other full-screen load callbacks.
                AppOpenAd.load(
                    context,
                    updatedAdUnitId(adUnitId, forceTest),
                    getAdManagerAdRequest(cpm, customParams),
                    AppOpenLoadCallback(
                        pendingLoads, resultSent, crackleNewAdListener, this, context,
                        cpm, reportId, reportName, revenueCallback
                    )
                )
            } catch (t: Throwable) {
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
        try {
            for ((addOnFormat, value) in addOnAdUnits) {
                val addOnAdUnitId = value.first
                val floor = value.second
                if (addOnFormat is AdFormat.FSN && addOnAdUnitId.length > 0) {
                    MainThreadRunner.runBackgroundTask {
                        try {
                            AdLoader.Builder(context, updatedAdUnitId(addOnAdUnitId, forceTest))
                                .forNativeAd { nativeAd ->
                                    val responseInfo = nativeAd.responseInfo
                                    if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                        if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                        }
                                        return@forNativeAd
                                    }
                                    nativeAd.responseInfo?.let {
                                        MediationManager.handleGamInteraction(context, it.toString())
                                    }
                                    val crackleAd = CrackleAd(floor, 0, 0)
                                    MediationManager.enqueueAd(
                                        context.applicationContext,
                                        name,
                                        AdFormat.AO,
                                        nativeAd.convertToCrackleNativeAd(context),
                                        if (reportId > 0) reportId else 55,
                                        reportName,
                                        crackleAd,
                                        "",
                                        true
                                    )
                                    nativeAd.setOnPaidEventListener {
                                        MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                                    }
                                    if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                        crackleNewAdListener.onAdLoaded(crackleAd.eCpm)
                                    }
                                }
                                .withAdListener(
                                    BannerAdListener2(
                                        pendingLoads, resultSent, crackleNewAdListener, context, callback
                                    )
                                )
                                .withNativeAdOptions(
                                    NativeAdOptions.Builder()
                                        .setVideoOptions(
                                            VideoOptions.Builder().setStartMuted(isFullScreenMuted.get()).build()
                                        )
                                        .setAdChoicesPlacement(2)
                                        .build()
                                )
                                .build()
                                .loadAd(getAdManagerAdRequest(floor, customParams))
                        } catch (t: Throwable) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            MediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                            )
                        }
                    }
                    continue
                }
                // Any add-on format other than FSN, or an FSN with an empty id, counts down
                // immediately and is logged under the APO label.
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    "Add on ad format called in APO, adUnitId = $addOnAdUnitId adFormat = $addOnFormat",
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        } catch (t: Throwable) {
            MediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
            )
        }
    }

    /**
     * Loads one unit that may fill with either a NativeAd or an AdManagerAdView sized from every
     * requested format. The native fill is queued as a CrackleNativeAd, leaving layout to the
     * caller, while the view fill is queued as a view list. Add-on units are not requested here,
     * so a single pending slot is tracked.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        cpm: Double,
        payload: Any,
        addOnAdUnits: Map<AdFormat, Pair<String, Double>>,
        startTime: Long,
        refreshTime: Long,
        customParams: Bundle,
        reportId: Int,
        timeout: Long,
        flag: Boolean,
        reportName: String,
        label: String,
        idPrefix: String,
        otherFlag: Boolean,
        forceTest: Boolean
    ) {
        val resultSent = AtomicBoolean(false)
        val pendingLoads = AtomicInteger(1)

        if (timeout > 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, timeout)
        }

        MainThreadRunner.runBackgroundTask {
            try {
                val firstFormat = adFormat[0]
                // The collapsible extra comes from the first format's p only for U, LU and AU.
                val request = when (firstFormat) {
                    is AdFormat.U -> getAdManagerAdRequest(cpm, customParams, firstFormat.p)
                    is AdFormat.LU -> getAdManagerAdRequest(cpm, customParams, firstFormat.p)
                    is AdFormat.AU -> getAdManagerAdRequest(cpm, customParams, firstFormat.p)
                    else -> getAdManagerAdRequest(cpm, customParams)
                }
                val unifiedId = Ref.ObjectRef<String>()
                unifiedId.element = idPrefix
                val containerState = N_2()
                AdLoader.Builder(context, updatedAdUnitId(adUnitId, forceTest))
                    .forNativeAd { nativeAd ->
                        val responseInfo = nativeAd.responseInfo
                        if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                            if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                            return@forNativeAd
                        }
                        unifiedId.element = SessionTagBuilder.build(StringBuilder().append(unifiedId.element).append('_'))
                        nativeAd.responseInfo?.let {
                            MediationManager.handleGamInteraction(context, it.toString())
                        }
                        val crackleAd = CrackleAd(cpm, 0, 0)
                        // Queued under the caller's first format rather than AdFormat.N, with
                        // false as the last argument.
                        MediationManager.enqueueAd(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            nativeAd.convertToCrackleNativeAd(context),
                            if (reportId > 0) reportId else 55,
                            reportName,
                            crackleAd,
                            unifiedId.element,
                            false
                        )
                        nativeAd.setOnPaidEventListener {
                            MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                        }
                        if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                            crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                        }
                    }
                    .forAdManagerAdView(
                        { adView ->
                            val responseInfo = adView.responseInfo
                            if (responseInfo?.mediationAdapterClassName == GMA_ADAPTER) {
                                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                                return@forAdManagerAdView
                            }
                            unifiedId.element =
                                SessionTagBuilder.build(StringBuilder().append(unifiedId.element).append('_'))
                            adView.responseInfo?.let {
                                MediationManager.handleGamInteraction(context, it.toString())
                            }
                            // Clears any previous parent so that the adView can be wrapped or
                            // queued, as in loadBannerAd.
                            if (adView.parent != null) {
                                (adView.parent as? ViewGroup)?.removeAllViews()
                            }
                            val crackleAd = CrackleAd(
                                cpm,
                                adView.adSize?.width ?: 320,
                                adView.adSize?.height ?: 250
                            )
                            val unifiedView: ViewGroup
                            if (refreshTime > 0L) {
                                unifiedView = TouchBlockingFrameLayout(context, containerState, refreshTime)
                                unifiedView.layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER
                                )
                                unifiedView.addView(adView)
                            } else {
                                unifiedView = adView
                            }
                            // The view fill passes true as the last argument, unlike the native
                            // fill above in this method.
                            MediationManager.enqueueAd(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(unifiedView),
                                if (reportId > 0) reportId else 55,
                                reportName,
                                crackleAd,
                                unifiedId.element,
                                true
                            )
                            adView.setOnPaidEventListener {
                                MicrosConverter.convert(it.valueMicros, 1000000, revenueCallback)
                            }
                            if (resultSent.compareAndSet(false, true) && pendingLoads.get() > 0) {
                                crackleNewAdViewAdListener.onAdLoaded(crackleAd)
                            }
                        },
                        *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray()
                    )
                    .withAdListener(
                        ViewAdListener(
                            pendingLoads, resultSent, crackleNewAdViewAdListener, context,
                            unifiedId, callback, refreshTime, containerState
                        )
                    )
                    .withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                            .build()
                    )
                    .build()
                    .loadAd(request)
            } catch (t: Throwable) {
                // Catches throws from building the request, reading adFormat[0] or starting the
                // load, and counts each as the single pending load failing.
                if (pendingLoads.decrementAndGet() == 0 && !resultSent.get()) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
        }
    }

    /**
     * Shows a queued app-open result on the UI thread. An AppOpenAd is shown with
     * AppOpenFullScreenCallback. A CrackleNativeAd fallback is rendered with the full-screen
     * native layout and passed to MediationManager.showFullScreenAd. Any other object is logged,
     * and then onAdFailedToShow is reported.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        reportId: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is AppOpenAd -> {
                        ad.setFullScreenContentCallback(AppOpenFullScreenCallback(crackleNewAdListener, this, callback))
                        ad.show(activity)
                        // Returning from the UI block skips the onAdFailedToShow call at its end;
                        // only successful show paths return early.
                        return@runOnUiThread
                    }
                    is CrackleNativeAd -> {
                        val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setMediaContentViewGroupId(NativeViewIds.media)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                        // The application context is used to inflate the fallback layout; the
                        // activity is used only for presenting it.
                        val adView = showNativeAd(activity.applicationContext, ad, binder)
                        MediationManager.showFullScreenAd(
                            activity,
                            name,
                            adView,
                            crackleAdListener = crackleAdListener,
                            crackleNewAdListener = crackleNewAdListener,
                            priority = reportId,
                            ad = ad
                        )
                        return@runOnUiThread
                    }
                    else -> MediationManager.logSspException(
                        "adAppOpen=$ad",
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            } catch (t: Throwable) {
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
            // Reached after the unknown-type branch, or after any exception in the show paths. A
            // throw from showFullScreenAd therefore also reports a failed show.
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Same flow as showAppOpenAd for an AdManagerInterstitialAd, with
     * InterstitialFullScreenCallback, or for a CrackleNativeAd fallback queued by an FSN add-on.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        reportId: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is AdManagerInterstitialAd -> {
                        ad.setFullScreenContentCallback(
                            InterstitialFullScreenCallback(crackleNewAdListener, this, callback)
                        )
                        ad.show(activity)
                        return@runOnUiThread
                    }
                    is CrackleNativeAd -> {
                        val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setMediaContentViewGroupId(NativeViewIds.media)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                        val adView = showNativeAd(activity.applicationContext, ad, binder)
                        MediationManager.showFullScreenAd(
                            activity,
                            name,
                            adView,
                            crackleAdListener = crackleAdListener,
                            crackleNewAdListener = crackleNewAdListener,
                            priority = reportId,
                            ad = ad
                        )
                        return@runOnUiThread
                    }
                    else -> MediationManager.logSspException(
                        "adInterstitial=$ad",
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            } catch (t: Throwable) {
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Accepts every object loadRewardedAd can queue: RewardedAd, AdManagerInterstitialAd,
     * CrackleNativeAd and RewardedInterstitialAd. The two SDK rewarded types report rewards
     * through their show lambdas. The interstitial path hands the reward listener to
     * InterstitialInRewardedCallback, and the native path hands it to showFullScreenAd.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        reportId: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is RewardedAd -> {
                        ad.setFullScreenContentCallback(RewardedFullScreenCallback(crackleNewAdListener, this, callback))
                        // Each earned reward becomes a CrackleReward carrying the SDK's amount and
                        // type unchanged.
                        ad.show(activity) { item ->
                            crackleUserRewardListener.onUserRewarded(CrackleReward(item.amount, item.type))
                        }
                        return@runOnUiThread
                    }
                    is AdManagerInterstitialAd -> {
                        // A plain interstitial has no reward callback of its own, so the reward
                        // listener goes to InterstitialInRewardedCallback along with the show
                        // listener.
                        ad.setFullScreenContentCallback(
                            InterstitialInRewardedCallback(
                                crackleNewAdListener, crackleUserRewardListener, this, callback
                            )
                        )
                        ad.show(activity)
                        return@runOnUiThread
                    }
                    is CrackleNativeAd -> {
                        val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setMediaContentViewGroupId(NativeViewIds.media)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                        val adView = showNativeAd(activity.applicationContext, ad, binder)
                        MediationManager.showFullScreenAd(
                            activity,
                            name,
                            adView,
                            crackleAdListener = crackleAdListener,
                            crackleNewAdListener = crackleNewAdListener,
                            priority = reportId,
                            ad = ad,
                            crackleUserRewardListener = crackleUserRewardListener
                        )
                        return@runOnUiThread
                    }
                    is RewardedInterstitialAd -> {
                        ad.setFullScreenContentCallback(
                            RewardedInterstitialCallback(crackleNewAdListener, this, callback)
                        )
                        ad.show(activity) { item ->
                            crackleUserRewardListener.onUserRewarded(CrackleReward(item.amount, item.type))
                        }
                        return@runOnUiThread
                    }
                    else -> MediationManager.logSspException(
                        "adRewarded=$ad",
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            } catch (t: Throwable) {
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Accepts what loadRewardedInterstitialAd can queue: RewardedInterstitialAd,
     * AdManagerInterstitialAd and CrackleNativeAd. A RewardedAd is not listed here and ends as a
     * logged failed show.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        reportId: Int
    ) {
        activity.runOnUiThread {
            try {
                when (ad) {
                    is RewardedInterstitialAd -> {
                        ad.setFullScreenContentCallback(
                            RewardedInterstitialCallback(crackleNewAdListener, this, callback)
                        )
                        // The reward lambda runs separately from the full-screen callback, so a
                        // reward may be reported whether or not a dismiss or show event has been
                        // seen.
                        ad.show(activity) { item ->
                            crackleUserRewardListener.onUserRewarded(CrackleReward(item.amount, item.type))
                        }
                        return@runOnUiThread
                    }
                    is AdManagerInterstitialAd -> {
                        ad.setFullScreenContentCallback(
                            InterstitialInRewardedCallback(
                                crackleNewAdListener, crackleUserRewardListener, this, callback
                            )
                        )
                        ad.show(activity)
                        return@runOnUiThread
                    }
                    is CrackleNativeAd -> {
                        val binder = CrackleNativeAdViewBinder.Builder(LayoutIds.fullScreenNative)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setMediaContentViewGroupId(NativeViewIds.media)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                        val adView = showNativeAd(activity.applicationContext, ad, binder)
                        MediationManager.showFullScreenAd(
                            activity,
                            name,
                            adView,
                            crackleAdListener = crackleAdListener,
                            crackleNewAdListener = crackleNewAdListener,
                            priority = reportId,
                            ad = ad,
                            crackleUserRewardListener = crackleUserRewardListener
                        )
                        return@runOnUiThread
                    }
                    else -> MediationManager.logSspException(
                        "adRewardedInterstitial=$ad",
                        "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                    )
                }
            } catch (t: Throwable) {
                MediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s" + name + "&core=1.2.7&sv=" + MobileAds.getVersion() + "&av=1.2.7.0"
                )
            }
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }
}
