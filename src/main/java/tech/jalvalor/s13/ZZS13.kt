/*
 * Mediation adapter that turns server-supplied config lists into banner, MREC and full-screen ads,
 * choosing a loading route from the tag in cfg[3]: HTML markup rendered in a WebView, a downloaded
 * image, the RTB SDK's video or full-screen ads, an optional video provider found by reflection,
 * or a BannerAdLoader. Every banner and full-screen load creates one AtomicBoolean and one
 * AtomicInteger starting at 1, shared by its optional timeout, its success path and its failure
 * paths. When outcomes arrive one after another, those checks keep a loaded report from following
 * a failure report and the reverse. Loaded ads go to CrackleMediationManager.enqueueAd, and
 * full-screen ads are later shown through showFullScreenAd using the route tag stored beside them.
 */
package tech.jalvalor.s13

import M8.B_2
import M8.C_2
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import loader.BannerAdLoader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.CrackleMediationManager
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.AlteNia
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd
import tech.jalvalor.altenia.ads.CrackleRtbMrecVideo
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd
import tech.jalvalor.altenia.data.AdDataFullScreen
import tech.jalvalor.altenia.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.altenia.listeners.CrackleRtbMrecListener
import tech.jalvalor.altenia.listeners.CrackleRtbRewardedAdListener

@Keep
class ZZS13 : SSP {

    /**
     * Looks up an optional video MREC provider by reflection, starts the RTB SDK, then calls
     * revenueCallback. Route "3" of the banner loader works only if this has run and the lookup
     * succeeded, because the provider lands in the companion's shared mrecSSPInterface.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        revenueCallback: () -> Unit
    ) {
        try {
            // Class.forName throws when the class is absent from the build; the empty catch below
            // swallows that, leaving mrecSSPInterface null so route "3" falls straight to its
            // failure check.
            val clazzIntegration = Class.forName("tech.jalvalor.s8.ZZS8")
            // invoke(null) only works for a static getInstance; if that lookup or call throws, a
            // public no-argument constructor is used to make a fresh instance instead.
            val instance = try {
                clazzIntegration.getMethod("getInstance").invoke(null)
            } catch (t: Throwable) {
                clazzIntegration.getDeclaredConstructor().newInstance()
            }
            // Only an instance implementing VideoMrecSSPInterface is kept and initialised; an
            // object of any other type is dropped without an error.
            if (instance is VideoMrecSSPInterface) {
                mrecSSPInterface = instance
                instance.init(context, revenueCallback)
            }
        } catch (t: Throwable) { } //Do nothing
        // The RTB routes load through the AlteNia SDK, whose ads refuse to load until it has started.
        AlteNia.init(context) {}
        // Runs on every init, after AlteNia.init returns and whether or not the reflective lookup
        // succeeded; nothing here waits on the empty callback handed to AlteNia.init.
        revenueCallback()
    }

    /**
     * Sends one request per URL in its own coroutine on sdkIoScope and ignores the body. Reading
     * responseCode is what makes HttpURLConnection connect and send the request. A malformed URL
     * or network error is logged, not thrown, so one bad ping does not stop the others.
     */
    internal fun firePings(url: String) {
        sdkIoScope.launch {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.responseCode
                connection.disconnect()
            } catch (t: Throwable) {
                CrackleMediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                )
            }
        }
    }

    /**
     * Builds the WebView client that treats any navigation inside ad markup as a click. bidData is
     * the cfg list: entry 1 holds ping URLs joined by "~~~" and entry 2 an optional landing URL.
     * Banner loads pass adViewListener and full-screen loads pass adListener, so only banners fire
     * pings or use the landing URL.
     */
    fun clickWebViewClient(
        adViewListener: CrackleNewAdViewAdListener?,
        bidData: List<*>,
        context: Context,
        adListener: CrackleNewAdListener?
    ): WebViewClient {
        return object : WebViewClient() {
            /**
             * Returning true stops the WebView from navigating itself; the page opens in an
             * external ACTION_VIEW activity instead. FLAG_ACTIVITY_NEW_TASK is required because
             * the context may not be an Activity.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val requestUrl = request?.url.toString()
                if (adViewListener != null) {
                    adViewListener.onAdClicked()
                    // Tracking ping urls are separated by "~~~"
                    val pingUrls = bidData.getOrNull(1)?.toString()?.split("~~~")?.filter { !it.isBlank() } ?: emptyList()
                    // Blank pieces were filtered out, so "a~~~~~~b" pings only a and b, and a
                    // missing or null entry 1 pings nothing.
                    for (pingUrl in pingUrls) {
                        firePings(pingUrl)
                    }
                    // The landing URL falls back to the URL the markup tried to open only when
                    // entry 2 is absent, null or empty.
                    var landingUrl = bidData.getOrNull(2)?.toString() ?: ""
                    if (landingUrl.isEmpty()) {
                        landingUrl = requestUrl
                    }
                    // A whitespace-only landing URL is not empty, so it skips the fallback above,
                    // fails this check and drops through to the generic handling below.
                    if (!landingUrl.isBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(landingUrl)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        // Banner loads pass a null adListener, so on this path the click reaches
                        // the app only through the adViewListener call above.
                        adListener?.onAdClicked()
                        return true
                    }
                }
                // Reached by full-screen WebViews, whose clicks go only to adListener with no
                // pings. Also reached by banners whose landing URL was blank; those have already
                // sent onAdClicked to adViewListener once.
                adListener?.onAdClicked()
                if (requestUrl.length > 0) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return true
                }
                // false lets the WebView load the URL itself, which happens only when the URL text
                // is empty.
                return false
            }

            /**
             * Returning true tells the system the app handled the lost renderer, so the app
             * process is not killed. A WebView cannot render again after this, so it is detached
             * from its wrapper and destroyed.
             */
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                (view?.parent as? ViewGroup)?.removeView(view)
                view?.destroy()
                return true
            }
        }
    }

    /**
     * Banner
     */

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        // Returns true for every format; what happens to a given format is decided later, for
        // example onAdSucceeded reports no fill for formats outside its banner and full-screen
        // lists.
        return true
    }

    /**
     * Narrows the format list to one format and drops the budget, interval, bundle and flag
     * parameters before calling the private overload. With hasMultipleRetryAdUnitIds a new
     * AdFormat.B() is used; otherwise adFormat[0] is read, so the list must then be non-empty.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        hasMultipleRetryAdUnitIds: Boolean,
        requestId: String,
        o: String,
        p: Boolean,
        q: Boolean
    ) {
        loadBannerAd(
            context = context,
            adUnitId = adUnitId,
            adFormat = if (hasMultipleRetryAdUnitIds) AdFormat.B() else adFormat[0],
            crackleNewAdViewAdListener = crackleNewAdViewAdListener,
            revenueCallback = revenueCallback,
            fullRevenueCallback = fullRevenueCallback,
            cpm = cpm,
            cfg = cfg,
            timeout = timeout,
            delay = delay,
            requestId = requestId,
            o = o
        )
    }

    /**
     * Dispatches one banner load by the route tag in cfg[3]; the tag is matched with equals, so
     * only the String values "0" to "4" pick a route. A failure is reported only while the flag is
     * still false and its decrement takes the counter to 0. Success is reported only if it flips
     * the flag while the counter is still above 0.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        timeout: Int,
        delay: Long,
        requestId: String,
        o: String
    ) {
        // A fresh flag and counter for each call keep overlapping loads from affecting each
        // other's reports.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1)
        // Example: with delay 3000 and an ad ready at 4000 ms, the timer flips the flag at 3000
        // and reports an internal error. The late ad is still enqueued and its revenue callback
        // still runs, but its compareAndSet fails, so onAdLoaded is never called. If a failure has
        // already taken the counter to 0, this timer stays silent.
        if (delay != 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, delay)
        }
        if (cfg is List<*> && cfg.size >= 6) {
            when (cfg[3]) {
                "0" -> {
                    // The ad unit id holds an image URL here
                    MainThreadRunner.runBackgroundTask {
                        // The download, the decode and the ImageView creation happen inside this
                        // background task; only setImageBitmap goes through runOnMainThread, and
                        // onAdSucceeded is then called from this task.
                        try {
                            val imageView = ImageView(context)
                            val bitmap = URL(adUnitId).openStream().use { BitmapFactory.decodeStream(it) }
                            // decodeStream returns null for data it cannot decode; that skips
                            // success and falls to the failure check below, as does any thrown
                            // error after it is logged.
                            if (bitmap != null) {
                                MainThreadRunner.runOnMainThread { imageView.setImageBitmap(bitmap) }
                                onAdSucceeded(
                                    context = context,
                                    view = imageView,
                                    adFormat = adFormat,
                                    crackleNewAdViewAdListener = crackleNewAdViewAdListener,
                                    crackleNewAdListener = null,
                                    revenueCallback = revenueCallback,
                                    fullRevenueCallback = fullRevenueCallback,
                                    cpm = cpm,
                                    list = cfg,
                                    timeout = timeout,
                                    requestId = requestId,
                                    adFailedCounter = adFailedCounter,
                                    hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
                                )
                                // Leaving the task here means the failure check below runs only
                                // when no bitmap was produced.
                                return@runBackgroundTask
                            }
                        } catch (t: Throwable) {
                            CrackleMediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                            )
                        }
                        if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
                "1" -> {
                    // Route "1": creating and loading the WebView is handed to
                    // MainThreadRunner.runOnMainThread as one block, because WebView calls must
                    // come from the thread that owns it.
                    MainThreadRunner.runOnMainThread {
                        loadBannerAdContent(
                            context = context,
                            cfg = cfg,
                            crackleNewAdViewAdListener = crackleNewAdViewAdListener,
                            adUnitId = adUnitId,
                            hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut,
                            adFailedCounter = adFailedCounter,
                            adFormat = adFormat,
                            revenueCallback = revenueCallback,
                            fullRevenueCallback = fullRevenueCallback,
                            cpm = cpm,
                            timeout = timeout,
                            requestId = requestId
                        )
                    }
                }
                "2" -> {
                    // Route "2": the coroutine only hands work to runOnMainThread, where the RTB
                    // MREC video is created and loaded. The outcome arrives later through
                    // RtbMrecAdListener, which shares this load's flag and counter.
                    sdkIoScope.launch {
                        MainThreadRunner.runOnMainThread {
                            try {
                                // The tracking value starts as o and is held in a Ref so
                                // RtbMrecAdListener can replace it with a timestamped copy on
                                // load; later clicks and impressions read the new value.
                                val trackingUrl = Ref.ObjectRef<String>()
                                trackingUrl.element = o
                                val mrecVideo = CrackleRtbMrecVideo(context)
                                // This route always reports 300x250 and enqueues as
                                // MediumRectangleFormat, whatever adFormat was requested. The ad
                                // is enqueued by RtbMrecAdListener once the markup has loaded.
                                mrecVideo.listener = RtbMrecAdListener(trackingUrl, crackleNewAdViewAdListener, this@ZZS13, revenueCallback, hasAdLoadedOrTimedOut, adFailedCounter, cpm, context, mrecVideo, requestId, timeout, fullRevenueCallback)
                                mrecVideo.load(adUnitId, 300, 250, MREC_VIDEO_CONFIG_PARAMS)
                            } catch (t: Throwable) {
                                CrackleMediationManager.logSspException(
                                    t.stackTraceToString(),
                                    "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                                )
                                // A throw while building or starting the RTB load counts as this
                                // load's single failure.
                                if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                    }
                }
                "3" -> {
                    // Route "3" needs an RB or RU format and a provider registered by init. Any
                    // other case, or a throw, drops to the failure check below.
                    // listOf(...).contains compares with equals, the same way getBannerSize tests
                    // these two formats.
                    MainThreadRunner.runBackgroundTask {
                        try {
                            if (listOf(AdFormat.RB, AdFormat.RU).contains(adFormat)
                                && mrecSSPInterface != null
                            ) {
                                val videoConfig = Ref.ObjectRef<String>()
                                videoConfig.element = o
                                val videoListener = VideoMrecListener(
                                    videoConfig,
                                    cpm,
                                    context,
                                    this,
                                    adFormat,
                                    requestId,
                                    timeout,
                                    fullRevenueCallback,
                                    hasAdLoadedOrTimedOut,
                                    adFailedCounter,
                                    crackleNewAdViewAdListener,
                                    revenueCallback
                                )
                                // From here the provider reports back through VideoMrecListener,
                                // which decides success or failure for this load.
                                mrecSSPInterface?.loadVideo(context, adUnitId, adFormat, videoListener)
                                return@runBackgroundTask
                            }
                        } catch (t: Throwable) {
                            CrackleMediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                            )
                        }
                        if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
                "4" -> {
                    // Route "4": cfg[0] and cfg[1] are passed to BannerAdLoader as text. An empty
                    // adUnitId or a null cfg[1] instead logs the unit id and the whole cfg, then
                    // fails.
                    if (adUnitId.isNotEmpty() && cfg[1] != null) {
                        MainThreadRunner.runOnMainThread {
                            try {
                                BannerAdLoader(context).loadAd(
                                    adUnitId,
                                    BannerListener(
                                        this,
                                        adFormat,
                                        cpm,
                                        context,
                                        requestId,
                                        timeout,
                                        fullRevenueCallback,
                                        hasAdLoadedOrTimedOut,
                                        adFailedCounter,
                                        crackleNewAdViewAdListener
                                    ),
                                    cfg[0].toString(),
                                    cfg[1].toString()
                                )
                            } catch (t: Throwable) {
                                CrackleMediationManager.logSspException(
                                    t.stackTraceToString(),
                                    "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                                )
                                if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                                    crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                    } else {
                        CrackleMediationManager.logSspException(
                            "banner ad unit Id = $adUnitId, d = $cfg",
                            "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                        )
                        if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
                else -> {
                    // Any other route tag fails at once, without logging.
                    if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                        crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }
        } else if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
        }
    }

    /**
     * Renders the markup carried in adUnitId inside a fresh WebView and starts content polling 500
     * ms later. The WebView is not added to any parent here; only onAdSucceeded wraps it for
     * display. Must be called on the WebView's thread, which the route "1" caller arranges.
     */
    private fun loadBannerAdContent(
        context: Context,
        cfg: Any,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        adUnitId: String,
        hasAdLoadedOrTimedOut: AtomicBoolean,
        adFailedCounter: AtomicInteger,
        adFormat: AdFormat,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        timeout: Int,
        requestId: String
    ) {
        try {
            val adWebView = initializeWebView(
                context = context,
                list = cfg as List<*>,
                crackleNewAdViewAdListener = crackleNewAdViewAdListener,
                crackleBewAdListener = null
            )

            // cfg[4] becomes the base URL that relative links and origin rules in the markup
            // resolve against. An absent, null or empty entry passes null, which makes the WebView
            // use about:blank.
            val zzData = cfg.getOrNull(4)?.toString() ?: ""
            val base = zzData.ifEmpty { null }
            adWebView.loadDataWithBaseURL(base, scriptToHtml(adUnitId), "text/html", "UTF-8", null)
            MainThreadRunner.runOnMainThreadWithDelayed({
                checkWebViewContent(
                    context = context,
                    webView = adWebView,
                    adFormat = adFormat,
                    adUnitId = adUnitId,
                    crackleNewAdViewAdListener = crackleNewAdViewAdListener,
                    crackleNewAdListener = null,
                    revenueCallback = revenueCallback,
                    fullRevenueCallback = fullRevenueCallback,
                    cpm = cpm,
                    list = cfg,
                    timeout = timeout,
                    requestId = requestId,
                    adFailedCounter = adFailedCounter,
                    hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
                )
            }, 500L)
            // The content check reports the result, so the failure path below is for errors only.
            return
        } catch (t: Throwable) {
            CrackleMediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
            )
        }
        // Reached only when setup threw; errors during the delayed content check never come back
        // here.
        if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
            crackleNewAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
        }
    }

    /**
     * Creates a WebView with JavaScript and DOM storage on, caching off, and zoom and scrolling
     * disabled, and routes navigations to clickWebViewClient with list as its bid data. If a
     * setting throws, the error is logged and the WebView is still returned. It then has only the
     * settings applied before the throw and possibly no click client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView(
        context: Context,
        list: List<*>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener? = null,
        crackleBewAdListener: CrackleNewAdListener? = null
    ): WebView {
        val adWebView = WebView(context)
        try {
            val ws = adWebView.settings
            ws.javaScriptEnabled = true
            ws.domStorageEnabled = true
            // LOAD_NO_CACHE sends every resource request to the network, so repeated renders do
            // not reuse earlier creative files.
            ws.cacheMode = WebSettings.LOAD_NO_CACHE
            ws.allowContentAccess = false
            ws.setSupportZoom(false)
            ws.builtInZoomControls = false
            ws.displayZoomControls = false
            adWebView.isScrollContainer = false
            adWebView.isVerticalScrollBarEnabled = false
            adWebView.isHorizontalScrollBarEnabled = false
            adWebView.overScrollMode = View.OVER_SCROLL_NEVER
            adWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            adWebView.webViewClient = clickWebViewClient(
                crackleNewAdViewAdListener,
                list,
                context,
                crackleBewAdListener,
            )
            adWebView.webChromeClient = WebChromeClient()
        } catch (t: Throwable) {
            CrackleMediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
            )
        }
        return adWebView
    }

    /**
     * Releases a banner via runOnMainThread. Every object is first passed to the provider's
     * destroyVideo when init registered one. After that, an RTB video is destroyed; a wrapper has
     * its first child destroyed if that child is a WebView, then it is emptied. ImageView children
     * are only detached.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                mrecSSPInterface?.destroyVideo(any)

                if (any is CrackleRtbMrecVideo) {
                    // RTB SDK video ad
                    any.destroy()
                } else if (any is ViewGroup) {
                    // WebView-based ad
                    val view = any.getChildAt(0)
                    if (view is WebView) {
                        view.destroy()
                    }
                    any.removeAllViews()
                }
            } catch (t: Throwable) {
                CrackleMediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                )
            }
        }
    }

    /**
     * WebView Content Validation
     */

    private fun checkWebViewContent(
        context: Context,
        webView: WebView,
        adFormat: AdFormat,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener?,
        crackleNewAdListener: CrackleNewAdListener?,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        list: List<*>,
        timeout: Int,
        requestId: String,
        retryAttempt: Int = 1,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean
    ) {
        // Polls the rendered page for the keywords in list[5]. The first check runs 500 ms after
        // loading, and each miss reschedules with retryAttempt + 1 while retryAttempt is at most
        // 8. That makes the ninth check, about 4.5 s after loading, the last one: it destroys the
        // WebView and reports noFill. When all keywords are found, the WebView goes to
        // onAdSucceeded.
        try {
            webView.evaluateJavascript(
                "(function() { return document.documentElement.outerHTML; })();"
            ) { content ->
                val s = (content ?: "").replace("\\u003C", "<").replace("\\u003E", ">").replace("\\/", "/").replace("\\\"", "\"")
                // The same unescaping is applied to list[5], so a keyword stored in escaped or
                // plain form compares the same; the entry must be a String or the cast throws.
                val keywords = (list[5] as String).replace("\\u003C", "<").replace("\\u003E", ">").replace("\\/", "/").replace("\\\"", "\"").split("~~~")

                // Every keyword must be present in the rendered page before the ad counts as loaded
                for (value in keywords) {
                    if (!s.contains(value)) {
                        // Example: a keyword first appears 1.2 s after loading. The checks at 500
                        // and 1000 ms miss and reschedule, and the check at 1500 ms, with
                        // retryAttempt 3, succeeds.
                        if (retryAttempt <= 8) {
                            MainThreadRunner.runOnMainThreadWithDelayed({
                                checkWebViewContent(
                                    context = context,
                                    webView = webView,
                                    adFormat = adFormat,
                                    adUnitId = adUnitId,
                                    crackleNewAdViewAdListener = crackleNewAdViewAdListener,
                                    crackleNewAdListener = crackleNewAdListener,
                                    revenueCallback = revenueCallback,
                                    fullRevenueCallback = fullRevenueCallback,
                                    cpm = cpm,
                                    list = list,
                                    timeout = timeout,
                                    requestId = requestId,
                                    retryAttempt = retryAttempt + 1,
                                    adFailedCounter = adFailedCounter,
                                    hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
                                )
                            }, 500L)
                        } else {
                            // The WebView is destroyed before reporting, and whichever listener is
                            // non-null receives noFill rather than the internal error used by
                            // other failure paths.
                            webView.destroy()
                            if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                                crackleNewAdViewAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                                crackleNewAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                            }
                        }
                        // Stops at the first missing keyword; the rescheduled check starts again
                        // from the first keyword.
                        return@evaluateJavascript
                    }
                }

                onAdSucceeded(
                    context = context,
                    view = webView,
                    adFormat = adFormat,
                    crackleNewAdViewAdListener = crackleNewAdViewAdListener,
                    crackleNewAdListener = crackleNewAdListener,
                    revenueCallback = revenueCallback,
                    fullRevenueCallback = fullRevenueCallback,
                    cpm = cpm,
                    list = list,
                    timeout = timeout,
                    requestId = requestId,
                    adFailedCounter = adFailedCounter,
                    hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
                )
            }
        } catch (t: Throwable) {
            CrackleMediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
            )
        }
    }

    /**
     * Packages a loaded view for the mediation queue according to adFormat. Banner formats get a
     * sized wrapper and report through the view listener. Full-screen formats store the view with
     * its route tag for showFullScreenAd and report through the plain listener. Any other format
     * counts as this load's failure. Only the listener call is guarded, so the ad is enqueued and
     * revenue reported even after a timeout has set the flag.
     */
    private fun onAdSucceeded(
        context: Context,
        view: View,
        adFormat: AdFormat,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener?,
        crackleNewAdListener: CrackleNewAdListener?,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        list: List<*>,
        timeout: Int,
        requestId: String,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean
    ) {
        try {
            when (adFormat) {
                is AdFormat.B, is AdFormat.U, is AdFormat.AB, is AdFormat.AU,
                is AdFormat.CB, is AdFormat.CU, is AdFormat.LB, is AdFormat.LU,
                is AdFormat.RB, is AdFormat.RU,
                is AdFormat.LeB, is AdFormat.LeU -> {
                    // Sizes are in dp and are converted to pixels for the wrapper: for RB at
                    // density 2.0, 300 x 250 dp becomes 600 x 500 px. Gravity.CENTER centres the
                    // wrapper inside whichever FrameLayout later hosts it.
                    val (width, height) = this.getBannerSize(adFormat)
                    val adView = FrameLayout(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            this@ZZS13.dpToPx(context, width.toFloat()),
                            this@ZZS13.dpToPx(context, height.toFloat()),
                            Gravity.CENTER
                        )
                        // addView makes the WebView or ImageView child 0 of the wrapper, which is
                        // the child destroyBannerAd destroys.
                        removeAllViews()
                        addView(view)
                    }
                    val preDrawListener = BannerPreDrawListener(
                        view, adView, revenueCallback, list, this, crackleNewAdViewAdListener, context
                    )
                    // The impression and revenueCallback fire on the wrapper's first pre-draw, not
                    // at load, so an enqueued banner that is never drawn reports neither.
                    adView.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
                    val crackleAd = CrackleAd(cpm, width, height)
                    // The wrapper is stored as a one-item list under requestId, with expiryMinutes
                    // set to timeout, or 55 when timeout is 0 or negative.
                    CrackleMediationManager.enqueueAd(
                        context = context.applicationContext,
                        sspName = getName(),
                        adFormat = adFormat,
                        ad = listOf(adView),
                        expiryMinutes = if (timeout > 0) timeout else 55,
                        adUnitId = requestId,
                        crackleAd = crackleAd,
                        requestId = "",
                        isAddOnFormat = false
                    )
                    // fullRevenueCallback receives cpm / 1000, the value of one impression at that
                    // CPM: a cpm of 2.5 passes 0.0025.
                    fullRevenueCallback(cpm / 1000)
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                        crackleNewAdViewAdListener?.onAdLoaded(crackleAd)
                    }
                }
                is AdFormat.I, is AdFormat.R, is AdFormat.RI, is AdFormat.AO -> {
                    // Full-screen ads carry no size, so CrackleAd gets 0 x 0. list[3] is the route
                    // tag "1", which showFullScreenAd reads back as ad[1] to treat ad[0] as a
                    // WebView. Expiry falls back to 230 when timeout is not positive.
                    val crackleAd = CrackleAd(cpm, 0, 0)
                    CrackleMediationManager.enqueueAd(
                        context = context.applicationContext,
                        sspName = getName(),
                        adFormat = adFormat,
                        ad = listOf(view, list[3]),
                        expiryMinutes = if (timeout > 0) timeout else 230,
                        adUnitId = requestId,
                        crackleAd = crackleAd,
                        requestId = "",
                        isAddOnFormat = false
                    )
                    fullRevenueCallback(cpm / 1000)
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                        crackleNewAdListener?.onAdLoaded(cpm)
                    }
                }
                else -> {
                    // Formats outside both lists are reported as noFill to whichever listener is
                    // present, under the same flag and counter rule.
                    if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                        crackleNewAdViewAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                        crackleNewAdListener?.onAdFailedToLoad(CrackleAdErrors.noFill)
                    }
                }
            }
        } catch (t: Throwable) {
            CrackleMediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
            )
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 50 dp at density 2.75 is 137.5,
     * plus 0.5 gives 138 px.
     */
    internal fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Maps a format to its size in dp: 320 x 50 for B, U, AB and AU, 320 x 100 for LB and LU, 300
     * x 250 for RB and RU, 728 x 90 for LeB and LeU, and 320 x 50 for anything else. The first two
     * checks test the type with is; the last two compare with equals.
     */
    internal fun getBannerSize(adFormat: AdFormat): Pair<Int, Int> {
        if (adFormat is AdFormat.B || adFormat is AdFormat.U
            || adFormat is AdFormat.AB || adFormat is AdFormat.AU) {
            return 320 to 50
        } else if (adFormat is AdFormat.LB || adFormat is AdFormat.LU) {
            return 320 to 100
        } else if (adFormat == AdFormat.RB || adFormat == AdFormat.RU) {
            return 300 to 250
        } else if (adFormat == AdFormat.LeB || adFormat == AdFormat.LeU) {
            return 728 to 90
        } else {
            return 320 to 50
        }
    }

    /**
     * A new AdsError with code -1 and this fixed message is used for each internal failure and
     * failed show here; BannerListener also uses -1 but with the loader's reason as the message.
     */
    internal fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    /**
     * Puts adUnitId, which on the WebView routes carries the creative markup, unescaped into an
     * html element after a head that zeroes margin and padding, so the creative sits flush against
     * the WebView's edges. The value is interpolated before trimIndent runs, so markup lines
     * starting at column 0 lower the common indent; in that case less of the template's
     * indentation is removed.
     */
    private fun scriptToHtml(adUnitId: String): String {
        return """
            <!DOCTYPE html>
            <html>
                <head>
                    <style>
                        html, body {
                            margin: 0;
                            padding: 0;
                        }
                    </style>
                </head>
              $adUnitId
            </html>
        """.trimIndent()
    }


    /**
     *
     * Interstitial
     *
     */

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    /**
     * Creates this load's flag, counter and optional timeout exactly as the banner loads do, then
     * hands off to loadFullScreenAd as AdFormat.I. The rewarded, app-open and
     * rewarded-interstitial loaders below differ only in the format they pass.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        requestId: String,
        p: Boolean,
        q: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1)
        if (delay != 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, delay)
        }
        loadFullScreenAd(
            context = context,
            adUnitId = adUnitId,
            crackleNewAdListener = crackleNewAdListener,
            revenueCallback = revenueCallback,
            fullRevenueCallback = fullRevenueCallback,
            cpm = cpm,
            cfg = cfg,
            timeout = timeout,
            requestId = requestId,
            adFormat = AdFormat.I,
            adFailedCounter = adFailedCounter,
            hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
        )
    }

    override fun isInitRequired(): Boolean {
        return true
    }

    override fun isCompatibleWithPublisher(): Boolean {
        return true
    }

    override fun isAppOpenSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun isBidSupported(): Boolean {
        return false
    }

    override fun isCachingSupported(): Boolean {
        return false
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return false
    }

    override fun isCrackleTestAdSupported(): Boolean {
        return false
    }

    override fun getAdapterVersion(): String {
        return "1.2.7.0"
    }

    override fun isAdAttributionEnabled(): Boolean {
        return true
    }

    /**
     * This value is the sspName for every enqueueAd and showFullScreenAd call made by this class
     * and its listeners.
     */
    override fun getName(): String {
        return "13"
    }

    /**
     * This version string is placed in every exception log tag as the sv value.
     */
    override fun getSdkVersion(): String {
        return "0.0.0"
    }

    override fun isNativeAdSupported(): Boolean {
        return false
    }

    /**
     * Returns without calling the listener; isNativeAdSupported reports false.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        requestId: String,
        o: String,
        p: Boolean,
        q: Boolean
    ) {
    }


    /**
     *
     * Rewarded
     *
     */

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        requestId: String,
        p: Boolean,
        q: Boolean
    ) {
        // Same setup as loadInterstitialAd with AdFormat.R; on route "2" loadFullScreenAd turns
        // that format into a CrackleRtbRewardedAd.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1)
        if (delay != 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, delay)
        }
        loadFullScreenAd(
            context,
            adUnitId,
            crackleNewAdListener,
            revenueCallback,
            fullRevenueCallback,
            cpm,
            cfg,
            timeout,
            requestId,
            AdFormat.R,
            adFailedCounter,
            hasAdLoadedOrTimedOut
        )
    }


    /**
     * App Open Ad
     */

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        requestId: String,
        p: Boolean,
        q: Boolean
    ) {
        // AdFormat.AO takes the interstitial branch of route "2" in loadFullScreenAd.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1)
        if (delay != 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, delay)
        }
        loadFullScreenAd(
            context = context,
            adUnitId = adUnitId,
            crackleNewAdListener = crackleNewAdListener,
            revenueCallback = revenueCallback,
            fullRevenueCallback = fullRevenueCallback,
            cpm = cpm,
            cfg = cfg,
            timeout = timeout,
            requestId = requestId,
            adFormat = AdFormat.AO,
            adFailedCounter = adFailedCounter,
            hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
        )
    }


    /**
     * Rewarded Interstitial
     */

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        requestId: String,
        p: Boolean,
        q: Boolean
    ) {
        // AdFormat.RI, like R, gets a CrackleRtbRewardedAd on route "2".
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1)
        if (delay != 0L) {
            MainThreadRunner.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }, delay)
        }
        loadFullScreenAd(
            context = context,
            adUnitId = adUnitId,
            crackleNewAdListener = crackleNewAdListener,
            revenueCallback = revenueCallback,
            fullRevenueCallback = fullRevenueCallback,
            cpm = cpm,
            cfg = cfg,
            timeout = timeout,
            requestId = requestId,
            adFormat = AdFormat.RI,
            adFailedCounter = adFailedCounter,
            hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
        )
    }

    /**
     * Full-screen dispatcher with only two routes: "1" renders markup in a WebView through
     * runOnMainThread, and "2" creates an RTB SDK ad. Any other tag, a non-list cfg, or one
     * shorter than six entries fails at once on the calling thread.
     */
    private fun loadFullScreenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        timeout: Int,
        requestId: String,
        adFormat: AdFormat,
        adFailedCounter: AtomicInteger,
        hasAdLoadedOrTimedOut: AtomicBoolean
    ) {
        if (cfg is List<*> && cfg.size >= 6) {
            when (cfg[3]) {
                "1" -> {
                    MainThreadRunner.runOnMainThread {
                        loadFullScreenAdContent(
                            context = context,
                            cfg = cfg,
                            crackleNewAdListener = crackleNewAdListener,
                            adUnitId = adUnitId,
                            hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut,
                            adFailedCounter = adFailedCounter,
                            adFormat = adFormat,
                            revenueCallback = revenueCallback,
                            fullRevenueCallback = fullRevenueCallback,
                            cpm = cpm,
                            timeout = timeout,
                            requestId = requestId
                        )
                    }
                }
                "2" -> {
                    // Route "2": the SDK ad is created and loadAd is called on an IO coroutine. It
                    // is then enqueued and reported loaded straight away, without waiting for the
                    // SDK's own load result; readiness is checked only at show time through
                    // isReady.
                    sdkIoScope.launch {
                        try {
                            val rtbAd: Any =
                                if (adFormat is AdFormat.R || adFormat is AdFormat.RI) {
                                    CrackleRtbRewardedAd(context, adUnitId).also { it.loadAd() }
                                } else {
                                    CrackleRtbInterstitialAd(context, adUnitId).also { it.loadAd() }
                                }
                            val crackleAd = CrackleAd(cpm, 0, 0)
                            // cfg[3] is "2" here and is stored beside the ad so showFullScreenAd
                            // takes the RTB branch; expiry falls back to 230 when timeout is not
                            // positive.
                            CrackleMediationManager.enqueueAd(
                                context = context.applicationContext,
                                sspName = getName(),
                                adFormat = adFormat,
                                ad = listOf(rtbAd, cfg[3]),
                                expiryMinutes = if (timeout > 0) timeout else 230,
                                adUnitId = requestId,
                                crackleAd = crackleAd,
                                requestId = "",
                                isAddOnFormat = false
                            )
                            fullRevenueCallback(cpm / 1000)
                            if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                                crackleNewAdListener.onAdLoaded(cpm)
                            }
                        } catch (t: Throwable) {
                            CrackleMediationManager.logSspException(
                                t.stackTraceToString(),
                                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                            )
                            if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
                else -> {
                    if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                        crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            }
        } else {
            if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
                crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Same WebView rendering and polling as loadBannerAdContent, but clicks and results go to the
     * full-screen listener. So clicks fire no pings, and onAdSucceeded stores the WebView itself
     * rather than a wrapper.
     */
    private fun loadFullScreenAdContent(
        context: Context,
        cfg: Any,
        crackleNewAdListener: CrackleNewAdListener,
        adUnitId: String,
        hasAdLoadedOrTimedOut: AtomicBoolean,
        adFailedCounter: AtomicInteger,
        adFormat: AdFormat,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        timeout: Int,
        requestId: String
    ) {
        try {
            val adWebView = initializeWebView(context, cfg as List<*>, null, crackleNewAdListener)
            val zzData = cfg.getOrNull(4)?.toString() ?: ""
            val base = zzData.ifEmpty { null }
            adWebView.loadDataWithBaseURL(base, scriptToHtml(adUnitId), "text/html", "UTF-8", null)
            MainThreadRunner.runOnMainThreadWithDelayed({
                checkWebViewContent(
                    context = context,
                    webView = adWebView,
                    adFormat = adFormat,
                    adUnitId = adUnitId,
                    crackleNewAdViewAdListener = null,
                    crackleNewAdListener = crackleNewAdListener,
                    revenueCallback = revenueCallback,
                    fullRevenueCallback = fullRevenueCallback,
                    cpm = cpm,
                    list = cfg,
                    timeout = timeout,
                    requestId = requestId,
                    adFailedCounter = adFailedCounter,
                    hasAdLoadedOrTimedOut = hasAdLoadedOrTimedOut
                )
            }, 500L)
            // The content check reports the result, so the failure path below is for errors only.
            return
        } catch (t: Throwable) {
            CrackleMediationManager.logSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
            )
        }
        if (!hasAdLoadedOrTimedOut.get() && adFailedCounter.decrementAndGet() == 0) {
            crackleNewAdListener.onAdFailedToLoad(getInternalErrorMsg())
        }
    }

    /**
     * outlet, not the (Double) revenueCallback, is passed on as the impression hook that runs when
     * the RTB ad reports an impression.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        outlet: () -> Unit,
        revenueCallback: (Double) -> Unit,
        disabledAdapterReferenceManualAdapterReloading: Int
    ) {
        showFullScreenAd(
            activity = activity,
            ad = ad,
            crackleAdListener = crackleAdListener,
            crackleNewAdListener = crackleNewAdListener,
            crackleUserRewardListener = null,
            revenueCallback = outlet,
            disabledAdapterReferenceManualAdapterReloading = disabledAdapterReferenceManualAdapterReloading
        )
    }

    /**
     * As showAppOpenAd: outlet becomes the impression hook and the (Double) callback is not passed
     * on.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        outlet: () -> Unit,
        revenueCallback: (Double) -> Unit,
        disabledAdapterReferenceManualAdapterReloading: Int
    ) {
        showFullScreenAd(
            activity = activity,
            ad = ad,
            crackleAdListener = crackleAdListener,
            crackleNewAdListener = crackleNewAdListener,
            crackleUserRewardListener = null,
            revenueCallback = outlet,
            disabledAdapterReferenceManualAdapterReloading = disabledAdapterReferenceManualAdapterReloading
        )
    }

    /**
     * The no-argument revenueCallback becomes the impression hook; fullRevenueCallback is not
     * passed on.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        disabledAdapterReferenceManualAdapterReloading: Int
    ) {
        showFullScreenAd(
            activity = activity,
            ad = ad,
            crackleAdListener = crackleAdListener,
            crackleNewAdListener = crackleNewAdListener,
            crackleUserRewardListener = crackleUserRewardListener,
            revenueCallback = revenueCallback,
            disabledAdapterReferenceManualAdapterReloading = disabledAdapterReferenceManualAdapterReloading
        )
    }

    /**
     * Same hand-off as showRewardedAd, keeping the reward listener for rewarded RTB ads.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        disabledAdapterReferenceManualAdapterReloading: Int
    ) {
        showFullScreenAd(
            activity = activity,
            ad = ad,
            crackleAdListener = crackleAdListener,
            crackleNewAdListener = crackleNewAdListener,
            crackleUserRewardListener = crackleUserRewardListener,
            revenueCallback = revenueCallback,
            disabledAdapterReferenceManualAdapterReloading = disabledAdapterReferenceManualAdapterReloading
        )
    }

    /**
     * Shows an ad stored as [ad object, route tag]. Tag "1" passes the WebView to
     * CrackleMediationManager.showFullScreenAd as both viewGroup and ad. Tag "2" attaches a new
     * listener to the RTB SDK ad and shows it if it is ready. A wrong type, unknown tag, not-ready
     * ad, short list or thrown error reports onAdFailedToShow with the internal error.
     */
    private fun showFullScreenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener?,
        revenueCallback: () -> Unit,
        disabledAdapterReferenceManualAdapterReloading: Int
    ) {
        if (ad is List<*> && ad.size >= 2) {
            try {
                when (ad[1]) {
                    "1" -> {
                        // WebView extends ViewGroup, so the cast below cannot fail once this check
                        // passes.
                        if (ad[0] is WebView) {
                            CrackleMediationManager.showFullScreenAd(
                                activity = activity,
                                sspName = getName(),
                                viewGroup = ad[0] as ViewGroup,
                                crackleAdListener = crackleAdListener,
                                crackleNewAdListener = crackleNewAdListener,
                                priority = disabledAdapterReferenceManualAdapterReloading,
                                ad = ad[0],
                                crackleUserRewardListener = crackleUserRewardListener
                            )
                        } else {
                            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                        }
                    }
                    "2" -> {
                        when {
                            ad[0] is CrackleRtbInterstitialAd -> {
                                val interAd = ad[0] as CrackleRtbInterstitialAd
                                // The listener is attached at show time, so each show call sends
                                // its events to that call's listener and impression hook.
                                interAd.listener = InterstitialListener(
                                    crackleNewAdListener,
                                    this,
                                    revenueCallback
                                )
                                if (interAd.isReady) {
                                    interAd.show(activity)
                                } else {
                                    crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                                }
                            }
                            ad[0] is CrackleRtbRewardedAd -> {
                                val rewardedAd = ad[0] as CrackleRtbRewardedAd
                                // crackleUserRewardListener may be null here, and RewardedListener
                                // then drops the reward.
                                rewardedAd.listener = RewardedListener(
                                    crackleNewAdListener,
                                    this,
                                    revenueCallback,
                                    crackleUserRewardListener
                                )
                                if (rewardedAd.isReady()) {
                                    rewardedAd.show(activity)
                                } else {
                                    crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                                }
                            }
                            else -> {
                                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                            }
                        }
                    }
                    else -> {
                        crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
                    }
                }
            } catch (t: Throwable) {
                CrackleMediationManager.logSspException(
                    t.stackTraceToString(),
                    "ssp=s13&core=1.2.7&sv=${getSdkVersion()}&av=1.2.7.0"
                )
                crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        } else {
            crackleNewAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun destroyInterstitialAd(ad: Any) {
    }

    override fun destroyRewardedAd(ad: Any) {
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
    }

    override fun destroyAppOpenAd(ad: Any) {
    }

    /**
     * Same as the public loadBannerAd except that hasMultipleRetryAdUnitIds selects AdFormat.U();
     * m and the budget parameters are not passed on.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        revenueCallback: () -> Unit,
        fullRevenueCallback: (Double) -> Unit,
        cpm: Double,
        cfg: Any,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        interval: Long,
        fixedDelay: Long,
        bundle: Bundle,
        timeout: Int,
        delay: Long,
        hasMultipleRetryAdUnitIds: Boolean,
        requestId: String,
        m: String,
        o: String,
        p: Boolean,
        q: Boolean
    ) {
        loadBannerAd(
            context = context,
            adUnitId = adUnitId,
            adFormat = if (hasMultipleRetryAdUnitIds) AdFormat.U() else adFormat[0],
            crackleNewAdViewAdListener = crackleNewAdViewAdListener,
            revenueCallback = revenueCallback,
            fullRevenueCallback = fullRevenueCallback,
            cpm = cpm,
            cfg = cfg,
            timeout = timeout,
            delay = delay,
            requestId = requestId,
            o = o
        )
    }

    /**
     * Returns a new empty FrameLayout without reading ad or binder.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return false
    }

    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
    }

    override fun setAppVolume(context: Context, volume: Double) {
    }

    override fun registerWebView(webView: WebView) {
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        cpm: Double,
        budgetConfig: Map<AdFormat, Pair<String, Double>>,
        delay: Long,
        hasMultipleRetryAdUnitIds: Boolean,
        requestId: String,
        crackleInAppListener: AdLoadCallback
    ) {
    }

    /**
     * Handles events from the route "2" MREC video and shares that load's flag as adLoaded and its
     * counter as index. priority carries the load timeout and is used as the expiry. The quartile,
     * viewability and display callbacks are empty.
     */
    private class RtbMrecAdListener(private val trackingUrl: Ref.ObjectRef<String>, private val adListener:  CrackleNewAdViewAdListener, private val ssp: ZZS13, private val crackleImpression: () -> Unit, private val adLoaded: AtomicBoolean, private val index: AtomicInteger, private val cpm: Double, private val context: Context, private val crackleRtbMrecVideo: CrackleRtbMrecVideo, private val placementId: String, private val priority: Int, private val onRevenueGenerated: (Double) -> Unit): CrackleRtbMrecListener {
        override fun onAdViewabilityGenerated() {}
        override fun onAdFirstQuartileGenerated() {}
        override fun onAdSecondQuartileGenerated() {}
        override fun onAdThirdQuartileGenerated() {}
        override fun onAdFourthQuartileGenerated() {}
        override fun onAdClicked() {
            // The click is tracked with the current tracking value, which after a load carries the
            // timestamp suffix.
            CrackleMediationManager.trackAdClick(trackingUrl.element)
            adListener.onAdClicked()
        }
        /**
         * Display failures are only logged with type=2; they never reach adListener or the load
         * counter.
         */
        override fun onAdFailedToDisplay(errMsg: String) { CrackleMediationManager.logSspException("type=2&errorMessage=$errMsg", "ssp=s13&core=1.2.7&sv=${ssp.sdkVersion}&av=1.2.7.0") }
        /**
         * Order matters to callers: the impression hook first, then the tracking call, then the
         * app's listener.
         */
        override fun onAdImpression() {
            crackleImpression()
            CrackleMediationManager.trackImpression(trackingUrl.element)
            adListener.onAdImpression()
        }

        /**
         * A load failure from the SDK counts as this load's single failure and uses the same flag
         * and counter check as every other failure path.
         */
        override fun onAdLoadFailed() {
            if (!adLoaded.get() && index.decrementAndGet() == 0) {
                adListener.onAdFailedToLoad(ssp.getInternalErrorMsg())
            }
        }

        /**
         * Appends the current time in milliseconds, turning "o" into "o_<millis>", and uses the
         * result as the requestId of the enqueued entry. Expiry is priority, or 230 when priority
         * is not positive. If the SDK reports success twice, each call enqueues another entry, but
         * only the first can flip adLoaded.
         */
        override fun onAdLoadSucceeded() {
            trackingUrl.element = "${trackingUrl.element}_${System.currentTimeMillis()}"
            val crackleAd = CrackleAd(cpm, 300, 250)
            CrackleMediationManager.enqueueAd(context.applicationContext, ssp.name, AdFormat.RB, listOf(crackleRtbMrecVideo) , if (priority <= 0) 230 else priority, placementId, crackleAd, trackingUrl.element, false)
            onRevenueGenerated(cpm / 1000)
            // Reported only if this call flips adLoaded and no failure has taken index to 0; a
            // timed-out load is still enqueued above.
            if (adLoaded.compareAndSet(false, true)) {
                if (index.get() > 0) {
                    adListener.onAdLoaded(crackleAd)
                }
            }
        }

        override fun onAdDisplayed() { }
    }

    /**
     * Handles the route "3" provider's results and shares that load's flag and counter as adLoaded
     * and pendingRequests; revenue is the CPM and priority the load timeout. Unlike
     * RtbMrecAdListener, it passes on the provider's own AdsError and keeps the requested
     * adFormat. Its default expiry is 55, and the tracking call comes before the impression hook.
     */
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
                // Timestamped as in RtbMrecAdListener: "o" becomes "o_<millis>" before it is used
                // as the entry's requestId and by later clicks and impressions.
                trackingUrl.element = "${trackingUrl.element}_${System.currentTimeMillis()}"
                val crackleAd =
                    CrackleAd(
                        revenue,
                        300,
                        250
                    )
                // The nullable adView and the provider's ad object are stored together as one
                // two-item entry.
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
                // Only a call that flips adLoaded while pendingRequests is still above 0 tells the
                // listener.
                if (adLoaded.compareAndSet(false, true)) {
                    if (pendingRequests.get() > 0) {
                        adListener.onAdLoaded(crackleAd)
                    }
                }
            }
        }

    /**
     * Passed to BannerAdLoader on route "4"; it shares the load's flag and counter as adLoaded and
     * pendingRequests. No tracking value is kept, so the enqueued requestId is empty and clicks
     * are forwarded without a tracking call.
     */
    private class BannerListener(private val ssp: ZZS13, private val adFormat: AdFormat, private val cpm: Double, private val context: Context, private val placementId: String, private val priority: Int, private val onRevenueGenerated: (Double) -> Unit, private val adLoaded: AtomicBoolean, private val pendingRequests: AtomicInteger, private val adListener: CrackleNewAdViewAdListener) : C_2() {
        /**
         * Wraps loadedAd.a in a centred FrameLayout sized from getBannerSize and enqueues it under
         * the requested adFormat, expiring after priority or 230 when priority is not positive.
         * The same one-time report rule as the other listeners applies.
         */
        override fun b(loadedAd: B_2) {
            val bannerSize = ssp.getBannerSize(adFormat)
            val width = bannerSize.first
            val height = bannerSize.second
            val crackleAd = CrackleAd(cpm, width, height)
            val frameLayout = FrameLayout(context)
            frameLayout.layoutParams = FrameLayout.LayoutParams(ssp.dpToPx(context,width.toFloat()), ssp.dpToPx(context,height.toFloat()), Gravity.CENTER)
            frameLayout.removeAllViews()
            frameLayout.addView(loadedAd.a)
            CrackleMediationManager.enqueueAd(context.applicationContext, ssp.name, adFormat, listOf(frameLayout), if (priority <= 0) 230 else priority, placementId, crackleAd, "", false)
            onRevenueGenerated(cpm / 1000)
            if (adLoaded.compareAndSet(false, true)) {
                if (pendingRequests.get() > 0) {
                    adListener.onAdLoaded(crackleAd)
                }
            }
        }

        /**
         * The reason text becomes the message of an AdsError with code -1, under the usual flag
         * and counter check.
         */
        override fun d(reason: String) {
            if (!adLoaded.get() && pendingRequests.decrementAndGet() == 0) {
                adListener.onAdFailedToLoad(AdsError(-1, reason))
            }
        }

        /**
         * Only the click is forwarded; the url argument is not passed on.
         */
        override fun c(url: String) {
            adListener.onAdClicked()
        }
    }

    /**
     * Counts the impression of a banner when its wrapper is first about to be drawn, then stops
     * listening.
     */
    private class BannerPreDrawListener(view: View, private val adView: FrameLayout, private val revenueCallback: () -> Unit, list: List<*>, ssp: ZZS13, private val adListener: CrackleNewAdViewAdListener?, context: Context) : ViewTreeObserver.OnPreDrawListener {
        /**
         * Returning true lets that first frame draw. revenueCallback runs before the listener
         * hears onAdImpression.
         */
        override fun onPreDraw(): Boolean {
            adView.viewTreeObserver.removeOnPreDrawListener(this)
            revenueCallback()
            adListener?.onAdImpression()
            return true
        }
    }

    /**
     * Passes the events of a shown RTB interstitial to the listener; the load was reported when it
     * was enqueued. The impression hook runs before the listener is told.
     */
    private class InterstitialListener(private val listener: CrackleNewAdListener, private val ssp: ZZS13, private val onImpression: () -> Unit) : CrackleRtbInterstitialAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {}
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {}
        /**
         * A display failure becomes onAdFailedToShow with the generic internal error; errMsg is
         * not passed on.
         */
        override fun onAdFailedToDisplay(errMsg: String) { listener.onAdFailedToShow(ssp.getInternalErrorMsg()) }
        override fun onAdDisplayed() { listener.onAdDisplayed() }
        override fun onAdImpression() {
            onImpression()
            listener.onAdImpression()
        }
        override fun onAdClicked() { listener.onAdClicked() }
        override fun onAdDismissed() { listener.onAdDismissed() }
    }

    /** As [InterstitialListener] for a shown RTB rewarded ad, which also passes on the reward. */
    private class RewardedListener(private val listener: CrackleNewAdListener, private val ssp: ZZS13, private val onImpression: () -> Unit, private val rewardListener: CrackleUserRewardListener?) : CrackleRtbRewardedAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {}
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {}
        /**
         * As in InterstitialListener, the SDK's message is replaced by the generic internal error.
         */
        override fun onAdFailedToDisplay(errMsg: String) { listener.onAdFailedToShow(ssp.getInternalErrorMsg()) }
        override fun onAdDisplayed() { listener.onAdDisplayed() }
        override fun onAdImpression() {
            onImpression()
            listener.onAdImpression()
        }
        override fun onAdClicked() { listener.onAdClicked() }
        override fun onAdDismissed() { listener.onAdDismissed() }
        /**
         * Converts the SDK's reward type into the core CrackleReward with the same amount and
         * label; a null rewardListener drops the reward.
         */
        override fun onUserRewarded(reward: tech.jalvalor.altenia.data.CrackleReward) { rewardListener?.onUserRewarded(CrackleReward(reward.amount, reward.label)) }
    }

    /**
     * State shared by every ZZS13 object, including any built without getInstance: the provider
     * reference and the IO scope live here, not in each object.
     */
    companion object {

        internal const val MREC_VIDEO_CONFIG_PARAMS = ""

        /**
         * Created once, when the companion is initialised; getInstance returns this same object on
         * every call.
         */
        private val instance: ZZS13 = ZZS13()

        // Supervised coroutine scope for background work
        private val sdkIoScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Optional video MREC provider, looked up by reflection in init
        private var mrecSSPInterface: VideoMrecSSPInterface? = null

        @Keep
        fun getInstance(): ZZS13 {
            return instance
        }
    }
}
