package tech.jalvalor.altenia.ads

import banner.web.BannerWebView
import ads.bidding.BannerErrorLogger

import ads.bidding.BannerBidLoader
import ads.bidding.BannerWebViewInitializer
import ads.bidding.MrecEventListener

import cache.CachedBid

import app.webview.DefaultValues

import app.bidding.BidRequestManager

import network.BidApiService

import ads.util.AdErrorCode
import ads.util.TrackingHelper

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.Keep

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.altenia.AdSize
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.data.AdData
import tech.jalvalor.altenia.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.altenia.network.DataState

/**
 * Public view entry point for banner and MREC video ads.
 */
class CrackleRtbBannerView : FrameLayout {
    internal val requireConfigParams: Boolean

    /** Registered listener for ad lifecycle callbacks. */
    internal var listener: CrackleRtbBannerViewListener? = null

    /** Renderer used for standard banner creatives. */
    private var innerBanner: BannerWebView? = null

    /** Width of the layout in pixels at the time the ad was rendered. */
    internal var layoutWidth = -1

    /** Height of the layout in pixels at the time the ad was rendered. */
    internal var layoutHeight = -1

    /** Creative width in dp; -1 until a bid is handled. */
    internal var creativeWidth = -1

    /** Creative height in dp; -1 until a bid is handled. */
    internal var creativeHeight = -1

    /**
     * Minimum price a cached bid must reach to be used. Defaults to 0.
     */
    internal var floorPrice: Double = 0.0

    /** List of ad sizes supplied by the publisher. */
    internal val adSizes = ArrayList<AdSize>()

    /** Publisher-assigned ad unit identifier. */
    internal var adUnit = ""

    internal val pending = AtomicBoolean(false)
    internal val showRequested = AtomicBoolean(false)
    /**
     * Tag used in error logs, taken from the last cached bid's impression tracker.
     */
    internal var sdkTag = ""
    internal var demandPartner = ""
    /**
     * Markup of the last bid taken from the cache. The MREC renderer reads it for the VAST
     * document.
     */
    internal var adm = ""

    /** True when the current creative is rendered as a banner, false for MREC video. */
    internal val useBanner = AtomicBoolean(false)

    /** MREC video renderer. */
    private var mrecVideo: CrackleRtbMrecVideo? = null

    internal var response: DataState<String> = DataState()

    /** Preference key for the MREC video configuration. */
    internal val mrecVideoConfig: Preferences.Key<String> = stringPreferencesKey("mrec_video_config")

    @Keep
    constructor(
        context: Context,
        requireConfigParams: Boolean
    ) : super(context) {
        this.requireConfigParams = requireConfigParams
    }

    @Keep
    constructor(
        context: Context,
        attrs: AttributeSet,
        requireConfigParams: Boolean
    ) : super(context, attrs) {
        this.requireConfigParams = requireConfigParams
    }

    @Keep
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        requireConfigParams: Boolean
    ) : super(context, attrs, defStyleAttr) {
        this.requireConfigParams = requireConfigParams
    }

    /**
     * Passes the first unexpired cached bid that meets the floor price to
     * [revenueCallback]; otherwise loads bids from the network.
     *
     * @param revenueCallback Receives the selected [BidResponse].
     */
    fun requestBid(revenueCallback: (BidResponse) -> Unit) {
        // The checks run in this order, and each one reports a single error and returns without
        // touching the cache.
        if (!AlteNia.initialized.get()) {
            listener?.onAdLoadFailed(errorCode = AdErrorCode.NOT_INITIALIZED, null)
            return
        }

        if (adUnit.isEmpty()) {
            listener?.onAdLoadFailed(errorCode = AdErrorCode.EMPTY_AD_UNIT, null)
            return
        }

        if (adSizes.isEmpty()) {
            listener?.onAdLoadFailed(errorCode = AdErrorCode.NO_AD_SIZES, null)
            return
        }

        val now = System.currentTimeMillis()

        // The loop pops expired entries from the front of the cache and stops at the first live
        // one. If a read of the cache throws, it counts as an empty cache, so the bid is loaded
        // from the network.
        while (true) {
            val cache = TrackingHelper.eventLogger
            val count = try { cache.bids.size } catch (_: Throwable) { 0 }
            if (count <= 0) break
            val cached = try { cache.bids.firstOrNull() } catch (_: Throwable) { null } ?: break
            try {
                // `now` is captured once before the loop, so an entry that expires while the loop
                // runs still counts as live.
                if (now > cached.expiry) {
                    TrackingHelper.eventLogger.removeFirst()
                    continue
                } else {
                    val response = cached.response!!
                    val price = response.price ?: 0.0
                    if (price >= floorPrice) {
                        if (response.creativeType != null) {
                            // A non-null creativeType decides the renderer, and only the exact
                            // value "VAST" picks MREC video. Without it, markup containing "<VAST"
                            // (case-sensitive) picks video, and null or empty markup picks the
                            // banner.
                            useBanner.set(response.creativeType != "VAST")
                        } else {
                            val blob = response.adm
                            if (blob.isNullOrEmpty() || !blob.contains("<VAST")) {
                                useBanner.set(true)
                            } else {
                                useBanner.set(false)
                            }
                        }

                        demandPartner = response.demandPartner ?: ""

                        // When impressionTracker is null, toString() on the null result gives the
                        // text "null", so sdkTag is never empty after this line.
                        sdkTag = response.impressionTracker?.let {
                            TrackingHelper.extractImpressionId(it)
                        }.toString()

                        // Logging is enabled only when logEnabled is exactly 1, and any other
                        // value turns it off.
                        BidRequestManager.enabled.set(response.logEnabled == 1)

                        // The entry is removed before the callback runs, so a cached bid is handed
                        // out at most once. The callback then runs on the caller's thread.
                        TrackingHelper.eventLogger.removeFirst()
                        adm = response.adm ?: ""
                        revenueCallback.invoke(response)
                        return
                    } else {
                        // The best cached bid is below the floor: load from the network instead
                        break
                    }
                }
            } catch (exception: Throwable) {
                BidRequestManager.addErrorLog(
                    logTag = sdkTag,
                    errorMessage = "Sdk Ver: 2.2.29  Adm is $adm   Error is Issue popping from bnr cache list ${exception.message} ",
                    demandPartner = demandPartner
                )
                // An entry that failed before it was removed is dropped, so the loop moves on.
                if (TrackingHelper.eventLogger.bids.firstOrNull() === cached) TrackingHelper.eventLogger.removeFirst()
                continue
            }
        }
        // The network load runs on the IO scope, so requestBid returns before any network bid
        // reaches the callback.
        ThreadManager.sdkIOScope.launch {
            BannerBidLoader(
                view = this@CrackleRtbBannerView,
                callback = revenueCallback
            ).load()
        }

    }

    /**
     * Request a bid for the ad without immediately displaying it.
     */
    @Keep
    fun loadAd() {
        // With an empty callback, a selected cached bid is still removed from the cache but never
        // rendered.
        requestBid {}
    }

    /**
     * Requests a bid and renders it once it is received.
     */
    @Keep
    fun loadAndShowAd(publisherDeadlineMs: Long) {
        requestBid { handleBid(resp = it) }
    }

    /**
     * Sets the floor price.
     */
    @Keep
    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    /**
     * Sets the ad unit identifier.
     */
    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnit = adUnitId
    }

    /**
     * Adds the accepted ad sizes.
     *
     * @param sizes List of [AdSize] instances representing the allowed
     *              banner dimensions.
     */
    @Keep
    fun setAdSizes(sizes: List<AdSize>) {
        // Sizes accumulate across calls, and duplicates are kept.
        this.adSizes.addAll(sizes)
    }

    /**
     * Sets the listener for ad lifecycle callbacks.
     */
    @Keep
    fun setListener(crackleRtbBannerViewListener: CrackleRtbBannerViewListener) {
        this.listener = crackleRtbBannerViewListener
    }

    /**
     * Renders a bid response given as JSON.
     */
    @Keep
    fun showAd(ad: String) {
        try {
            // A malformed JSON string is only logged, and no listener callback is made.
            val resp = BidApiService.json.decodeFromString(BidResponse.serializer(), ad)
            handleBid(resp = resp)
        }catch (exception: Throwable){
            BidRequestManager.addErrorLog(
                logTag = exception.message.toString(),
                errorMessage = exception.toString(),
                demandPartner = "RENDERING_CACHE_BANNER_EXCEPTION"
            )
        }
    }

    /**
     * Creates the banner renderer with the provided creative dimensions.
     * @param resp The bid response.
     */
    private fun createBannerView(resp: BidResponse) {
        try {
            // These fallbacks match the 300x250 defaults in handleBid.
            innerBanner = BannerWebView(
                context,
                resp.creativeWidth?.toFloat() ?: 300f,
                resp.creativeHeight?.toFloat() ?: 250f,
                null,
                0
            )
        } catch (exception: Throwable) {
            listener?.onAdLoadFailed(
                errorCode = AdErrorCode.CREATION_FAILED,
                resp.coreConfigParams
            )
            BidRequestManager.addErrorLog(
                logTag = exception.message.toString(),
                errorMessage = exception.toString(),
                demandPartner = resp.demandPartner ?: ""
            )
        }
    }

    /**
     * Initializes the MREC video renderer.
     * @param resp The bid response.
     */
    private fun createMrecVideo(resp: BidResponse) {
        try {
            mrecVideo = CrackleRtbMrecVideo(context)
        } catch (exception: Throwable) {
            listener?.onAdLoadFailed(
                errorCode = AdErrorCode.CREATION_FAILED,
                resp.coreConfigParams
            )
            BidRequestManager.addErrorLog(
                logTag = exception.message.toString(),
                errorMessage = exception.toString(),
                demandPartner = resp.demandPartner ?: ""
            )
        }
    }

    private fun postRenderBanner(resp: BidResponse) {
        // The renderers create and add views, so they are posted to the main thread.
        ThreadManager.runOnMainThread {
            renderBanner(resp)
        }
    }

    private fun postRenderMrec(resp: BidResponse) {
        ThreadManager.runOnMainThread {
            renderMrec(resp)
        }
    }

    private fun renderBanner(resp: BidResponse) {
        try {
            releaseRenderers()
            createBannerView(resp)
            val rawAdm = resp.adm ?: ""
            // Replace crypto.randomUUID() calls in the markup with a fixed UUID literal
            val macroSafeAdm = rawAdm.replace(
                Regex("crypto\\.randomUUID\\s*\\(\\s*\\)"),
                "\"${UUID.randomUUID()}\""
            )

            innerBanner?.adData = macroSafeAdm

            // The whole view is resized to the creative size in pixels and centred.
            val layoutParams = LayoutParams(
                TrackingHelper.dpToPx(
                    context,
                    creativeWidth.toFloat()
                ),
                TrackingHelper.dpToPx(
                    context,
                    creativeHeight.toFloat()
                ),
                Gravity.CENTER
            )
            this.layoutParams = layoutParams
            // These values are kept only for the log messages below.
            layoutWidth = this.layoutParams.width
            layoutHeight = this.layoutParams.height
            addView(innerBanner)

            // Success is reported once the view is added, before the WebView reports load finished
            // or failed. expiry defaults to 10800 when expiryTime is missing.
            listener?.onAdLoadSucceeded(
                adData = AdData(
                    cpm = resp.price ?: 0.0,
                    width = creativeWidth,
                    height = creativeHeight,
                    expiry = resp.expiryTime ?: 10800,
                    dpName = resp.demandPartner ?: "",
                    configParams = resp.coreConfigParams
                )
            )

            innerBanner?.setListener(BannerErrorLogger(this@CrackleRtbBannerView, resp, rawAdm))
            // A null privacyIconDisplay counts as false. Only the banner path can add the icon.
            val shouldPrivacy = resp.privacyIconDisplay == true
            if (shouldPrivacy) addPrivacyIcon()
        } catch (exception: Throwable) {
            BidRequestManager.addErrorLog(
                logTag = sdkTag,
                errorMessage = "Sdk Ver: 2.2.29 Adm is $adm w: $layoutWidth h: $layoutHeight cW: $creativeWidth cH:$creativeHeight" +
                        "RENDERING_BANNER_EXCEPTION Error is ${exception.message}",
                demandPartner = demandPartner
            )
            listener?.onAdFailedToDisplay()
        }
    }

    private fun renderMrec(resp: BidResponse) {
        try {
            releaseRenderers()
            createMrecVideo(resp)

            // Keep only the VAST document if the markup wraps it in other content
            val vastXml = (resp.adm ?: "").let {
                try {
                    Regex("<VAST[\\s\\S]*?</VAST>", RegexOption.IGNORE_CASE)
                        .find(it)?.value ?: it
                } catch (_: Throwable) { it }
            }

            // The fallback applies only when renderingParams is null.
            val deviceCfg = resp.renderingParams?.toString() ?: DefaultValues.defaultRenderingParams
            try {
                val parsed = JSONObject(deviceCfg)
                // optString returns "" for a missing key, so only the literal string "true" starts
                // the background initializer. Rendering goes on at once with deviceCfg and does
                // not wait for it. Parse failures are ignored.
                if (parsed.optString("is_default_config") == "true") {
                    ThreadManager.sdkIOScope.launch {
                        BannerWebViewInitializer(
                            view = this@CrackleRtbBannerView,
                            adm = deviceCfg
                        ).initialize()
                    }
                }
            } catch (_: Throwable) { /* ignore */ }

            addView(mrecVideo)
            mrecVideo?.listener = MrecEventListener(this, resp, vastXml)
            mrecVideo?.loadAd(
                adm = vastXml,
                adWidth = creativeWidth,
                adHeight = creativeHeight,
                config = deviceCfg,
                bidId = sdkTag,
                demandPartner = demandPartner
            )
        } catch (exception: Throwable) {
            BidRequestManager.addErrorLog(
                logTag = sdkTag,
                errorMessage = "RENDERING_MREC_EXCEPTIONAdm is $adm w: $layoutWidth h: $layoutHeight cW: $creativeWidth cH:$creativeHeight Error is ${exception.message}",
                demandPartner = demandPartner
            )
            listener?.onAdFailedToDisplay()
        }
    }

    /**
     * Destroys and detaches the renderers of an earlier ad on this view, so a new render replaces
     * them instead of stacking a second one.
     */
    private fun releaseRenderers() {
        innerBanner?.destroyAd()
        mrecVideo?.destroy()
        innerBanner = null
        mrecVideo = null
        removeAllViews()
    }

    /**
     * Injects a privacy opt-out icon into the top-right corner of the banner.
     * The icon is still added if its image or click handler cannot be set up.
     */
    private fun addPrivacyIcon() {
        try {
            val privacyUrl = "https://privacy.example/ad-opt-out/" + TrackingHelper.ttIdQuery
            // The icon is 12 dp square, pinned top-end with zero margin.
            val size = TrackingHelper.dpToPx(context, 12f)
            val margin = TrackingHelper.dpToPx(context, 0f)
            val icon = ImageView(context)
            try {
                val bitmap = icon.context.assets.open("crackle_privacy.png").use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
                icon.setImageBitmap(bitmap)
                icon.scaleType = ImageView.ScaleType.FIT_CENTER

                val params = LayoutParams(size, size).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = margin
                    marginEnd = margin
                }
                icon.layoutParams = params

                icon.setOnClickListener {
                    openPrivacyUrl(privacyUrl, icon, it)
                }
            } catch (_: Throwable) { /* ignore */ }

            addView(icon)
        } catch (_: Throwable) { /* ignore */ }
    }

    /**
     * Opens the ad privacy URL.
     */
    private fun openPrivacyUrl(privacyUrl: String, icon: ImageView, view: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
            // NEW_TASK is needed when the view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            icon.context.startActivity(intent)
        } catch (_: Throwable) { /* ignore open failures */ }
    }

    /**
     * Caches every bid after the first one that has a non-zero price and markup.
     */
    internal fun cacheBids(resp: List<BidResponse>){
        try {
            val now = System.currentTimeMillis()
            // Index 0 is skipped, so only the second and later responses are cached. For example,
            // an expiryTime of 1800 seconds gives an expiry of now + 1,800,000 ms. A missing
            // expiryTime gives 3600 seconds.
            for (y in 1 until resp.size) {
                val duration = (resp[y].expiryTime?.toLong() ?: 3600) * 1000
                val expiryMillis = now + duration
                val cpm = resp[y].price
                val adm = resp[y].adm
                // A bid is cached only with a non-null, non-zero price and non-null markup. Empty
                // markup still passes.
                if (cpm != null &&
                    cpm != 0.0 &&
                    adm != null
                ) {
                    val cached = CachedBid(
                        response = resp[y],
                        expiry = expiryMillis
                    )
                    val cache = TrackingHelper.eventLogger
                    try {
                        cache.bids.add(cached)
                        // The new bid is appended at the last index and then sifted up so the heap
                        // order that removeFirst relies on still holds.
                        cache.heapifyUp(cache.bids.size - 1)
                    } catch (_: Throwable) { }
                }
            }
        }catch (_: Throwable){
        }
    }

    /**
     * Unified handler for bidding responses.
     * Takes a BidResponse, sets creative dims and chooses the renderer.
     * Errors are ignored.
     */
    internal fun handleBid(resp: BidResponse) {
        try {
            // Dimensions are in dp, defaulting to 300x250. They are set before the render is
            // posted so that the render reads them.
            creativeWidth = resp.creativeWidth ?: 300
            creativeHeight = resp.creativeHeight ?: 250
            // The renderer choice comes from useBanner as last set in requestBid. showAd does not
            // change it.
            if (useBanner.get()) {
                postRenderBanner(resp)
            } else {
                postRenderMrec(resp)
            }
        } catch (exception: Throwable) { }
    }


    /**
     * Destroys the active renderer and removes all views.
     */
    @Keep
    fun destroy() {
        try {
            // Only the renderer matching the current useBanner is destroyed. Both references are
            // cleared and all views removed either way.
            if(useBanner.get()) {
                innerBanner?.let {
                    it.destroyAd()
                }
            } else {
                mrecVideo?.let {
                    it.destroy()
                }
            }
            innerBanner = null
            mrecVideo = null
            removeAllViews()
        } catch (_: Throwable) {
        }
    }

    companion object {
        /** The unset value of the size fields (layoutWidth, creativeWidth, ...). */
        internal const val DEFAULT_INT = -1
    }
}
