package tech.jalvalor.s13

import M8.B_2
import M8.C_2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd
import tech.jalvalor.altenia.ads.CrackleRtbMrecVideo
import tech.jalvalor.altenia.data.AdDataFullScreen
import tech.jalvalor.altenia.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.altenia.listeners.CrackleRtbMrecListener

class ZZS13 : BaseAdapter() {
    override val name = "13"
    override suspend fun urlRequestCoroutine(url: String) {
        // Errors are swallowed, so a failed request never reaches the caller.
        try { ApiClient.request(url, "GET", null, null, null) } catch (_: Throwable) { }
    }

    fun clickWebViewClient(
        adViewListener: CrackleNewAdViewAdListener?,
        bidData: List<*>,
        context: Context,
        adListener: CrackleNewAdListener?
    ): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val requestUrl = request?.url.toString()
                if (adViewListener != null) {
                    adViewListener.onAdClicked()
                    // Tracking ping urls are separated by "~~~"
                    val pingUrls = bidData.getOrNull(1)?.toString()?.split("~~~")?.filter { !it.isBlank() } ?: emptyList()
                    for (pingUrl in pingUrls) {
                        firePings(pingUrl)
                    }
                    // An empty landing URL in bidData falls back to the URL the WebView was asked
                    // to load.
                    var landingUrl = bidData.getOrNull(2)?.toString() ?: ""
                    if (landingUrl.isEmpty()) {
                        landingUrl = requestUrl
                    }
                    if (!landingUrl.isBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(landingUrl)
                        // NEW_TASK is needed because the context may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                }
                adListener?.onAdClicked()
                if (requestUrl.length > 0) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    // Returning true stops the WebView from loading the URL itself.
                    return true
                }
                return false
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Returning true tells the WebView the lost renderer was handled, so the app
                // process is not killed along with it.
                return true
            }
        }
    }

    override suspend fun rtbMrecLoadCoroutine(
        bidData: List<*>,
        adListener: CrackleNewAdViewAdListener,
        index: AtomicInteger,
        size: Int,
        adLoaded: AtomicBoolean,
        adServed: AtomicBoolean,
        adDetails: CrackleMediationManager.AdDetails,
        context: Context,
        onCrackleImpression: () -> Unit,
        onRevenueGenerated: (Double) -> Unit
    ) {
        // bidData must hold at least two elements; these reads sit outside the try, so a shorter
        // list throws to the caller instead of being logged.
        val initialTrackingUrl = bidData[0].toString()
        val markupUrl = bidData[1].toString()
        try {
            // Held in a shared Ref so the timestamp suffix added on load is seen by the later
            // click and impression callbacks.
            val trackingUrl = Ref.ObjectRef<String>()
            trackingUrl.element = initialTrackingUrl
            val jsContent = ApiClient.request(markupUrl, "GET", null, null, null).data as String?
            if (jsContent != null && jsContent.length > 500) {
                val crackleRtbMrecVideo = CrackleRtbMrecVideo(context)
                crackleRtbMrecVideo.listener = RtbMrecAdListener(trackingUrl, adListener, this, onCrackleImpression, adLoaded, index, adDetails.cpm, context, crackleRtbMrecVideo, adDetails.placementId, adDetails.priority, onRevenueGenerated)
                crackleRtbMrecVideo.load(jsContent, 300, 250, MREC_VIDEO_CONFIG_PARAMS)
                // Returns before the failure path so the pending count is not taken down here;
                // RtbMrecAdListener does that once the load ends.
                return
            }
        } catch (t: Throwable) {
            CrackleMediationManager.logSspException(t.stackTraceToString(), "ssp=s13&core=1.2.7&sv=${sdkVersion}&av=1.2.7.0")
        }
        // Reached on a request error or on markup of 500 characters or fewer. Each failure takes
        // one from the shared pending count, and only the last one reports failure, and only if no
        // sibling has loaded.
        if (!adLoaded.get() && index.decrementAndGet() == 0) {
            adListener.onAdFailedToLoad(internalErrorMsg)
        }
    }


    private class RtbMrecAdListener(private val trackingUrl: Ref.ObjectRef<String>, private val adListener:  CrackleNewAdViewAdListener, private val ssp: ZZS13, private val crackleImpression: () -> Unit, private val adLoaded: AtomicBoolean, private val index: AtomicInteger, private val cpm: Double, private val context: Context, private val crackleRtbMrecVideo: CrackleRtbMrecVideo, private val placementId: String, private val priority: Int, private val onRevenueGenerated: (Double) -> Unit): CrackleRtbMrecListener {
        /**
         * Viewability and quartile events are accepted but not tracked.
         */
        override fun onAdViewabilityGenerated() {}
        override fun onAdFirstQuartileGenerated() {}
        override fun onAdSecondQuartileGenerated() {}
        override fun onAdThirdQuartileGenerated() {}
        override fun onAdFourthQuartileGenerated() {}
        override fun onAdClicked() {
            CrackleMediationManager.trackAdClick(trackingUrl.element)
            adListener.onAdClicked()
        }
        override fun onAdFailedToDisplay(errMsg: String) { CrackleMediationManager.logSspException("type=2&errorMessage=$errMsg", "ssp=s13&core=1.2.7&sv=${ssp.sdkVersion}&av=1.2.7.0") }
        override fun onAdImpression() {
            crackleImpression()
            CrackleMediationManager.trackImpression(trackingUrl.element)
            adListener.onAdImpression()
        }

        override fun onAdLoadFailed() {
            if (!adLoaded.get() && index.decrementAndGet() == 0) {
                adListener.onAdFailedToLoad(ssp.internalErrorMsg)
            }
        }

        override fun onAdLoadSucceeded() {
            // Appends a load timestamp, for example "t" becomes "t_1700000000000"; enqueueAd and
            // all later tracking use the suffixed value.
            trackingUrl.element = "${trackingUrl.element}_${System.currentTimeMillis()}"
            val crackleAd = CrackleAd(cpm, 300, 250)
            // A priority of zero or below falls back to 230.
            CrackleMediationManager.enqueueAd(context.applicationContext, ssp.name, AdFormat.RB, listOf(crackleRtbMrecVideo) , if (priority <= 0) 230 else priority, placementId, crackleAd, trackingUrl.element, false)
            // Revenue per impression from CPM, for example a cpm of 2.5 gives 0.0025.
            onRevenueGenerated(cpm / 1000)
            // compareAndSet lets only the first successful sibling report onAdLoaded, and only
            // while the pending count is above zero.
            if (adLoaded.compareAndSet(false, true)) {
                if (index.get() > 0) {
                    adListener.onAdLoaded(crackleAd)
                }
            }
        }

        override fun onAdDisplayed() { }
    }

    override fun videoMrecListener(crackleAd: CrackleAd, context: Context, adDetails: CrackleMediationManager.AdDetails, onRevenueGenerated: (Double) -> Unit, adFormat: AdFormat, trackingUrl: Ref.ObjectRef<String>, adLoaded: AtomicBoolean, pendingRequests: AtomicInteger, adListener: CrackleNewAdViewAdListener, onCrackleImpression: () -> Unit): VideoMrecSSPListener {
        return VideoMrecListener(trackingUrl, crackleAd.eCpm, context, this, adFormat, adDetails.placementId, adDetails.priority, onRevenueGenerated, adLoaded, pendingRequests, adListener, onCrackleImpression)
    }

    private class VideoMrecListener(private val trackingUrl: Ref.ObjectRef<String>, private val revenue: Double, private val context: Context, private val ssp: ZZS13, private val adFormat: AdFormat, private val placementId: String, private val priority: Int, private val onRevenueGenerated: (Double) -> Unit, private val adLoaded: AtomicBoolean, private val pendingRequests: AtomicInteger, private val adListener: CrackleNewAdViewAdListener, private val onCrackleImpression: () -> Unit):
        VideoMrecSSPListener {
            override fun onAdClicked() {
                CrackleMediationManager.trackAdClick(trackingUrl.element)
                adListener.onAdClicked()
            }

            override fun onAdImpression() {
                CrackleMediationManager.trackImpression(trackingUrl.element)
                onCrackleImpression()
                adListener.onAdImpression()
            }


            override fun onAdLoadFailed(error: AdsError) {
                if (!adLoaded.get() && pendingRequests.decrementAndGet() == 0) {
                    adListener.onAdFailedToLoad(error)
                }
            }

            override fun onAdLoaded(adView: FrameLayout?, videoMrecAd: Any) {
                trackingUrl.element = "${trackingUrl.element}_${System.currentTimeMillis()}"
                val crackleAd =
                    CrackleAd(
                        revenue,
                        300,
                        250
                    )
                CrackleMediationManager.enqueueAd(
                    context.applicationContext,
                    ssp.name,
                    adFormat,
                    listOf(adView, videoMrecAd),
                    if (priority <= 0) 55 else priority,
                    placementId,
                    crackleAd,
                    trackingUrl.element,
                    false
                )
                onRevenueGenerated(revenue / 1000)
                if (adLoaded.compareAndSet(false, true)) {
                    if (pendingRequests.get() > 0) {
                        adListener.onAdLoaded(crackleAd)
                    }
                }
            }
        }

    override fun bannerListener(adFormat: AdFormat, cpm: Double, context: Context, adDetails: CrackleMediationManager.AdDetails, onRevenueGenerated: (Double) -> Unit, adLoaded: AtomicBoolean, pendingRequests: AtomicInteger, adListener: CrackleNewAdViewAdListener): C_2 {
        return BannerListener(this, adFormat, cpm, context, adDetails.placementId, adDetails.priority, onRevenueGenerated, adLoaded, pendingRequests, adListener)
    }

    private class BannerListener(private val ssp: ZZS13, private val adFormat: AdFormat, private val cpm: Double, private val context: Context, private val placementId: String, private val priority: Int, private val onRevenueGenerated: (Double) -> Unit, private val adLoaded: AtomicBoolean, private val pendingRequests: AtomicInteger, private val adListener: CrackleNewAdViewAdListener) : C_2() {
        override fun b(loadedAd: B_2) {
            val bannerSize = ssp.getBannerSize(adFormat)
            val width = bannerSize.first
            val height = bannerSize.second
            val crackleAd = CrackleAd(cpm, width, height)
            val frameLayout = FrameLayout(context)
            // Width and height come in dp and are converted to pixels for the container.
            frameLayout.layoutParams = FrameLayout.LayoutParams(ssp.dpToPx(context,width), ssp.dpToPx(context,height), Gravity.CENTER)
            frameLayout.removeAllViews()
            frameLayout.addView(loadedAd.a)
            // Banners are enqueued with an empty tracking URL.
            CrackleMediationManager.enqueueAd(context.applicationContext, ssp.name, adFormat, listOf(frameLayout), if (priority <= 0) 230 else priority, placementId, crackleAd, "", false)
            onRevenueGenerated(cpm / 1000)
            if (adLoaded.compareAndSet(false, true)) {
                if (pendingRequests.get() > 0) {
                    adListener.onAdLoaded(crackleAd)
                }
            }
        }

        override fun d(reason: String) {
            // A banner failure is reported with code -1 and the given reason.
            if (!adLoaded.get() && pendingRequests.decrementAndGet() == 0) {
                adListener.onAdFailedToLoad(AdsError(-1, reason))
            }
        }

        override fun c(url: String) {
            adListener.onAdClicked()
        }
    }

    override fun interstitialListener(
        adLoaded: AtomicBoolean,
        pendingRequests: AtomicInteger,
        interstitialAdListener: CrackleNewAdListener,
        cpm: Double,
        context: Context,
        adDetails: CrackleMediationManager.AdDetails,
        adFormat: AdFormat,
        mediationInterstitialAd: Any?,
        mediationBidData: Any?,
        onRevenueGenerated: (Double) -> Unit
    ): CrackleRtbInterstitialAdListener {
        return InterstitialListener(this, adFormat, adLoaded, pendingRequests, interstitialAdListener, cpm, context, adDetails.placementId, adDetails.priority, onRevenueGenerated, mediationInterstitialAd as? CrackleRtbInterstitialAd, mediationBidData)
    }

    private class InterstitialListener(private val ssp: ZZS13, private val adFormat: AdFormat, private val adLoaded: AtomicBoolean, private val pendingRequests: AtomicInteger, private val interstitialAdListener: CrackleNewAdListener, private val cpm: Double, private val context: Context, private val placementId: String, private val priority: Int, private val onRevenueGenerated: (Double) -> Unit, private val mediationInterstitialAd: CrackleRtbInterstitialAd?, private val mediationBidData: Any?) : CrackleRtbInterstitialAdListener {
        override fun onAdDisplayed() {}
        override fun onAdDismissed() {}
        override fun onAdClicked() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onAdImpression() {}
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            // Full-screen ads carry no size, so width and height are 0.
            val crackleAd = CrackleAd(cpm, 0, 0)
            // mediationBidData must be a List with at least four elements, or this cast or index
            // throws.
            CrackleMediationManager.enqueueAd(context.applicationContext, ssp.name, adFormat, listOf(mediationInterstitialAd, (mediationBidData as List<*>)[3]), if (priority <= 0) 230 else priority, placementId, crackleAd, "", false)
            onRevenueGenerated(cpm / 1000)
            if (adLoaded.compareAndSet(false, true)) {
                if (pendingRequests.get() > 0) {
                    // Interstitials report the CPM itself, not a CrackleAd.
                    interstitialAdListener.onAdLoaded(cpm)
                }
            }
        }

        override fun onAdLoadFailed(error: AdError, adErrorObj: JsonObject?) {
            if (!adLoaded.get() && pendingRequests.decrementAndGet() == 0) {
                interstitialAdListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            // The error object is logged only when present; a null object returns early.
            CrackleMediationManager.logSspException(adErrorObj ?: return)
        }
    }
}
