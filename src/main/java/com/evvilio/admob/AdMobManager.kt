/*
 * Adapts the Google Mobile Ads SDK to the IxveTia adapter listeners by loading banner,
 * interstitial, native and rewarded ads, holding the loaded ad in a field of the manager, and
 * later showing or binding it. Interstitial, native and rewarded loads build their request with
 * buildAdRequest unless the adapter's partner is GAM, in which case AdRequestFactory builds it;
 * banners always use AdRequestFactory. Each load gives the SDK a callback object that forwards
 * lifecycle events to the caller's listener and reports each event through
 * ApiUtils.callImpressionRequestAPI. Interstitial and rewarded shows must follow a completed load:
 * they read the held ad inside a block passed to IxveTiaAdUtils.runOnMainThread, clear the field
 * once the ad is shown, and report AD_NOT_READY when nothing is held. Native ads are stored on the
 * instance from getInstance() and wrapped in NativeAdWrapper, whose prepareForInteraction binds
 * that stored ad into host views.
 */
package com.evvilio.admob

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.evvilio.adapter.listener.IxveTiaAdapterError
import com.evvilio.adapter.listener.IxveTiaAdapterParameters
import com.evvilio.adapter.listener.IxveTiaAdapterResponseParameters
import com.evvilio.ads.banner.IxveTiaAdViewAdapterListener
import com.evvilio.ads.interstitial.IxveTiaInterstitialAdapterListener
import com.evvilio.ads.native_.IxveTiaNativeAd
import com.evvilio.ads.native_.IxveTiaNativeAdAdapterListener
import com.evvilio.ads.native_.IxveTiaNativeAdView
import com.evvilio.ads.reward.IxveTiaReward
import com.evvilio.ads.reward.IxveTiaRewardedAdapterListener
import com.evvilio.network.AdData
import com.evvilio.network.ApiUtils
import com.evvilio.network.DataItem
import com.evvilio.tapmindsads.IxveTiaAdFormat
import com.evvilio.tapmindsads.IxveTiaAdUtils
import utils.AdRequestFactory
import utils.ServerParams
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds at most one banner view and one loaded ad per full-screen format at a time; each new load
 * of a format overwrites the matching field, so an earlier ad of that format can no longer be
 * reached through the manager.
 */
class AdMobManager {

    val TAG = "IxveTiaSDK"
    val TAG1 = "AdMobManager"

    private val initialized: AtomicBoolean = AtomicBoolean()
    /**
     * The banner view from the latest loadAdViewAd call; it is set before that load finishes, and
     * onDestroy destroys only the view held here.
     */
    private var adView: BaseAdView? = null
    /**
     * Set by a successful interstitial load and cleared by a failed load, by showInterstitialNow
     * right after show, and by the ad's own InterstitialCallback on dismissal or failed show.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Follows the same life cycle as interstitialAd, driven by loadRewardedAd, showRewardedNow and
     * RewardedCallback.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Compared case-insensitively with the adaptive_banner_type local extra; only this value
     * selects inline adaptive sizing, and any other value or type means anchored adaptive.
     */
    private val inlineBannerType = "inline"

    /**
     * Latest native ad delivered to a NativeAdListener. NativeAdWrapper binds whatever is held
     * here when prepareForInteraction runs, so a newer load changes what an older wrapper binds.
     */
    internal var nativeAd: NativeAd? = null
    /**
     * Read for the response id in the native impression report; while it is null, that report
     * carries the text null.
     */
    internal var displayedNativeAd: NativeAd? = null
    internal var bannerListener: BannerAdListener? = null

    private var rewardedCallback: RewardedCallback? = null

    /**
     * Last reward reported by the SDK. These values are not cleared between ads, so createReward
     * returns the most recent ones, or an empty label and 0 before any reward has arrived.
     */
    private var rewardLabel: String? = null
    private var rewardAmount: Int? = null
    /**
     * Reporting client used by the banner, interstitial and rewarded listeners; NativeAdListener
     * keeps its own instance.
     */
    internal val apiUtils=ApiUtils()
    companion object {

        // View tags that NativeAdWrapper compares with Int tags on the host's clickable views; a
        // view whose tag is not one of these Ints is left unbound.
        private const val TAG_TITLE = 1
        private const val TAG_MEDIA_VIEW_CONTAINER = 2
        private const val TAG_ICON_IMAGE = 3
        private const val TAG_BODY = 4
        private const val TAG_CALL_TO_ACTION = 5
        private const val TAG_ADVERTISER = 8

        // Volatile so that a thread skipping the lock in getInstance sees a fully published
        // manager.
        @Volatile
        private var instance: AdMobManager? = null


        // Double-checked locking: after the first call, the unlocked read returns at once, and the
        // second read under the lock stops two racing first calls from each creating a manager.
        @JvmStatic
        fun getInstance(): AdMobManager {
            return instance ?: synchronized(this) {
                instance ?: AdMobManager().also { instance = it }
            }
        }

        // Starts the Google Mobile Ads SDK with the given context; no manager field changes here.
        fun initializeSdk(context: Context) {
            MobileAds.initialize(context)

        }

        // Declared as an extension inside the companion so it can reach the manager's private
        // rewardedAd. It needs a prior completed load; with nothing held, the listener gets
        // AD_DISPLAY_FAILED carrying AD_NOT_READY's code and message.
        private fun AdMobManager.showRewardedNow(
            activity: Activity,
            listener: IxveTiaRewardedAdapterListener
        ) {
            // A mutable property cannot be smart-cast, so the ad is copied to a local; the null
            // check and the show then act on the same ad.
            val rewardedAdValue = rewardedAd

            if (rewardedAdValue != null) {
                // This callback can fire while the ad is still on screen. It only records the
                // reward; the shown ad's RewardedCallback hands it to the listener when the ad is
                // dismissed, even if a later load has replaced the manager's callback by then.
                val shownCallback = rewardedAdValue.fullScreenContentCallback as? RewardedCallback
                rewardedAdValue.show(activity) { rewardItem ->
                    onRewardEarned(rewardItem, shownCallback)
                }
                // Cleared right after show, so a second show request reports not ready instead of
                // showing the same ad again; the callback's identity check later finds a different
                // ad or null and leaves it alone.
                rewardedAd = null
            } else {
                listener.onRewardedAdDisplayFailed(
                    IxveTiaAdapterError(
                        IxveTiaAdapterError.AD_DISPLAY_FAILED,
                        IxveTiaAdapterError.AD_NOT_READY.errorCode,
                        IxveTiaAdapterError.AD_NOT_READY.errorMessage
                    )
                )
            }
        }

        // Stores the latest reward for createReward and flags the shown ad's RewardedCallback. If
        // no callback is given, only the label and amount are stored.
        private fun AdMobManager.onRewardEarned(rewardItem: RewardItem, callback: RewardedCallback?) {
            rewardLabel = rewardItem.type
            rewardAmount = rewardItem.amount
            callback?.setRewarded(true)
        }

        // Same pattern as showRewardedNow without a reward hook: the held ad is shown once and the
        // field is cleared at once, otherwise the listener gets AD_DISPLAY_FAILED with
        // AD_NOT_READY's code and message.
        private fun AdMobManager.showInterstitialNow(
            activity: Activity,
            listener: IxveTiaInterstitialAdapterListener
        ) {
            val interstitialAdValue = interstitialAd

            if (interstitialAdValue != null) {
                interstitialAdValue.show(activity)
                interstitialAd = null
            } else {
                listener.onInterstitialAdDisplayFailed(
                    IxveTiaAdapterError(
                        IxveTiaAdapterError.AD_DISPLAY_FAILED,
                        IxveTiaAdapterError.AD_NOT_READY.errorCode,
                        IxveTiaAdapterError.AD_NOT_READY.errorMessage
                    )
                )
            }
        }
    }


    /**
     * Builds the request used by non-GAM interstitial, native and rewarded loads. All per-network
     * options go into one extras bundle that is attached for AdMobAdapter at the end, so a key put
     * after that attach would not reach the request.
     */
    private fun buildAdRequest(
        hasBidResponse: Boolean,
        adFormat: IxveTiaAdFormat,
        parameters: IxveTiaAdapterParameters?,
        context: Context?
    ): AdRequest {
        val builder = AdRequest.Builder()
        // When parameters is null, the consent, do-not-sell and local-extra steps below add
        // nothing.
        val serverParameters = parameters?.serverParameters

        val networkExtras = Bundle(6)
        var isDv360 = false

        // Bid-specific extras are added only when a bid response was seen. The bidder server
        // parameter, compared case-insensitively with one fixed value, picks the query_info_type
        // value here and the request agent further down.
        if (hasBidResponse) {
            val bidderValue = ServerParams.getString("bidder", "", serverParameters)
            isDv360 = bidderValue.equals("dv360", ignoreCase = true)
            networkExtras.putString(
                "query_info_type",
                when {
                    isDv360 -> "requester_type_3"
                    else -> "requester_type_2"
                }
            )

            if (adFormat.isAdViewAd) {
                // Adaptive sizing is turned on only by the String true, in any case, under
                // adaptive_banner; a Boolean true there fails the as? String cast and is ignored.
                val isAdaptive = parameters?.localExtraParameters?.get("adaptive_banner") as? String
                val adaptiveBanner = isAdaptive.equals("true", ignoreCase = true)

                if (adaptiveBanner) {
                    // The !! holds: a null parameters leaves isAdaptive null, which never equals
                    // true, so this line runs only with parameters present.
                    val adSize = resolveAdSize(adFormat, true, parameters!!, context)
                    if (isInlineAdaptive(parameters)) {
                        // For inline adaptive banners a positive max height wins over the computed
                        // height; for example, width 360 with max height 250 sends 360 and 250,
                        // while max height 0 sends the adaptive size's own height.
                        val maxHeight = getInlineMaxHeight(parameters)
                        val inlineHeight = if (maxHeight > 0) maxHeight else adSize.height
                        networkExtras.putInt("inlined_adaptive_banner_w", adSize.width)
                        networkExtras.putInt("inlined_adaptive_banner_h", inlineHeight)
                    } else {
                        networkExtras.putInt("adaptive_banner_w", adSize.width)
                        networkExtras.putInt("adaptive_banner_h", adSize.height)
                    }
                }
            }

            // Only response parameters carry a bid response, and it becomes the request's ad
            // string only when it has text.
            if (parameters is IxveTiaAdapterResponseParameters) {
                val bidResponse = parameters.bidResponse
                if (IxveTiaAdUtils.hasText(bidResponse)) {
                    builder.setAdString(bidResponse)
                }
            }
        }

        // One of two agent strings is chosen; the second is used only when a bid response was seen
        // and the bidder matched.
        builder.setRequestAgent(
            if (hasBidResponse && isDv360) "applovin_dv360" else "applovin"
        )

        // The event id is forwarded as placement_req_id only when it has text.
        val eventId = ServerParams.getString("event_id", bundle = serverParameters)
        if (IxveTiaAdUtils.hasText(eventId)) {
            networkExtras.putString("placement_req_id", eventId)
        }

        // Only an explicit false from hasUserConsent adds npa; null, meaning unknown, and true add
        // nothing.
        val hasConsent = parameters?.hasUserConsent()
        if (hasConsent != null && hasConsent != true) {
            networkExtras.putString("npa", "1")
        }

        // Do-not-sell is mirrored into the default shared preferences: true sets rdp in the extras
        // and writes gad_rdp, false removes gad_rdp, and null leaves the preferences untouched.
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        val doNotSell = parameters?.isDoNotSell
        if (doNotSell != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            if (doNotSell) {
                networkExtras.putInt("rdp", 1)
                editor.putInt("gad_rdp", 1)
            } else {
                editor.remove("gad_rdp")
            }
            editor.apply()
        }

        val localExtras = parameters?.localExtraParameters

        // Each local extra below is used only when it has the expected type; a value of any other
        // type is skipped without error.
        val contentRating = localExtras?.get("google_max_ad_content_rating") as? String
        if (contentRating != null) {
            networkExtras.putString("max_ad_content_rating", contentRating)
        }

        val contentUrl = localExtras?.get("google_content_url") as? String
        if (contentUrl != null) builder.setContentUrl(contentUrl)

        // Only a List value is used. The cast to List<String> is unchecked, and runCatching keeps
        // a failure while handing the list to the builder from aborting the rest of the request.
        val neighbouringUrls = localExtras?.get("google_neighbouring_content_url_strings")
        if (neighbouringUrls is List<*>) {
            runCatching {
                @Suppress("UNCHECKED_CAST")
                builder.setNeighboringContentUrls(neighbouringUrls as List<String>)
            }
        }

        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)

        return builder.build()
    }
    private fun getAdChoicesPlacement(parameters: IxveTiaAdapterResponseParameters): Int {
        return 1
    }

    /**
     * Uses the same width and inline rules as the adaptive branch of bannerAdSize: a positive
     * inline max height gives a fixed-height inline size, inline without one gives the
     * current-orientation inline size, and non-inline gives the anchored size.
     */
    private fun getAdaptiveBannerSize(parameters: IxveTiaAdapterParameters, context: Context): AdSize {
        val width = getBannerWidth(parameters, context)
        if (isInlineAdaptive(parameters)) {
            val inlineMaxHeight = getInlineMaxHeight(parameters)
            return if (inlineMaxHeight > 0) {
                AdSize.getInlineAdaptiveBannerAdSize(width, inlineMaxHeight)
            } else {
                AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width)
            }
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
    }

    /**
     * Width of the default display in pixels, read through the window service; getBannerWidth uses
     * it as the base for the default banner width.
     */
    fun getApplicationWindowWidth(context: Context?): Int {
        val displayMetrics = DisplayMetrics()
        (context?.getSystemService("window") as WindowManager)
            .defaultDisplay
            .getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    /**
     * An Int adaptive_banner_width extra is taken as is. A missing key or any other type, such as
     * a Long or String 320, falls back to IxveTiaAdUtils.getDefaultBannerWidth with the window
     * width.
     */
    private fun getBannerWidth(parameters: IxveTiaAdapterParameters, context: Context): Int {
        val extras = parameters.localExtraParameters
        val rawWidth = extras["adaptive_banner_width"]
        return if (rawWidth is Int) {
            rawWidth
        } else {
            IxveTiaAdUtils.getDefaultBannerWidth(context, getApplicationWindowWidth(context))
        }
    }


    /**
     * 0 stands for no max height; callers treat only positive values as set, so a negative Int
     * also counts as unset.
     */
    private fun getInlineMaxHeight(parameters: IxveTiaAdapterParameters): Int {
        val rawHeight = parameters.localExtraParameters["inline_adaptive_banner_max_height"]
        return if (rawHeight is Int) {
            rawHeight
        } else {
            0
        }
    }

    /**
     * BANNER and LEADER always qualify, MREC only when inline adaptive is requested, and every
     * other format keeps a fixed size.
     */
    private fun isAdaptiveFormat(adFormat: IxveTiaAdFormat, parameters: IxveTiaAdapterParameters): Boolean {
        return if (adFormat === IxveTiaAdFormat.MREC && isInlineAdaptive(parameters)) {
            true
        } else adFormat === IxveTiaAdFormat.BANNER || adFormat === IxveTiaAdFormat.LEADER
    }

    /**
     * A missing key, a non-String value or any text other than inline, ignoring case, gives false.
     */
    private fun isInlineAdaptive(parameters: IxveTiaAdapterParameters): Boolean {
        val rawType = parameters.localExtraParameters["adaptive_banner_type"]
        return rawType is String && inlineBannerType.equals(rawType, ignoreCase = true)
    }

    /**
     * The adaptive size needs all three conditions: the flag, an adaptive format and a non-null
     * context. Otherwise each banner format maps to its fixed size, and any other format throws
     * IllegalArgumentException, which the loads' catch blocks turn into a load failure.
     */
    private fun resolveAdSize(
        adFormat: IxveTiaAdFormat,
        isAdaptiveBanner: Boolean,
        parameters: IxveTiaAdapterParameters,
        context: Context?
    ): AdSize {
        if (isAdaptiveBanner && isAdaptiveFormat(adFormat, parameters) && context != null) {
            return getAdaptiveBannerSize(parameters, context)
        }
        return if (adFormat === IxveTiaAdFormat.BANNER) {
            AdSize.BANNER
        } else if (adFormat === IxveTiaAdFormat.LEADER) {
            AdSize.LEADERBOARD
        } else if (adFormat === IxveTiaAdFormat.MREC) {
            AdSize.MEDIUM_RECTANGLE
        } else {
            throw IllegalArgumentException("Unsupported ad format: $adFormat")
        }
    }

    /**
     * The anonymous reward reads the manager's fields each time a getter is called, not when it is
     * created, so a reward arriving later changes what it returns; before any reward it gives an
     * empty label and 0.
     */
    private fun createReward(): IxveTiaReward {
        return object : IxveTiaReward() {
            override fun getLabel(): String {
                return rewardLabel ?: ""
            }

            override fun getAmount(): Int {
                return rewardAmount ?: 0
            }
        }
    }

    // Maps Google Mobile Ads error codes to adapter errors
    private fun toAdapterError(googleAdsError: AdError): IxveTiaAdapterError {
        // Codes that are not listed, such as 4 to 7 or 12, map to UNSPECIFIED. The SDK's code and
        // message are kept, so code 9 becomes NO_FILL with code 9.
        val code = googleAdsError.code
        val errorType = when (code) {
            0 -> IxveTiaAdapterError.INTERNAL_ERROR
            1 -> IxveTiaAdapterError.BAD_REQUEST
            2 -> IxveTiaAdapterError.NO_CONNECTION
            3 -> IxveTiaAdapterError.NO_FILL
            8, 11 -> IxveTiaAdapterError.INVALID_CONFIGURATION
            9 -> IxveTiaAdapterError.NO_FILL
            10 -> IxveTiaAdapterError.BAD_REQUEST
            else -> IxveTiaAdapterError.UNSPECIFIED
        }
        return IxveTiaAdapterError(errorType, code, googleAdsError.message)
    }
    /**
     * The mute setting applies to the whole app through MobileAds, not just this ad, and stays in
     * effect after the load; without an is_muted key the current setting is left alone.
     */
    private fun applyMuteSetting(serverParameters: Bundle?) {
        if (serverParameters == null) return
        if (serverParameters.containsKey("is_muted")) {
            MobileAds.setAppMuted(serverParameters.getBoolean("is_muted"))
        }
    }

    val isInitialized: Boolean
        get() = initialized.get()

    /**
     * A positive width and height from the API give a fixed AdSize, so 300 and 250 give 300x250.
     * If either value is 0 or negative, the size is adaptive, with the width from getBannerWidth
     * and the height from the inline or anchored rules.
     */
    fun bannerAdSize(
        context: Context,
        apiWidth: Int,
        apiHeight: Int,
        parameters: IxveTiaAdapterParameters
    ): AdSize {
        return if (apiWidth > 0 && apiHeight > 0) {
            AdSize(apiWidth, apiHeight)
        } else {
            val bannerWidth = getBannerWidth(parameters, context)
            if (isInlineAdaptive(parameters)) {
                val inlineMaxHeight = getInlineMaxHeight(parameters)
                if (inlineMaxHeight > 0) {
                    AdSize.getInlineAdaptiveBannerAdSize(bannerWidth, inlineMaxHeight)
                } else {
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, bannerWidth)
                }
            } else {
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, bannerWidth)
            }
        }
    }
    /**
     * Builds a banner view for the adapter's ad unit, stores it in adView and starts the load;
     * results arrive through the view's listener. Exceptions thrown during this setup become a
     * load failure with code 0, while SDK failures arrive later through onAdFailedToLoad.
     */
    fun loadAdViewAd(
        adData: AdData,
        adapter: DataItem?,
        parameters: IxveTiaAdapterResponseParameters,
        adFormat: IxveTiaAdFormat,
        context: Context,
        listener: IxveTiaAdViewAdapterListener,
        adapterName: String,
        sdkVersion:String,
        country:String,
        adPartner:String,
        apiWidth:Int,
        apiHeight:Int

    ) {
        try {

            val size = bannerAdSize(context, apiWidth, apiHeight, parameters)

            // Extract the adUnitId identifier from adapter
            val adUnitId = adapter?.adUnitId.toString()
            // With a null adapter, adUnitId above is the text null and isGamPartner is false, so
            // the regular path runs with that id.
            val isGamPartner=adapter?.partner.equals("GAM", ignoreCase = true)
            // GAM unit ids get a leading slash when it is missing: abc becomes /abc, and /abc
            // stays as it is.
            val validAdUnitId=if(isGamPartner && !adUnitId.startsWith("/")){
                "/$adUnitId"
            }else{
                adUnitId
            }

            val checkSizes=adapter?.sizes
            // Configured sizes with a null or non-positive width or height are dropped, and a null
            // sizes list gives an empty list.
            val apiSizes: MutableList<AdSize> = checkSizes
                ?.mapNotNull { s ->
                    val w = s.width
                    val h = s.height
                    if (w != null && h != null && w > 0 && h > 0) {

                        AdSize(w, h)
                    } else null
                }
                ?.toMutableList()
                ?: mutableListOf()
            // Add the API size first if not already present
            if (apiSizes.none { it.width == size.width && it.height == size.height } && size.width > 0 && size.height > 0) {

                // The size from bannerAdSize is put first, so the GAM view lists it ahead of the
                // configured sizes. It is skipped when a configured size already has the same
                // dimensions or when either of its dimensions is not positive.
                apiSizes.add(0, size)
            }

            // Duplicates by width x height keep their first occurrence, so configured sizes stay
            // ahead of standard ones: [300x250, 320x50] merged with BANNER 320x50, LARGE_BANNER
            // 320x100, MEDIUM_RECTANGLE 300x250, FULL_BANNER 468x60 and LEADERBOARD 728x90 gives
            // [300x250, 320x50, 320x100, 468x60, 728x90].
            val finalAdSizes = if (isGamPartner) {
                val standardAndroidSizes = listOf(
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize.MEDIUM_RECTANGLE,
                    AdSize.FULL_BANNER,
                    AdSize.LEADERBOARD
                )

                // Merge and remove duplicates by width x height
                (apiSizes + standardAndroidSizes)
                    .distinctBy { "${it.width}x${it.height}" }
                    .toTypedArray()
            } else {
                apiSizes.toTypedArray()

            }

            // Use the final list directly
            val sizesForBid: Array<AdSize> = if (isGamPartner) {
                finalAdSizes
            } else {
                if (apiSizes.isEmpty()) arrayOf(AdSize.BANNER) else apiSizes.toTypedArray()
            }

            // Only the GAM view takes the size list; the regular AdView below gets the single size
            // from bannerAdSize.
            if (isGamPartner) {
                val gamAdView = AdManagerAdView(context).apply {
                    setAdSizes(*sizesForBid)
                    this.setAdUnitId(validAdUnitId)
                }
                // Stored before the load starts, so onDestroy can reach the view even while its
                // request is still in flight.
                adView = gamAdView

                gamAdView.adListener =
                    AdManagerBannerListener(
                        gamAdView1 = gamAdView,
                        partner = adapter,
                        adapterManager = this,
                        adData = adData,
                        adaptervalue=adapterName,
                        sdkVersion=sdkVersion,
                        country=country,
                        adPartner=adPartner,
                        adFormat = adFormat,
                        listener = listener
                    )

                // A null placementId is passed on as null, not as the text null, because of the
                // safe call.
                val placementId = adData.placementId?.toString()
                val gamRequest = AdRequestFactory.createGamRequest(context, placementId)
                gamAdView.loadAd(gamRequest)

            } else {
                val regularAdView = AdView(context).apply {
                    setAdSize(size) // use the regular size logic
                    this.adUnitId = adUnitId
                }
                adView = regularAdView

                regularAdView.adListener = AdViewBannerListener(
                    adView1 = regularAdView,
                    partner = adapter,
                    adapterManager = this,
                    adData = adData,
                    adaptervalue=adapterName,
                    sdkVersion=sdkVersion,
                    country=country,
                    adPartner=adPartner,
                    adFormat = adFormat,
                    listener = listener
                )

                val adRequest = AdRequestFactory.createAdRequest(context)
                regularAdView.loadAd(adRequest)
            }


        } catch (e: Exception) {
            // Only exceptions thrown synchronously while the view and request are set up land
            // here; asynchronous SDK failures go through the view's listener.
            val error = IxveTiaAdapterError(0, e.message ?: "SDK error")
            listener.onAdViewAdLoadFailed(error)
        }
    }

    /**
     * An inner class that reads the manager's adView when a load completes, so it reports
     * whichever banner view the manager holds at that moment rather than one it was built with.
     */
    internal inner class BannerAdListener(
        private val adFormat: IxveTiaAdFormat,
        private val listener: IxveTiaAdViewAdapterListener,
        private val adapterId: String,
        private val partner: String,
        private val adData: AdData,
        private val responseId: String?,
        private val adapterName: String,
        private val sdkVersion: String,
        private val country: String,
        private val sizeId: String,
        private val adPartner: String
    ) : AdListener() {

        override fun onAdClicked() {
            super.onAdClicked()
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Banner", "onAdClicked", "",
                partner, "SUCCESS", adData.requestId.toString(), adData.versionId.toString(), responseId.toString(),
                adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
        }

        override fun onAdClosed() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Banner", "onAdClosed", "",
                partner, "SUCCESS", adData.requestId.toString(), adData.versionId.toString(), responseId.toString(),
                adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            val adapterError = toAdapterError(loadAdError)
            listener.onAdViewAdLoadFailed(adapterError)
        }

        override fun onAdImpression() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Banner", "onAdImpression", "",
                partner, "SUCCESS", adData.requestId.toString(), adData.versionId.toString(), responseId.toString(),
                adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
            // An impression is what tells this listener the banner was displayed; onAdOpened below
            // is what reports a click to it.
            listener.onAdViewAdDisplayed()
        }

        override fun onAdLoaded() {
            val extraInfo = Bundle(3)
            // The response id of the held view, when it is one of the two view types, is preferred
            // over the one given at construction.
            val responseInfo = (adView as? AdView)?.responseInfo ?: (adView as? AdManagerAdView)?.responseInfo
            val creativeId: String? = responseInfo?.responseId ?: responseId

            if (IxveTiaAdUtils.hasText(creativeId)) {
                extraInfo.putString("creative_id", creativeId)
            }

            val adSize = adView?.adSize
            if (adSize != null) {
                extraInfo.putInt("ad_width", adSize.width)
                extraInfo.putInt("ad_height", adSize.height)
            }

            val currentAdView = adView
            // The listener hears nothing about the load when the manager holds no view at this
            // point.
            if (currentAdView != null) {
                listener.onAdViewAdLoaded(currentAdView, extraInfo)
            }
        }

        override fun onAdOpened() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Banner", "onAdOpened", "",
                partner, "SUCCESS", adData.requestId.toString(), adData.versionId.toString(), responseId.toString(),
                adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
            listener.onAdViewAdClicked()
        }
    }

    /**
     * Bound to one regular AdView. Every event is reported with status SUCCESS and the view's
     * current response id, and the load, impression and open events are also forwarded to the
     * listener.
     */
    private class AdViewBannerListener(
        private val adView1: AdView,
        private val partner: DataItem?,
        private val adapterManager: AdMobManager,
        private val adData: AdData,
        private val adaptervalue: String,
        private val sdkVersion: String,
        private val country: String,
        private val adPartner:String,
        private val adFormat: IxveTiaAdFormat,
        private val listener: IxveTiaAdViewAdapterListener
    ) : AdListener() {

        /**
         * A null adapter or response id is sent as the text null, because toString is applied
         * after the safe call.
         */
        private fun report(event: String, message: String) {
            adapterManager.apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), partner?.adapterId.toString(), adData.placementId.toString(),
                adFormat.value, event, message, partner?.partner.toString(), "SUCCESS",
                adData.requestId.toString(), adData.versionId.toString(),
                adView1.responseInfo?.responseId.toString(), adaptervalue, sdkVersion, 0L, country, "", adPartner
            )
        }

        override fun onAdLoaded() {
            val extraInfo = Bundle(3)
            val creativeId: String? = adView1.responseInfo?.responseId

            if (IxveTiaAdUtils.hasText(creativeId)) {
                extraInfo.putString("creative_id", creativeId)
            }

            val adSize = adView1.adSize

            adSize?.let {
                extraInfo.putInt("ad_width", it.width)
                extraInfo.putInt("ad_height", it.height)
            }

            // The listener hears of the load before the report is sent.
            listener.onAdViewAdLoaded(adView1, extraInfo)
            report("onAdLoaded", "")

        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            // The SDK error is mapped once for the listener, and its message also goes into the
            // report.
            val adapterError = adapterManager.toAdapterError(adError)
            report("onAdFailedToLoad", adError.message)

            listener.onAdViewAdLoadFailed(adapterError)
        }

        override fun onAdOpened() {
            report("onAdOpened", "")

            // The SDK's opened event is what this adapter forwards as a click; onAdClicked below
            // only reports.
            listener.onAdViewAdClicked()
        }

        override fun onAdImpression() {
            report("onAdImpression", "")
            listener.onAdViewAdDisplayed()
        }

        override fun onAdClicked() {
            report("onAdClicked", "")
        }

        override fun onAdClosed() {
            report("onAdClosed", "")
        }
    }
    /**
     * Has the same events and order as AdViewBannerListener, but is bound to the GAM view, so
     * reports and the loaded callback carry that view's response id and size.
     */
    private class AdManagerBannerListener(
        private val gamAdView1: AdManagerAdView,
        private val partner: DataItem?,
        private val adapterManager: AdMobManager,
        private val adData: AdData,
        private val adaptervalue: String,
        private val sdkVersion: String,
        private val country: String,
        private val adPartner:String,
        private val adFormat: IxveTiaAdFormat,
        private val listener: IxveTiaAdViewAdapterListener
    ) : AdListener() {

        private fun report(event: String, message: String) {
            adapterManager.apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), partner?.adapterId.toString(), adData.placementId.toString(),
                adFormat.value, event, message, partner?.partner.toString(), "SUCCESS",
                adData.requestId.toString(), adData.versionId.toString(),
                gamAdView1.responseInfo?.responseId.toString(), adaptervalue, sdkVersion, 0L, country, "", adPartner
            )
        }

        override fun onAdLoaded() {
            val extraInfo = Bundle(3)
            val creativeId: String? = gamAdView1.responseInfo?.responseId

            if (IxveTiaAdUtils.hasText(creativeId)) {
                extraInfo.putString("creative_id", creativeId)
            }

            val adSize = gamAdView1.adSize

            adSize?.let {
                extraInfo.putInt("ad_width", it.width)
                extraInfo.putInt("ad_height", it.height)
            }

            listener.onAdViewAdLoaded(gamAdView1, extraInfo)

            report("onAdLoaded", "")


        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            val adapterError = adapterManager.toAdapterError(adError)
            report("onAdFailedToLoad", adError.message)

            listener.onAdViewAdLoadFailed(adapterError)
        }

        override fun onAdOpened() {
            report("onAdOpened", "")

            listener.onAdViewAdClicked()
        }

        override fun onAdImpression() {
            report("onAdImpression", "")

            listener.onAdViewAdDisplayed()
        }

        override fun onAdClicked() {
            report("onAdClicked", "")

        }

        override fun onAdClosed() {
            report("onAdClosed", "")

        }
    }
    /**
     * Starts an asynchronous load. interstitialAd is set only when onAdLoaded runs, so
     * showInterstitialAd must wait for the listener's loaded callback. Exceptions thrown while
     * building the request or starting the load become a load failure with code 0.
     */
    fun loadInterstitialAd(
        adData: AdData,
        parameters: IxveTiaAdapterResponseParameters?,
        adapter: DataItem?,
        context: Context,
        listener: IxveTiaInterstitialAdapterListener,
        adapterName: String,
        sdkVersion:String,
        country:String,
        adPartner:String
    ) {
        try {
            val loadStartTime = System.currentTimeMillis()
            // Used only on the buildAdRequest path; the GAM request does not depend on it.
            val hasBidResponse = IxveTiaAdUtils.hasText(parameters?.bidResponse)
            // Applied before the request is built, and on the GAM path too, so even a GAM load can
            // change the app-wide mute setting.
            applyMuteSetting(parameters?.serverParameters)

            val adUnitId = adapter?.adUnitId.toString()
            val request=if(adapter?.partner.equals("GAM", ignoreCase = true)){
                val placementId = adData.placementId?.toString()

                AdRequestFactory.createGamRequest(context, placementId)
            }else {
                buildAdRequest(
                    hasBidResponse = hasBidResponse,
                    adFormat = IxveTiaAdFormat.INTERSTITIAL,
                    parameters = parameters,
                    context = context
                )
            }
            InterstitialAd.load(
                context,
                adUnitId,
                request,
                object : InterstitialAdLoadCallback() {

                    override fun onAdLoaded(ad: InterstitialAd) {
                        // Replaces any interstitial held from an earlier load; that ad can no
                        // longer be shown through this manager.
                        this@AdMobManager.interstitialAd = ad

                        val responseId: String? = ad.responseInfo.responseId

                        // Fires for each paid event of this ad and sends the SDK's micros value
                        // unchanged as revenue, so 1500 micros is reported as 1500.
                        ad.setOnPaidEventListener { value ->
                            val valueMicros = value.valueMicros

                            apiUtils.callImpressionRequestAPI(
                                applicationInfo = adData.appId.toString(),
                                resulted_partner_id = adapter?.adapterId.toString(),
                                refId = adData.placementId.toString(),
                                adFormat = "Interstitial",
                                presentedEvent = "revenue",
                                creativeType = "",
                                resultedPartner = adapter?.partner.toString(),
                                status = "SUCCESS",
                                requestId = adData.requestId.toString(),
                                versionId = adData.versionId.toString(),
                                responseId = ad.responseInfo.responseId.toString(),
                                adapterName = adapterName,
                                sdkVersion = sdkVersion,
                                revenue = valueMicros ,
                                country = country,
                                sizeId = "",
                                adPartner
                            )
                        }
                        apiUtils.callImpressionRequestAPI(
                            adData.appId.toString(), adapter?.adapterId.toString(), adData.placementId.toString(),
                            "Interstitial", "onAdLoaded", "", adapter?.partner.toString(), "SUCCESS",
                            adData.requestId.toString(), adData.versionId.toString(), responseId.toString(),
                            adapterName, sdkVersion, 0L, country, "", adPartner
                        )

                        // The callback is attached before the listener hears of the load, so a
                        // show started from onInterstitialAdLoaded already has it in place.
                        interstitialAd?.fullScreenContentCallback =
                            InterstitialCallback(
                                adData,
                                listener,
                                adapter?.adapterId.toString(),
                                adapter?.partner.toString(),
                                adapterValue = adapterName,
                                responseId,
                                sdkVersion,
                                country,
                                "",
                                adPartner
                            )


                        // The creative id bundle is passed only when the response id has text;
                        // otherwise the no-argument callback is used.
                        if (IxveTiaAdUtils.hasText(responseId)) {
                            val extraInfo = Bundle(1).apply {
                                putString("creative_id", responseId)
                            }
                            listener.onInterstitialAdLoaded(extraInfo)
                        }

                        else {
                            listener.onInterstitialAdLoaded()
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // A failed load also drops an earlier ad still held, so a later show
                        // reports not ready until another load succeeds.
                        this@AdMobManager.interstitialAd = null

                        apiUtils.callImpressionRequestAPI(
                            adData.appId.toString(), adapter?.adapterId.toString(), adData.placementId.toString(),
                            "Interstitial", "onAdFailedToLoad", loadAdError.message, adapter?.partner.toString(),
                            "SUCCESS", adData.requestId.toString(), adData.versionId.toString(), "",
                            adapterName, sdkVersion, 0L, country, "", adPartner
                        )

                        listener.onInterstitialAdLoadFailed(
                            IxveTiaAdapterError(
                                204,
                                loadAdError.message
                            )
                        )
                    }
                }
            )
        } catch (e: Exception) {
            // Reports synchronous exceptions with code 0 and the exception message, or SDK error
            // when the message is null.
            listener.onInterstitialAdLoadFailed(
                IxveTiaAdapterError(
                    errorCode = 0,
                    errorMessage = e.message ?: "SDK error"
                )
            )
        }
    }

    /**
     * Clears the manager's interstitial, while it is still this callback's ad, on dismissal and on
     * a failed show, so a later show request reports AD_NOT_READY until a new load completes.
     */
    private inner class InterstitialCallback(
        private val adData: AdData,
        private val listener: IxveTiaInterstitialAdapterListener,
        private val adapterId: String,
        private val partner: String,
        private val adapterValue: String,
        private val responseId: String?,
        private val sdkVersion: String,
        private val country: String,
        private val sizeId: String,
        private val adPartner:String,
    ) : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            // Set the ad to null to indicate that the ad is no longer available, unless a later
            // load has already put a new ad there.
            if (interstitialAd?.fullScreenContentCallback === this) interstitialAd = null
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Interstitial",
                "onAdDismissedFullScreenContent", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterValue, sdkVersion, 0L, country, sizeId, adPartner
            )


            // The field is cleared and the report sent before the listener runs, so a show
            // requested from onInterstitialAdHidden already reports not ready.
            listener.onInterstitialAdHidden()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Set the ad reference to null so you don't show the ad a second time; a newer ad stays.
            if (interstitialAd?.fullScreenContentCallback === this) interstitialAd = null
            val adapterError = IxveTiaAdapterError(
                IxveTiaAdapterError.AD_DISPLAY_FAILED,
                adError.code,
                adError.message
            )
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Interstitial",
                "onAdFailedToShowFullScreenContent", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterValue, sdkVersion, 0L, country, sizeId, adPartner
            )


            listener.onInterstitialAdDisplayFailed(adapterError)
        }


        /**
         * Showing is only reported; the listener learns of display from onAdImpression.
         */
        override fun onAdShowedFullScreenContent() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Interstitial",
                "onAdShowedFullScreenContent", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterValue, sdkVersion, 0L, country, sizeId, adPartner
            )

        }

        override fun onAdImpression() {

            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Interstitial",
                "onAdImpression", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterValue, sdkVersion, 0L, country, sizeId, adPartner
            )
            listener.onInterstitialAdDisplayed()
        }

        override fun onAdClicked() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Interstitial",
                "onAdClicked", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterValue, sdkVersion, 0L, country, sizeId, adPartner
            )
            listener.onInterstitialAdClicked()
        }
    }

    /**
     * Starts a native load through an AdLoader whose single NativeAdListener2 serves as both the
     * ad callback and the AdListener; the result reaches the listener from buildAndReportNativeAd.
     * On the GAM path a null context fails at context!!, and the catch turns that into a load
     * failure.
     */
    fun loadNativeAd(
        adData: AdData,
        parameters: IxveTiaAdapterResponseParameters,
        adapter: DataItem,
        context: Context?,
        listener: IxveTiaNativeAdAdapterListener,
        adapterName: String,
        sdkVersion:String,
        country:String,
        adPartner:String,
    ) {
        try {

            val loadStartTime = System.currentTimeMillis()
            val hasBidResponse = IxveTiaAdUtils.hasText(parameters.bidResponse)
            val adUnitId = adapter.adUnitId.toString()

            val request=if(adapter.partner.equals("GAM", ignoreCase = true)){
                val placementId = adData.placementId?.toString()
                AdRequestFactory.createGamRequest(context!!, placementId)
            }else{
                buildAdRequest(
                    hasBidResponse = hasBidResponse,
                    adFormat = IxveTiaAdFormat.NATIVE,
                    parameters = parameters,
                    context = context
                )
            }

            val optionsBuilder = NativeAdOptions.Builder()
                .setAdChoicesPlacement(getAdChoicesPlacement(parameters))

            val serverParams = parameters.serverParameters
            val template = ServerParams.getString("template", "", serverParams)


            // Multiple images are requested only when the template server parameter contains
            // medium; a null template counts as no.
            val requestMultipleImages = template?.contains("medium") == true
            optionsBuilder.setRequestMultipleImages(requestMultipleImages)





            val adapterId= adapter.adapterId.toString();
            val partnerName= adapter.partner.toString();
            // The native ad the manager already holds, from an earlier load, supplies the starting
            // response id; on a first load it is null.
            val responseId=if(nativeAd!=null) {
                nativeAd?.responseInfo?.responseId
            }else{
                null
            }
            val nativeAdListener =
                NativeAdListener2(
                    parameters = parameters,
                    context = context,
                    listener = listener,
                    adData = adData,
                    adapterName = adapterName,
                    sdkVersion = sdkVersion,
                    country = country,
                    adPartner =adPartner,
                    resultedPartner = adapter,
                    adapterId = adapterId,
                    partnerName=partnerName,
                    responseId = responseId,


                )

            // With a null context no loader is built, so loadAd is skipped and no request is made.
            val adLoader = context?.let {
                AdLoader.Builder(it, adUnitId)
                    .withNativeAdOptions(optionsBuilder.build())
                    .forNativeAd(nativeAdListener)
                    .withAdListener(nativeAdListener)
                    .build()
            }

            adLoader?.loadAd(request)

        } catch (e: Exception) {
            listener.onNativeAdLoadFailed(
                IxveTiaAdapterError(
                    errorCode = 0,
                    errorMessage = e.message ?: "SDK error"
                )
            )
        }
    }

    /**
     * Binds the held native ad into host views. A IxveTiaNativeAdView is wrapped as a whole; any
     * other container is matched by view tags.
     */
    private inner class NativeAdWrapper(
        builder: IxveTiaNativeAd.Builder
    ) : IxveTiaNativeAd(builder) {

        /**
         * Returns false when the manager holds no native ad or when any step throws, and true once
         * the ad is bound.
         */
        override fun prepareForInteraction(
            clickableViews: List<View>,
            container: ViewGroup
        ): Boolean {
            val localNativeAd = this@AdMobManager.nativeAd ?: return false

            return try {
                // A new NativeAdView is built on every call, in the container's context.
                val adView = NativeAdView(container.context)

                // If the container is a specialized parent (like IxveTiaNativeAdView), we handle it as a whole.
                if (container is IxveTiaNativeAdView) {
                    // The host's main view is moved rather than copied: it is detached from the
                    // container and placed inside the NativeAdView, which then takes its place, so
                    // the asset views assigned next sit inside the NativeAdView.
                    val childView = container.mainView
                    container.removeView(childView)
                    adView.addView(childView)

                    container.addView(adView)

                    adView.iconView = container.iconView
                    adView.headlineView = container.titleView
                    adView.advertiserView = container.advertiserView
                    adView.bodyView = container.bodyView
                    adView.callToActionView = container.callToActionView

                    // A MediaView gets the held ad's media content and is registered as the media
                    // view, an ImageView is registered as the image view, and any other view or
                    // null is not registered.
                    val mediaView = fetchMediaView()
                    if (mediaView is MediaView) {
                        localNativeAd.mediaContent?.let { mediaContent ->
                            mediaView.setMediaContent(mediaContent)
                        }
                        adView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        adView.imageView = mediaView
                    }
                    // In both branches, setNativeAd is called only after every asset view has been
                    // assigned.
                    adView.setNativeAd(localNativeAd)
                } else {
                    var mediaContentViewContainer: ViewGroup? = null
                    var mediaContentView: View? = null

                    // Views without a tag are skipped, and a non-Int tag gives null, which matches
                    // no case; a later view with the same tag replaces an earlier one.
                    for (view in clickableViews) {
                        val tag = view.tag ?: continue
                        val tagValue = tag as? Int
                        when (tagValue) {
                            TAG_TITLE -> adView.headlineView = view
                            TAG_MEDIA_VIEW_CONTAINER -> {
                                mediaContentView = fetchMediaView()
                                // A tagged view that is not a ViewGroup still triggers the media
                                // view fetch, but the outer container is then used in its place.
                                mediaContentViewContainer = view as? ViewGroup
                            }
                            TAG_ICON_IMAGE -> adView.iconView = view
                            TAG_BODY -> adView.bodyView = view
                            TAG_CALL_TO_ACTION -> adView.callToActionView = view
                            TAG_ADVERTISER -> adView.advertiserView = view
                        }
                    }

                    val finalContainer = mediaContentViewContainer ?: container
                    // RelativeLayout and FrameLayout containers take a match-parent child
                    // directly; any other container gets the NativeAdView measured and laid out at
                    // the container's current size first.
                    val isContainerRelativeOrFrame = finalContainer is RelativeLayout || finalContainer is FrameLayout

                    // Runs only when a view tagged as the media container was found. A View can
                    // have only one parent, so the media view is detached from its current one
                    // before it is added.
                    mediaContentView?.let { mediaView ->
                        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                        if (mediaView is MediaView) {
                            localNativeAd.mediaContent?.let {
                                mediaView.setMediaContent(it)
                            }
                        }
                        // -1 in both positions is the match-parent value, so the media view fills
                        // the NativeAdView.
                        adView.addView(mediaView, ViewGroup.LayoutParams(-1, -1))

                        if (mediaView is MediaView) {
                            adView.mediaView = mediaView
                        } else if (mediaView is ImageView) {
                            adView.imageView = mediaView
                        }
                    }
                    adView.setNativeAd(localNativeAd)

                    if (isContainerRelativeOrFrame) {
                        finalContainer.addView(adView, ViewGroup.LayoutParams(-1, -1))
                    } else {
                        // A 1080 by 600 container gets the NativeAdView measured exactly at 1080
                        // by 600 and laid out at 0,0; a container not yet laid out gives 0 by 0.
                        val width = finalContainer.width
                        val containerHeight = finalContainer.height
                        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        val heightSpec = View.MeasureSpec.makeMeasureSpec(containerHeight, View.MeasureSpec.EXACTLY)
                        adView.measure(widthSpec, heightSpec)
                        adView.layout(0, 0, width, containerHeight)

                        finalContainer.addView(adView)
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        fun fetchMediaView(): View? {
            return mediaView
        }
    }

    /**
     * Serves as both the native-ad callback and the AdListener for one load. Reports carry the
     * loaded ad's response id (the one given at construction until the ad arrives), except the
     * impression report.
     */
    abstract class NativeAdListener(
        parameters: IxveTiaAdapterResponseParameters,
        private val context: Context?,
        private val listener: IxveTiaNativeAdAdapterListener,
        private val adData: AdData,
        private val adapterId: String,
        private val partner: String,
        private var responseId: String?,
        private val adapterName: String,
        private val sdkVersion: String,
        private val country: String,
        private val sizeId: String,
        private val adPartner: String,

        ) : AdListener(), NativeAd.OnNativeAdLoadedListener {
        // Nested, not inner, so listeners outside this file can extend it: it reaches the manager
        // through getInstance() and reports through its own ApiUtils.
        private val apiUtils = ApiUtils()

        /**
         * Converts the SDK's native ad into an IxveTiaNativeAd through its builder, setting only
         * the assets the ad has, and reports it to the load's listener; any exception becomes a
         * load failure with UNSPECIFIED. onNativeAdLoaded hands it to runOnMainThread because it
         * creates views.
         */
        private fun buildAndReportNativeAd(
            gadNativeAd: NativeAd,
            adListener: NativeAdListener,
            adManager: AdMobManager
        ) {
            try {
                var adChoicesFrameLayout: FrameLayout? = null

                val adChoicesInfo = gadNativeAd.adChoicesInfo
                // The Ad label is built only when the ad has AdChoices info and a context is
                // available; it is placed at the top end, 4 dp below the top.
                if (adChoicesInfo != null && adListener.context != null) {
                    adChoicesFrameLayout = FrameLayout(adListener.context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.TOP or Gravity.END
                            topMargin = IxveTiaAdUtils.dpToPx(context, 4)
                        }
                        addView(
                            TextView(context).apply {
                                text = "Ad"
                                setTextColor(Color.WHITE)
                                textSize = 10f
                                setPadding(
                                    IxveTiaAdUtils.dpToPx(context, 4), IxveTiaAdUtils.dpToPx(context, 2),
                                    IxveTiaAdUtils.dpToPx(context, 4), IxveTiaAdUtils.dpToPx(context, 2)
                                )
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    cornerRadius = IxveTiaAdUtils.dpToPx(context, 2).toFloat()
                                    setColor(Color.parseColor("#CC000000"))
                                }
                                gravity = Gravity.CENTER
                            }
                        )
                    }
                }

                var hasVideo = false
                var mainImageView: View? = null
                var mainImageResource: Drawable? = null
                var aspectRatio = 0.0f

                val gadMediaContent = gadNativeAd.mediaContent
                // With media content and a context, a MediaView carries that content and supplies
                // the main image, aspect ratio and video flag. Media content with a null context
                // leaves all four unset and also skips the image branch.
                if (gadMediaContent != null) {
                    if (adListener.context != null) {
                        mainImageView = MediaView(adListener.context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            setMediaContent(gadMediaContent)
                        }
                        mainImageResource = gadMediaContent.mainImage
                        aspectRatio = gadMediaContent.aspectRatio
                        hasVideo = gadMediaContent.hasVideoContent()
                    }
                } else {
                    // Without media content only the first image is considered, and a null
                    // drawable there leaves the main image unset; its ratio is width over height,
                    // so 1200 by 600 gives 2.0.
                    val images = gadNativeAd.images
                    if (images.isNotEmpty()) {
                        val drawable = images[0].drawable
                        if (drawable != null) {
                            mainImageView = ImageView(adListener.context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                setImageDrawable(drawable)
                            }
                            mainImageResource = drawable
                            aspectRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                        }
                    }
                }

                // Icon from drawable or uri
                var adIconImage: IxveTiaNativeAd.IxveTiaNativeAdImage? = null
                val icon = gadNativeAd.icon
                // A drawable icon is preferred over a uri; an icon with neither gets no icon
                // image.
                if (icon?.drawable != null) {
                    adIconImage = IxveTiaNativeAd.IxveTiaNativeAdImage(icon.drawable!!)
                } else if (icon?.uri != null) {
                    adIconImage = IxveTiaNativeAd.IxveTiaNativeAdImage(icon.uri!!)
                }

                // Assemble the final ad object

                val builder = IxveTiaNativeAd.Builder()


                val tAdFormat= IxveTiaAdFormat.NATIVE
                val hasVideoContent = hasVideo
                builder.setAdFormat(tAdFormat)
                builder.setHasVideoContent(hasVideoContent)

                if (adChoicesFrameLayout != null) {
                    val adChoiceViews = adChoicesFrameLayout
                    builder.setAdChoise(adChoiceViews)
                }

                // Each optional asset is set only when present, so the builder keeps its own
                // values for the missing ones.
                val adTitle = gadNativeAd.headline
                if (adTitle != null) {
                    builder.setTitle(adTitle)
                }

                val adAdvertiser = gadNativeAd.advertiser
                if (adAdvertiser != null) {
                    builder.setAdvertiser(adAdvertiser)
                }

                val body = gadNativeAd.body
                if (body != null) {
                    builder.setBody(body)
                }

                val callToAction = gadNativeAd.callToAction
                if (callToAction != null) {
                    builder.setCallToAction(callToAction)
                }

                val starRating = gadNativeAd.starRating
                if (starRating != null) {
                    builder.setStarRating(starRating)
                }

                val store = gadNativeAd.store
                if (store != null) {
                    builder.setStore(store)
                }

                val price = gadNativeAd.price
                if (price != null) {
                    builder.setPrice(price)
                }

                if (adIconImage != null) {
                    builder.setIcon(adIconImage)
                }

                if (mainImageResource != null) {
                    builder.setMainImage(IxveTiaNativeAd.IxveTiaNativeAdImage(mainImageResource))
                }

                if (mainImageView != null) {
                    builder.setMediaView(mainImageView)
                }

                // The 0 left when no media was found is not passed on.
                if (aspectRatio > 0.0f) {
                    builder.setMediaContentAspectRatio(aspectRatio)
                }



                // The wrapper is created on the manager fetched in onNativeAdLoaded, so it later
                // binds that manager's held nativeAd.
                val appLovinNativeAd = adManager.NativeAdWrapper(builder)
                val creativeId = gadNativeAd.responseInfo?.responseId
                // creative_id is put into the bundle even when the response id is null.
                val extraInfo = Bundle().apply {
                    putString("creative_id", creativeId)
                }

                adListener.listener.onNativeAdLoaded(appLovinNativeAd, extraInfo)
            } catch (e: Exception) {
                adListener.listener.onNativeAdLoadFailed(IxveTiaAdapterError.UNSPECIFIED)
            }
        }

        /**
         * Stores the ad on the singleton before the build is scheduled, so the wrapper finds it
         * once prepareForInteraction is called; a later load overwrites it.
         */
        override fun onNativeAdLoaded(gadNativeAd: NativeAd) {
            // Store the ad on the manager
            getInstance().nativeAd = gadNativeAd
            responseId = gadNativeAd.responseInfo?.responseId

            // Capture 'this' (the listener) and the manager for the UI thread
            val adListener = this
            val adManager = getInstance()

            // Run the ad creation on the main thread
            IxveTiaAdUtils.runOnMainThread {
                buildAndReportNativeAd(gadNativeAd, adListener, adManager)
            }
        }

        /**
         * Clicks are reported under the event name nativeAdDidRecordClick and forwarded to the
         * listener; closed, opened and swipe-click events below are only reported.
         */
        override fun onAdClicked() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Native",
                "nativeAdDidRecordClick", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
            listener.onNativeAdClicked()
        }

        override fun onAdClosed() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Native",
                "onAdClosed", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
        }

        /**
         * Forwarded with a null argument. The report's response id comes from the singleton's
         * displayedNativeAd, not from this listener, and is the text null while that field is
         * empty.
         */
        override fun onAdImpression() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Native",
                "onAdImpression", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), getInstance().displayedNativeAd?.responseInfo?.responseId.toString(),
                adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
            listener.onNativeAdDisplayed(null)
        }

        override fun onAdOpened() {
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Native",
                "onAdOpened", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
        }

        override fun onAdSwipeGestureClicked() {
            super.onAdSwipeGestureClicked()
            apiUtils.callImpressionRequestAPI(
                adData.appId.toString(), adapterId, adData.placementId.toString(), "Native",
                "onAdSwipeGestureClicked", "", partner, "SUCCESS", adData.requestId.toString(),
                adData.versionId.toString(), responseId.toString(), adapterName, sdkVersion, 0L, country, sizeId, adPartner
            )
        }
    }

    // Separate listener for Native Ad
    private inner class NativeAdListener2(
        parameters: IxveTiaAdapterResponseParameters,
        context: Context?,
        listener: IxveTiaNativeAdAdapterListener,
        adData: AdData,
        adapterName: String,
        sdkVersion: String,
        country: String,
        adPartner: String,
        resultedPartner: DataItem,
        adapterId: String,
        partnerName: String,
        responseId: String?
    ) : NativeAdListener(
        parameters, context, listener, adData, adapterId, partnerName, responseId, adapterName, sdkVersion, country, "", adPartner
    )

    /**
     * Mirrors loadInterstitialAd: the asynchronous load sets rewardedAd and its RewardedCallback
     * in onAdLoaded, so showRewardedAd must wait until the listener is told the ad loaded.
     * Exceptions thrown during setup become a load failure with code 0.
     */
    fun loadRewardedAd(
        adData: AdData,
        parameters: IxveTiaAdapterResponseParameters?,
        adapter: DataItem,
        context: Context,
        listener: IxveTiaRewardedAdapterListener,
        adapterName: String,
        sdkVersion:String,
        country:String,
        adPartner:String,
    ) {
        try {
            val loadStartTime = System.currentTimeMillis()
            val hasBidResponse = IxveTiaAdUtils.hasText(parameters?.bidResponse)
            applyMuteSetting(parameters?.serverParameters)
            val adUnitId = adapter.adUnitId.toString()
            val request=if(adapter.partner.equals("GAM", ignoreCase = true)){
                val placementId = adData.placementId?.toString()

                AdRequestFactory.createGamRequest(context, placementId)
            }else {
                buildAdRequest(
                    hasBidResponse = hasBidResponse,
                    adFormat = IxveTiaAdFormat.REWARDED,
                    parameters = parameters,
                    context = context
                )
            }


            RewardedAd.load(
                context,
                adUnitId,
                request,
                object : RewardedAdLoadCallback() {

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // A failed load also drops an earlier rewarded ad still held, so a later
                        // show reports not ready.
                        this@AdMobManager.rewardedAd = null

                        apiUtils.callImpressionRequestAPI(
                            applicationInfo = adData.appId.toString(),
                            resulted_partner_id = adapter.adapterId.toString(),
                            refId = adData.placementId.toString(),
                            adFormat = "Rewarded",
                            presentedEvent = "onAdFailedToShowFullScreenContent",
                            creativeType = loadAdError.message,
                            resultedPartner = adapter.partner.toString(),
                            status = "SUCCESS",
                            requestId = adData.requestId.toString(),
                            versionId = adData.versionId.toString(),
                            responseId = "",
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            revenue = 0,
                            country = country,
                            sizeId = "",
                            adPartner
                        )

                        listener.onRewardedAdLoadFailed(
                            IxveTiaAdapterError(
                                204,
                                loadAdError.message
                            )
                        )
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        // Replaces any rewarded ad held from an earlier load.
                        this@AdMobManager.rewardedAd = ad

                        // Fires for each paid event of this ad and sends the SDK's micros value
                        // unchanged as revenue.
                        ad.setOnPaidEventListener { value ->
                            val valueMicros = value.valueMicros

                            apiUtils.callImpressionRequestAPI(
                                applicationInfo = adData.appId.toString(),
                                resulted_partner_id = adapter.adapterId.toString(),
                                refId = adData.placementId.toString(),
                                adFormat = "Rewarded",
                                presentedEvent = "revenue",
                                creativeType = "",
                                resultedPartner = adapter.partner.toString(),
                                status = "SUCCESS",
                                requestId = adData.requestId.toString(),
                                versionId = adData.versionId.toString(),
                                responseId = ad.responseInfo.responseId.toString(),
                                adapterName = adapterName,
                                sdkVersion = sdkVersion,
                                revenue = valueMicros ,
                                country = country,
                                sizeId = "",
                                adPartner
                            )
                        }
                        apiUtils.callImpressionRequestAPI(
                            applicationInfo = adData.appId.toString(),
                            resulted_partner_id = adapter.adapterId.toString(),
                            refId = adData.placementId.toString(),
                            adFormat = "Rewarded",
                            presentedEvent = "onAdLoaded",
                            creativeType = "",
                            resultedPartner = adapter.partner.toString(),
                            status = "SUCCESS",
                            requestId = adData.requestId.toString(),
                            versionId = adData.versionId.toString(),
                            responseId = ad.responseInfo.responseId.toString(),
                            adapterName = adapterName,
                            sdkVersion = sdkVersion,
                            revenue = 0,
                            country = country,
                            sizeId = "",
                            adPartner
                        )


                        // Kept on the manager as well as on the ad; the show hands the ad's callback
                        // to onRewardEarned. It is set when the load completes, before any show, so a
                        // reward earned on screen always has a callback to mark.
                        rewardedCallback = RewardedCallback(listener,adData,adapter.adapterId.toString(),adapter.partner.toString(),ad.responseInfo.responseId,adapterName,sdkVersion,country,"",adPartner)
                        ad.fullScreenContentCallback =  rewardedCallback

                        val responseId = ad.responseInfo.responseId

                        if (IxveTiaAdUtils.hasText(responseId)) {
                            val extraInfo = Bundle(1).apply {
                                putString("creative_id", responseId)
                            }

                            listener.onRewardedAdLoaded()
                        }
                        else {
                            listener.onRewardedAdLoaded()
                        }
                    }
                }
            )
        } catch (e: Exception) {
            listener.onRewardedAdLoadFailed(

                IxveTiaAdapterError(
                    errorCode = 0,
                    errorMessage = e.message ?: "SDK error"
                )
            )
        }
    }

    /**
     * One instance per loaded rewarded ad: it records whether that ad earned a reward and, on
     * dismissal, passes the manager's latest reward to the listener.
     */
    private inner class RewardedCallback(
        private val listener: IxveTiaRewardedAdapterListener,
        private val adData: AdData,
        private val adapterId: String,
        private val partner: String,
        private val responseId: String?,
        private val adapterName: String,
        private val sdkVersion:String,
        private val country:String,
        private val sizeId:String,
        private val adPartner:String,

        ) : FullScreenContentCallback() {

        /**
         * Set only through setRewarded, which onRewardEarned calls; it is never reset, because
         * show clears the ad, so each instance serves one showing.
         */
        private var rewarded = false

        // Method to mark the ad as rewarded when the user reaches the necessary conditions
        fun setRewarded(isRewarded: Boolean) {
            rewarded = isRewarded
        }

        override fun onAdDismissedFullScreenContent() {
            // Set the ad to null to indicate that the ad is no longer available, unless a later
            // load has already put a new ad there.
            if (rewardedAd?.fullScreenContentCallback === this) rewardedAd = null



            // Check if the user was rewarded during the ad view
            if (rewarded) {
                // The reward goes to the listener before onRewardedAdHidden, so the listener sees
                // it first; a dismissal without an earned reward passes none.
                val reward = createReward()
                listener.onUserRewarded(reward)
            }



            apiUtils.callImpressionRequestAPI(
                applicationInfo = adData.appId.toString(),
                resulted_partner_id = adapterId,
                refId = adData.placementId.toString(),
                adFormat = "Rewarded",
                presentedEvent = "onAdDismissedFullScreenContent",
                creativeType = "",
                resultedPartner = partner,
                status = "SUCCESS",
                requestId = adData.requestId.toString(),
                versionId = adData.versionId.toString(),
                responseId = responseId.toString(),
                adapterName = adapterName,
                sdkVersion = sdkVersion,
                revenue = 0,
                country = country,
                sizeId = sizeId,
                adPartner
            )


            listener.onRewardedAdHidden()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Set the ad reference to null so you don't show the ad a second time; a newer ad stays.
            if (rewardedAd?.fullScreenContentCallback === this) rewardedAd = null
            val adapterError = IxveTiaAdapterError(
                IxveTiaAdapterError.AD_DISPLAY_FAILED,
                adError.code,
                adError.message
            )



            apiUtils.callImpressionRequestAPI(
                applicationInfo = adData.appId.toString(),
                resulted_partner_id = adapterId,
                refId = adData.placementId.toString(),
                adFormat = "Rewarded",
                presentedEvent = "onAdFailedToShowFullScreenContent",
                creativeType = adError.message,
                resultedPartner = partner,
                status = "SUCCESS",
                requestId = adData.requestId.toString(),
                versionId = adData.versionId.toString(),
                responseId = responseId.toString(),
                adapterName = adapterName,
                sdkVersion = sdkVersion,
                revenue = 0,
                country = country,
                sizeId = sizeId,
                adPartner
            )

            listener.onRewardedAdDisplayFailed(adapterError)
        }


        /**
         * Showing is only reported; the listener learns of display from onAdImpression.
         */
        override fun onAdShowedFullScreenContent() {
            apiUtils.callImpressionRequestAPI(
                applicationInfo = adData.appId.toString(),
                resulted_partner_id = adapterId,
                refId = adData.placementId.toString(),
                adFormat = "Rewarded",
                presentedEvent = "onAdShowedFullScreenContent",
                creativeType = "",
                resultedPartner = partner,
                status = "SUCCESS",
                requestId = adData.requestId.toString(),
                versionId = adData.versionId.toString(),
                responseId = responseId.toString(),
                adapterName = adapterName,
                sdkVersion = sdkVersion,
                revenue = 0,
                country = country,
                sizeId = sizeId,
                adPartner
            )

        }

        /**
         * The impression is what the listener receives as the rewarded ad being displayed.
         */
        override fun onAdImpression() {
            apiUtils.callImpressionRequestAPI(
                applicationInfo = adData.appId.toString(),
                resulted_partner_id = adapterId,
                refId = adData.placementId.toString(),
                adFormat = "Rewarded",
                presentedEvent = "onAdImpression",
                creativeType = "",
                resultedPartner = partner,
                status = "SUCCESS",
                requestId = adData.requestId.toString(),
                versionId = adData.versionId.toString(),
                responseId = responseId.toString(),
                adapterName = adapterName,
                sdkVersion = sdkVersion,
                revenue = 0,
                country = country,
                sizeId = sizeId,
                adPartner
            )
            listener.onRewardedAdDisplayed()
        }

        override fun onAdClicked() {

            apiUtils.callImpressionRequestAPI(
                applicationInfo = adData.appId.toString(),
                resulted_partner_id = adapterId,
                refId = adData.placementId.toString(),
                adFormat = "Rewarded",
                presentedEvent = "onAdClicked",
                creativeType = "",
                resultedPartner = partner,
                status = "SUCCESS",
                requestId = adData.requestId.toString(),
                versionId = adData.versionId.toString(),
                responseId = responseId.toString(),
                adapterName = adapterName,
                sdkVersion = sdkVersion,
                revenue = 0,
                country = country,
                sizeId = sizeId,
                adPartner
            )

            listener.onRewardedAdClicked()
        }
    }

    /**
     * Destroys and drops only the banner view; held interstitial, rewarded and native ads are left
     * as they are.
     */
    fun onDestroy() {

        adView?.destroy()
        adView = null
    }

    /**
     * The held ad is read inside the block given to runOnMainThread, so the ad shown is the one
     * held when the block runs, not when this method is called.
     */
    fun showInterstitialAd(
        parameters: IxveTiaAdapterResponseParameters?,
        activity: Activity,
        listener: IxveTiaInterstitialAdapterListener
    ) {
        val placementId = parameters?.thirdPartyAdPlacementId
        IxveTiaAdUtils.runOnMainThread {
            showInterstitialNow(activity, listener)

        }
    }
    /**
     * As in showInterstitialAd, the rewarded ad is read when the block runs; a load that completes
     * before then is the one shown.
     */
    fun showRewardedAd(
        parameters: IxveTiaAdapterResponseParameters?,
        activity: Activity,
        listener: IxveTiaRewardedAdapterListener
    ) {
        val placementId = parameters?.thirdPartyAdPlacementId

        IxveTiaAdUtils.runOnMainThread {
            showRewardedNow(activity, listener)

        }
    }


}
