/*
 * Plays a VAST video ad in an MREC-sized FrameLayout by rendering an HTML player from assets in a
 * child WebView. load hands the markup to loadAd, which parses it on a background thread under a
 * 7-second timeout. On success, scheduleShow creates the WebView on the main thread, and
 * initAdData picks the creative, media file and icon, builds the OMID session context and calls
 * loadVideoHtml, whose pre-draw listener loads the page once the view is seen. The page then calls
 * the @JavascriptInterface methods, which fire VAST tracking URLs through ErrorUrlDispatcher, only
 * while vastResolver has an errorReporter, and post OMID events to the main thread. The skipped
 * flag moves visibility handling from video pause/resume to the end card's MRAID viewability, and
 * destroy fires close trackings and releases the WebView after a delay.
 */
package tech.jalvalor.altenia.ads

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import app.bidding.BidRequestManager
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import app.webview.DefaultValues
import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import mraid.MraidBridge
import mrec.MrecWebChromeClient
import ads.bidding.MrecWebViewClient
import mrec.ViewabilityCallback
import network.ConnectivityChecker
import viewability.DelayedTask
import mraid.BannerAdState
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.listeners.CrackleRtbMrecListener
import tech.jalvalor.altenia.vast4.ActiveView
import tech.jalvalor.altenia.vast4.Companion
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.Icon
import tech.jalvalor.altenia.vast4.MediaFile
import tech.jalvalor.altenia.vast4.RequestContext
import ads.util.TrackingHelper
import app.vast.ErrorUrlDispatcher
import app.vast.ResolvedVastAd
import app.vast.EventType.CLOSE
import app.vast.EventType.CLOSE_LINEAR
import app.vast.EventType.COMPLETE
import app.vast.EventType.CREATIVE_VIEW
import app.vast.EventType.FIRST_QUARTILE
import app.vast.EventType.MIDPOINT
import app.vast.EventType.MUTE
import app.vast.EventType.PAUSE
import app.vast.EventType.PROGRESS
import app.vast.EventType.RESUME
import app.vast.EventType.SKIP
import app.vast.EventType.START
import app.vast.EventType.THIRD_QUARTILE
import app.vast.EventType.UNMUTE
import app.vast.VastResolver

class CrackleRtbMrecVideo @Keep constructor(context: Context) : FrameLayout(context) {

    // --- VAST state ---
    private var vastResolver: VastResolver? = null
    /**
     * First ad of the parse result, assigned in loadAd. Every tracking dispatch reads it for
     * wrapper events and companions, and reads creative for inline linear events.
     */
    private var resolvedVastAd: ResolvedVastAd? = null
    /**
     * Created fresh in initAdData and passed with every dispatch. Its error code, click position,
     * player state, video size and media URL are written just before the dispatches that follow,
     * so the context holds the values current at that moment.
     */
    private var requestContext: RequestContext? = null
    /**
     * Set to null first thing in destroy, so later JS callbacks or background results report to
     * nobody. It is read from the background parse thread and from JS callback threads.
     */
    internal var listener: CrackleRtbMrecListener? = null

    // --- WebView ---
    internal var webView: WebView? = null

    // --- OMID ---
    var adSessionConfig: AdSessionConfiguration? = null
    /**
     * Built in initAdData only when an OMID partner could be created.
     */
    var adSessionContext: AdSessionContext? = null
    /**
     * Non-null only if Omid.isActive() was true when initAdData ran. A non-null value is the
     * condition for building adSessionConfig and adSessionContext.
     */
    internal var omidPartner: Partner? = null
    /**
     * Finished and cleared on the main thread in destroy.
     */
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    /**
     * Each OMID media call goes through ?. inside a try, so playback events are silently skipped
     * while this is null.
     */
    var mediaEvents: MediaEvents? = null

    // --- Ad data ---
    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
    /**
     * Created by loadEndCard around the current WebView. handleMraidViewability sends the end
     * card's viewability events through it.
     */
    internal var mraidBridge: MraidBridge? = null
    private var videoUrl: String = ""
    /**
     * handleClickVideo, pauseVideo and resumeVideo do nothing until this is true.
     */
    val started = AtomicBoolean(false)
    /**
     * Set at the end of trackCompleteVideo. After that, skip, mute and unmute fire no trackings.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Guards scheduleShow against showing twice; destroy resets it.
     */
    private val shown = AtomicBoolean(false)
    /**
     * Latest combined view and window visibility. It starts true, so the pre-draw listener can
     * start playback before any visibility callback arrives.
     */
    private val visible = AtomicBoolean(true)
    /**
     * Playback state that handleVisibilityChange last requested. Comparing against it means pause
     * and resume trackings fire only on real transitions.
     */
    private val playing = AtomicBoolean(false)
    /**
     * Becomes true on the first frame where the view is seen, so the player HTML is loaded exactly
     * once. Visibility changes are ignored before then.
     */
    private val webLoaded = AtomicBoolean(false)
    /**
     * Size in dp, 300 x 250 until loadAd replaces it with the requested size. It is used both by
     * onMeasure and by the WebView layout params.
     */
    private var width: Int = 300
    private var height: Int = 250
    /**
     * Set both on skip and on completion. Once true, visibility changes go to
     * handleMraidViewability instead of pausing or resuming the video.
     */
    internal val skipped = AtomicBoolean(false)
    internal var bannerAdState: BannerAdState = BannerAdState.LOADING
    /**
     * Gates end-card viewability events. Together with impressionFired, it also gates privacy-icon
     * clicks.
     */
    val ready = AtomicBoolean(false)
    /**
     * Last viewability value sent to the end card, so only changes are sent.
     */
    private val viewable = AtomicBoolean(false)
    /**
     * Connectivity result taken once when the player HTML is prepared.
     */
    private val supported = AtomicBoolean(false)

    // --- Constants ---
    private val appContext: Context = context.applicationContext
    /**
     * Written into requestContext.placementType in initAdData.
     */
    private val defaultRank = 3

    // --- Parsed VAST ---
    private var creative: Creative? = null
    private var mediaFile: MediaFile? = null
    private var icon: Icon? = null

    // --- Session state ---
    internal var sessionId: String = DefaultValues.defaultRenderingParams
    /**
     * Icon image URL, or the bundled privacy image when the VAST icon has none. It is inserted
     * into both the player and end-card templates.
     */
    private var privacyImageUrl: String = ""
    private val fallbackState = "-2"
    /**
     * Player width and height as "w,h", or "-1" until trackStart reports them.
     */
    private var videoSize = "-1"
    /**
     * "muted", an empty string after unmute, or "-1" before the player reports a state.
     */
    private var volumeState = "-1"
    /**
     * "x,y" of the last click, or "-1" when none was recorded or posX was 0.
     */
    private var clickPosition = "-1"
    /**
     * Set by trackImpression. Close trackings in destroy fire only when this is true.
     */
    internal val impressionFired = AtomicBoolean(false)
    /**
     * Volume as a fraction of the music stream's maximum, or 0 when muted. It holds the value last
     * sent to OMID, so trackVideoProgress sends only changes.
     */
    private var volume: Float = 0f
    /**
     * Maps a playback second to the progress tracking URLs due at that second. It is built in
     * initAdData and drained by trackVideoProgress.
     */
    private var progressEvents: Map<Int, List<String>> = emptyMap()

    // --- End card state ---
    private val muted = AtomicBoolean(true)
    /**
     * Companions taken from companionsWithResource; an index from onEndCardChanged selects among
     * them.
     */
    private var endCards: List<Companion> = emptyList()
    /**
     * Serialized end-card companions. An empty value makes loadEndCard return without loading
     * anything.
     */
    internal var trackingData: String = ""
    internal val endCardShown = AtomicBoolean(false)
    /**
     * Stays -1 until the page reports a card. getOrNull(-1) returns null, so an end-card click
     * before then fires no per-card trackings.
     */
    internal var endCardIndex: Int = -1
    /**
     * Makes the click trackings of all companionsWithoutResource fire on the first end-card click
     * only.
     */
    internal val endCardClicked = AtomicBoolean(false)

    // --- The names MrecWebViewClient and ViewabilityCallback read the VAST state by ---
    internal val vastDocument get() = vastResolver
    internal val adReport get() = requestContext
    internal val vastAd get() = resolvedVastAd
    internal val linearCreative get() = creative
    internal val mediaInfo get() = mediaFile
    internal val companionAd get() = icon
    internal val companions get() = endCards

    /**
     * Detach and destroy the WebView after a 2-second delay.
     */
    private fun scheduleDestroy() {
        // webView is read when the delayed task runs, not when it is scheduled. Detaching from the
        // parent comes before destroy(), and any failure during teardown is swallowed.
        ThreadManager.runOnMainThreadWithDelayed({
            try {
                (webView?.parent as? ViewGroup)?.removeView(webView)
                webView?.apply {
                    stopLoading()
                    onPause()
                    clearHistory()
                    clearCache(true)
                    removeAllViews()
                }
                webView?.destroy()
            } catch (_: Throwable) {
            }
        }, 2000L)
    }

    /**
     * Percent-encodes characters of [value] that have a meaning in HTML or
     * script text (quotes, angle brackets, backslash, backtick, whitespace and
     * control characters), so the URL stays a single literal in the template.
     */
    private fun encodeUrlForTemplate(value: String): String {
        // Works character by character: a listed character becomes the %XX form of each of its
        // UTF-8 bytes, and everything else is copied unchanged. For example, a"b c becomes
        // a%22b%20c.
        val sb = StringBuilder(value.length)
        for (ch in value) {
            if (ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '\\' || ch == '`' ||
                ch.isWhitespace() || ch.isISOControl()
            ) {
                for (b in ch.toString().toByteArray(Charsets.UTF_8)) {
                    // The mask is needed because Kotlin bytes are signed. A byte such as 0xC2 is
                    // -62, which without the mask would format as FFFFFFC2 instead of C2.
                    sb.append('%').append(String.format("%02X", b.toInt() and 0xFF))
                }
            } else {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Opens [url] in an external activity.
     */
    internal fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The view's context is not guaranteed to be an Activity, and starting an activity
            // from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. A missing handler or a bad
            // URI is swallowed, so the click simply opens nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    /**
     * Parses the VAST markup on a background thread, reports load success or
     * failure to the listener and, on success, schedules the show.
     */
    internal fun loadAd(adm: String, adWidth: Int, adHeight: Int, config: String, bidId: String, demandPartner : String) {
        // 7-second timeout guard — fires onAdLoadFailed if parse stalls
        val settled = AtomicBoolean(false)
        // The timeout task and the parse race on settled, and only the side whose
        // compareAndSet(false, true) succeeds reports. For example, if a parse takes 8 s,
        // onAdLoadFailed has already fired at 7 s and the parse result is dropped.
        try {
            ThreadManager.runBackgroundTask {
                val future = ThreadManager.runScheduledTask(
                    {
                        if (settled.compareAndSet(false, true)) {
                            listener?.onAdLoadFailed()
                        }
                    }, 7000L, TimeUnit.MILLISECONDS
                )
                // An exception from the parse or the checks lands in the catch. That catch reports
                // a failure only if the timeout has not already done so.
                try {
                    vastResolver = VastResolver()
                    val result = vastResolver!!.parseAdm(adm)
                    // The return comes before resolvedVastAd and the size are assigned, so a late
                    // parse leaves no state behind after the timeout has fired.
                    if (!settled.compareAndSet(false, true)) return@runBackgroundTask
                    future?.cancel(false)
                    // No ads in the result means a failure. The error log records the parse
                    // errors, the time and the full markup under the bidId and demand partner.
                    if (result.ads.isEmpty()) {
                        listener?.onAdLoadFailed()
                        BidRequestManager.addErrorLog(bidId, "Sdk Ver: 2.2.29  MREC Vast Parsing Failed Error Issue is " + result.errors + "  Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adm + "\n", demandPartner)
                        return@runBackgroundTask
                    }
                    resolvedVastAd = result.ads[0]
                    // An empty config keeps the default rendering params.
                    if (config != "") {
                        sessionId = config
                    }
                    width = adWidth
                    height = adHeight

                    // Picks the first creative with a linear part, ignoring companion-only
                    // creatives placed before it.
                    creative = resolvedVastAd?.vastAd?.inline?.creatives
                        ?.firstOrNull { it.linear != null }
                    // This fails when there are no creatives at all, and also when no creative is
                    // linear, because creative is then null and so mediaFiles is null.
                    if (resolvedVastAd?.vastAd?.inline?.creatives?.isEmpty() == true || creative?.linear?.mediaFiles == null) {
                        listener?.onAdLoadFailed()
                        BidRequestManager.addErrorLog(bidId, "Sdk Ver: 2.2.29  MREC Vast Parsing Failed Error Issue is " + result.errors + "  Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adm + "\n", demandPartner)
                        return@runBackgroundTask
                    }
                    // Success is reported here, before any WebView exists. The show itself is
                    // posted to the main thread by scheduleShow.
                    listener?.onAdLoadSucceeded()
                    scheduleShow()
                } catch (_: Throwable) {
                    if (settled.compareAndSet(false, true)) {
                        future?.cancel(false)
                        listener?.onAdLoadFailed()
                    }
                }
            }
        } catch (_: Throwable) {
            // Reached only if posting the background task itself throws.
            listener?.onAdLoadFailed()
        }
    }

    /**
     * Configure WebView for MREC video and load the HTML content
     * matching the video type once the view becomes visible.
     */
    private fun loadVideoHtml(url: String, videoType: String) {
        try {
            val s = webView?.settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Exposes every @JavascriptInterface method of this view to the page as
            // window.android. This is how the player reports start, quartiles, clicks and mute
            // changes.
            webView?.addJavascriptInterface(this, "android")
            s?.apply {
                cacheMode = WebSettings.LOAD_DEFAULT
                javaScriptEnabled = true
                // Lets the player start the video without a tap.
                mediaPlaybackRequiresUserGesture = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                domStorageEnabled = true
                loadsImagesAutomatically = true
                setSupportMultipleWindows(false)
                loadWithOverviewMode = true
                useWideViewPort = true
                javaScriptCanOpenWindowsAutomatically = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                allowFileAccess = true
                allowContentAccess = true
            }
        } catch (_: Throwable) {
        }
        webView?.webChromeClient = MrecWebChromeClient()
        webView?.webViewClient = MrecWebViewClient(this)

        try {
            // The asset is chosen by the media file's MIME type. For example,
            // "application/x-mpegURL" loads the HLS page, and any type not listed gives null and a
            // display failure.
            val contentStream: InputStream? = when (videoType) {
                "video/x-quicktime", "video/webm", "video/mp4", "video/3gpp" ->
                    resources.assets.open("video_mrec.html")

                "application/dash+xml" ->
                    resources.assets.open("video_mrec_dash.html")

                "application/x-mpegURL", "application/x-mpegurl" ->
                    resources.assets.open("video_mrec_hls.html")

                else -> null
            }
            if (contentStream == null) {
                listener?.onAdFailedToDisplay("Invalid Ad Format Error")
                // The error code is set on requestContext before the error URLs are dispatched
                // with it.
                requestContext?.errorCode = 405
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.collectedErrorUrls, requestContext)
                }
                return
            }
            // Connectivity is sampled once, here. A later loss of network is not detected by this
            // check.
            supported.set(ConnectivityChecker.isConnected(appContext))
            val contentData = contentStream.bufferedReader().use { it.readText() }
            if (!supported.get()) {
                requestContext?.errorCode = 402
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.collectedErrorUrls, requestContext)
                }
                listener?.onAdFailedToDisplay("Network Error")
                return
            }
            // The URLs are percent-encoded before they go into the template. VIDEO_TYPE is
            // inserted as is, and at this point it can only be one of the MIME strings matched
            // above.
            val baseUrlData = contentData
                .replace("URL_PLACEHOLDER", encodeUrlForTemplate(url))
                .replace("VIDEO_TYPE", videoType)
                .replace("PRIVACY_IMG", encodeUrlForTemplate(privacyImageUrl))
            // Runs before every frame. The view counts as seen only when it is VISIBLE, not fully
            // transparent and has a non-empty on-screen rectangle.
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                try {
                    val viewRect = Rect()
                    val canSee = visibility == VISIBLE && alpha > 0 &&
                            getGlobalVisibleRect(viewRect) && viewRect.height() > 0 && viewRect.width() > 0
                    if (!skipped.get()) {
                        // The page loads on the first frame where the view is seen. The asset base
                        // URL lets relative references in the template resolve to bundled assets.
                        if (canSee && !webLoaded.get()) {
                            webLoaded.set(true)
                            webView?.loadDataWithBaseURL("file:///android_asset/", baseUrlData, "text/html", "UTF-8", null)
                        }
                        handleVisibilityChange(canSee)
                    } else {
                        handleMraidViewability(canSee)
                    }
                } catch (_: Throwable) {
                }
                // Returning true lets the frame draw.
                true
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (ex: Throwable) {
            // The failure message carries the exception message followed by its stack trace, one
            // frame per line.
            listener?.onAdFailedToDisplay(ex.message + "\n" + ex.stackTrace.joinToString("\n"))
            requestContext?.errorCode = 900
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.collectedErrorUrls, requestContext)
            }
        }
    }

    /**
     * Fires the close trackings if an impression happened, deregisters the
     * pre-draw listener, finishes the OMID ad session and releases the WebView.
     */
    @Keep
    fun destroy() {
        try {
            // Clearing the listener first means nothing after this point reports back to the host.
            listener = null
            // Close trackings fire only for an ad that registered an impression. The order is
            // CLOSE_LINEAR and then CLOSE, each from the wrapper chain first and then from the
            // inline creative.
            if (impressionFired.get()) {
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == CLOSE_LINEAR }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == CLOSE_LINEAR }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == CLOSE }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == CLOSE }?.map { it.url } ?: emptyList(), requestContext)
                }
            }
            shown.set(false)
            if (::preDrawListener.isInitialized) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }
            // The OMID session is finished on the main thread before the delayed WebView teardown
            // is scheduled.
            ThreadManager.runOnMainThread {
                try {
                    adSession?.finish()
                    adSession = null
                    scheduleDestroy()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: end card clicked on the specified [posX], [posY] with
     * the companion's [clickUrl]. Opens the URL, fires the current end card's
     * click trackings and, once, the click trackings of all end-card companions.
     */
    @JavascriptInterface
    fun handleClickEndCard(posX: Int, posY: Int, clickUrl: String) {
        try {
            // An empty click URL is ignored completely, with no callback and no trackings.
            if (clickUrl.isEmpty())
                return
            listener?.onAdClicked()
            // A posX of 0 records "-1" whatever posY is. For example, (0, 40) gives "-1" and (12,
            // 40) gives "12,40".
            clickPosition = if (posX != 0) "$posX,$posY" else "-1"
            requestContext?.clickPosition = clickPosition
            openUrl(clickUrl)
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.adUserInteraction(InteractionType.CLICK)
                } catch (_: Throwable) {
                }
            }
            // Click trackings of the card shown now fire on every click. The group below fires
            // only once.
            val companion = endCards.getOrNull(endCardIndex)
            val ccList = companion?.companionClickTrackings ?: emptyList()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(ccList, requestContext)
            }
            if (!endCardClicked.get()) {
                endCardClicked.set(true)
                val companions: List<Companion> = resolvedVastAd?.companionsWithoutResource
                    ?.flatMap { it.companionAds?.companions ?: emptyList() }
                    ?: emptyList()
                val clickUrls = companions.flatMap { it.companionClickTrackings }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(clickUrls, requestContext)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: privacy icon tapped. Fires icon click trackings and
     * opens the icon click-through URL, falling back to the opt-out page
     * if no icon click-through is present.
     */
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            // The click is ignored only when the ad is neither ready nor has an impression.
            if (!ready.get() && !impressionFired.get())
                return
            // The opt-out page is used when there is no icon or no click-through. A click-through
            // that is present but empty opens nothing at all.
            val url = icon?.iconClicks?.iconClickThrough
                ?: "https://optout.example/ad-opt-out/" + TrackingHelper.ttIdQuery
            if (url == "")
                return
            try {
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(icon?.iconClicks?.iconClickTrackings, requestContext)
                }
            } catch (_: Throwable) {
            }
            openUrl(url)
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: user tapped the skip button. Marks the ad as
     * skipped and fires the skip trackings.
     */
    @JavascriptInterface
    fun handleClickSkip() {
        // skipped is set even after completion. The trackings and the OMID skip event fire only if
        // playback had not finished.
        skipped.set(true)
        if (!finished.get()) {
            try {
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == SKIP }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == SKIP }?.map { it.url } ?: emptyList(), requestContext)
                }
            } catch (_: Throwable) {
            }
            try {
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.skipped()
                    } catch (_: Throwable) {
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * JS callback: video surface tapped. Redirects to the creative's
     * click-through URL and records the click at [posX], [posY].
     */
    @JavascriptInterface
    fun handleClickVideo(posX: Int, posY: Int) {
        try {
            // Taps are ignored before playback starts and when the creative has no click-through
            // URL.
            if (!started.get())
                return
            val url = creative?.linear?.videoClicks?.clickThrough?.url ?: ""
            if (url == "")
                return
            listener?.onAdClicked()
            openUrl(url)
            // The position is stored in requestContext before the click trackings are dispatched
            // with it. Wrapper click trackings fire first, then the inline ones.
            clickPosition = if (posX != 0) "$posX,$posY" else "-1"
            requestContext?.clickPosition = clickPosition
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperVideoClicks?.flatMap { it.clickTrackings }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.videoClicks?.clickTrackings?.map { it.url } ?: emptyList(), requestContext)
            }
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.adUserInteraction(InteractionType.CLICK)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Updates playback state only when it actually changes.
     */
    private fun handleVisibilityChange(qVisible: Boolean) {
        // While the ad is visible, playback follows qVisible and acts only on a change. While it
        // is not visible, playback is paused if it was playing, whatever qVisible says. For
        // example, visible true, playing false and qVisible true leads to resumeVideo.
        try {
            if (!webLoaded.get()) {
                return
            }
            if (visible.get()) {
                if (playing.get() != qVisible) {
                    playing.set(qVisible)
                    if (qVisible) {
                        resumeVideo()
                    } else {
                        pauseVideo()
                    }
                }
            } else {
                if (playing.get()) {
                    playing.set(false)
                    pauseVideo()
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Prepare WebView layout, pick the media file and icon from the VAST data,
     * then build the OMID session context and load the video HTML on the main thread.
     */
    private fun initAdData() {
        try {
            // Called from scheduleShow on the main thread. The request context is rebuilt here
            // with the default values held by the fields above.
            requestContext = RequestContext()
            requestContext?.transactionId = fallbackState
            requestContext?.placementType = defaultRank
            requestContext?.videoSize = videoSize
            requestContext?.playerState = volumeState
            requestContext?.clickPosition = clickPosition

            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
            overScrollMode = OVER_SCROLL_NEVER

            // Recomputed with the same rule loadAd used to validate the ad.
            creative = resolvedVastAd?.vastAd?.inline?.creatives
                ?.firstOrNull { it.linear != null }
            val creativesRaw = resolvedVastAd?.companionsWithResource
            // The privacy icon is the first icon of the first linear creative listed in
            // iconsWithResource.
            icon = resolvedVastAd?.iconsWithResource?.firstOrNull()?.linear?.icons?.firstOrNull()
            // Rank of each supported media type by its position in the default list
            val typeRanks = DefaultValues.defaultPairs.withIndex().associate { it.value to it.index }
            // Sorted by type rank, then by larger pixel area. For example, with two equally ranked
            // files, 640x360 (230400 px) beats 320x180; a type not in the list ranks Int.MAX_VALUE
            // and wins only when no ranked type is present.
            mediaFile = creative?.linear?.mediaFiles?.mediaFiles
                ?.sortedWith(
                    compareBy<MediaFile> { typeRanks[it.type] ?: Int.MAX_VALUE }
                        .then(compareByDescending<MediaFile> {
                            it.width * it.height
                        })
                )?.firstOrNull()
            // With no media file, both the URL and the type are empty, and loadVideoHtml then
            // fails on the type.
            videoUrl = mediaFile?.url ?: ""
            val videoType = mediaFile?.type ?: ""
            privacyImageUrl = icon?.staticResource?.url ?: ""
            creative?.universalAdIds?.joinToString(",") { "${it.idValue}_${it.idRegistry ?: ""}" }
            requestContext?.mediaUrl = mediaFile?.url ?: ""
            if (privacyImageUrl == "") {
                privacyImageUrl = "file:///android_asset/crackle_privacy.png"
            }
            ThreadManager.runOnMainThread {
                try {
                    if (Omid.isActive()) {
                        // No partner is created when OMID is inactive, and then no session
                        // configuration or context is built either.
                        omidPartner = Partner.createPartner("crackletech", "1.5.2")
                    }
                    if (omidPartner != null) {
                        val omidJs = resources.assets.open("omsdk-v1_5_2.js")
                            .bufferedReader().use { it.readText() }
                        val resourceList = mutableListOf<VerificationScriptResource>()
                        // Collect verification scripts from the ad's verifications
                        val requestedVerificationAd = resolvedVastAd?.collectedVerifications
                        if (requestedVerificationAd != null) {
                            for (vsResource in requestedVerificationAd) {
                                // Only the first JavaScript resource of each verification is used,
                                // and verifications without one are skipped.
                                val jsResource = vsResource.javaScriptResources.firstOrNull() ?: continue
                                try {
                                    // A malformed URL throws here and drops only that
                                    // verification.
                                    val url = URL(jsResource.url)
                                    val vendorKey = vsResource.vendor
                                    val params = vsResource.verificationParameters
                                    // Parameters are attached only when both the vendor and the
                                    // parameters are non-blank; otherwise the resource is
                                    // registered by URL alone.
                                    if (vendorKey.isNullOrBlank() || params.isNullOrBlank()) {
                                        resourceList += VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                                    } else {
                                        resourceList += VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params)
                                    }
                                } catch (_: Throwable) {
                                }
                            }
                        }
                        // The configuration is video creative with one-pixel impressions, both
                        // owners native, and false as the final flag.
                        adSessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                            CreativeType.VIDEO,
                            ImpressionType.ONE_PIXEL,
                            Owner.NATIVE,
                            Owner.NATIVE,
                            false
                        )
                        adSessionContext = AdSessionContext.createNativeAdSessionContext(
                            omidPartner,
                            omidJs,
                            resourceList,
                            videoUrl,
                            null
                        )
                    }
                    // The player is loaded whether or not OMID is available.
                    loadVideoHtml(videoUrl, videoType)
                    // The duration falls back to 15 seconds when it is missing or does not parse
                    // to a positive value. That duration sets how TrackingHelper groups progress
                    // offsets into seconds.
                    val dur = creative?.linear?.duration
                        ?.let { TrackingHelper.parseTimeToSeconds(it) }
                        ?.takeIf { it > 0 } ?: 15
                    progressEvents = TrackingHelper.groupProgressEvents(
                        resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == PROGRESS } ?: emptyList(),
                        creative?.linear?.trackingEvents?.filter { it.event == PROGRESS } ?: emptyList(),
                        dur
                    )
                    // Collect the companions used as end cards.
                    val endCardCompanions = creativesRaw?.flatMap { res ->
                        res.companionAds?.companions ?: emptyList()
                    } ?: emptyList()
                    endCards = endCardCompanions
                    trackingData = TrackingHelper.serializeTrackingEvents(endCardCompanions)
                } catch (ex: Throwable) {
                    // The inner catch handles failures in the posted main-thread work. The outer
                    // catch handles failures during the synchronous setup above.
                    listener?.onAdFailedToDisplay(ex.message + "\n" + ex.stackTrace.joinToString("\n"))
                    requestContext?.errorCode = 900
                    if (vastResolver?.errorReporter != null) {
                        ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.collectedErrorUrls, requestContext)
                    }
                }
            }
        } catch (ex: Throwable) {
            listener?.onAdFailedToDisplay(ex.message + "\n" + ex.stackTrace.joinToString("\n"))
            requestContext?.errorCode = 900
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.collectedErrorUrls, requestContext)
            }
            return
        }
    }

    /**
     * Public entry point: loads at [w] x [h] dp with [config] as the player config, without a bidId or
     * demandPartner.
     */
    @Keep
    fun load(adm: String, w: Int, h: Int, config: String) {
        try {
            // Passes an empty bidId and demand partner, so error logs from this path carry
            // neither.
            loadAd(adm, w, h, config, "", "")
        } catch (_: Throwable) {
            listener?.onAdLoadFailed()
        }
    }

    /**
     * JS callback: ad audio muted. Fires mute + custom click trackings
     * and updates internal volume state.
     */
    @JavascriptInterface
    fun muteAudio() {
        // Ignored after completion. Muting fires the wrapper and inline MUTE trackings and the
        // custom clicks of every inline linear creative, then reports volume 0 to OMID.
        if (!finished.get()) {
            try {
                volumeState = "muted"
                requestContext?.playerState = "muted"
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == MUTE }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == MUTE }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(
                        resolvedVastAd?.inline?.creatives
                            ?.filter { it.linear != null }
                            ?.flatMap { creative ->
                                creative.linear?.videoClicks?.customClicks ?: emptyList()
                            }
                            ?.map { it.url } ?: emptyList(),
                        requestContext,
                    )
                }
                muted.set(true)
                volume = 0f
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.volumeChange(volume)
                    } catch (_: Throwable) {
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * After the video is skipped or completed, viewability changes are sent to
     * the end card through [mraidBridge] and pause or resume its countdown.
     */
    private fun handleMraidViewability(qVisible: Boolean) {
        try {
            // Nothing is sent until the end card is ready. The page's countdownPaused flag follows
            // viewability, so the countdown runs only while the card can be seen.
            if (!ready.get()) {
                return
            }
            if (visible.get()) {
                if (viewable.get() != qVisible) {
                    viewable.set(qVisible)
                    mraidBridge?.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=$qVisible")
                    if (qVisible) {
                        webView?.evaluateJavascript("countdownPaused = false;", null)
                    } else {
                        webView?.evaluateJavascript("countdownPaused = true;", null)
                    }
                }
            } else {
                // When the view is hidden, a single false event is sent if the card was viewable
                // before.
                if (viewable.get()) {
                    viewable.set(false)
                    mraidBridge?.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=false")
                    webView?.evaluateJavascript("countdownPaused = true;", null)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: currently visible end card changed to [qIndex].
     * Updates request context media URL and fires creative-view trackings.
     */
    @JavascriptInterface
    fun onEndCardChanged(qIndex: Int) {
        try {
            // The media URL becomes the card's static image, or falls back to the video URL. For
            // example, an index outside endCards gives the video URL and fires no creative-view
            // trackings.
            endCardIndex = qIndex
            requestContext?.mediaUrl = endCards.getOrNull(qIndex)?.staticResource?.url?.takeIf { it.isNotEmpty() }
                ?: mediaFile?.url ?: ""
            val companion = endCards.getOrNull(endCardIndex)
            // Creative-view trackings fire on every change, including a return to a card shown
            // before.
            val cvList = companion?.trackingEvents?.filter { it.event == CREATIVE_VIEW }?.map { it.url } ?: emptyList()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(cvList, requestContext)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            // The size is fixed from width and height in dp whatever the parent offers. The
            // EXACTLY specs make children measure against that same size.
            val widthPx = TrackingHelper.dpToPx(context, width.toFloat())
            val heightPx = TrackingHelper.dpToPx(context, height.toFloat())
            setMeasuredDimension(widthPx, heightPx)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY),
            )
        } catch (_: Throwable) {
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        try {
            // The visibility passed in belongs to changedView, which may be an ancestor, so the
            // view's own visibility is checked as well.
            val qVisible = visibility == VISIBLE && getVisibility() == VISIBLE
            visible.set(qVisible)
            if (!skipped.get()) {
                handleVisibilityChange(qVisible)
            } else {
                handleMraidViewability(qVisible)
            }
            super.onVisibilityChanged(changedView, visibility)
        } catch (_: Throwable) {
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        try {
            // Leaving the window, such as the activity going to the background, pauses playback
            // through the same path as a view visibility change.
            val qVisible = visibility == VISIBLE && getVisibility() == VISIBLE
            visible.set(qVisible)
            if (!skipped.get()) {
                handleVisibilityChange(qVisible)
            } else {
                handleMraidViewability(qVisible)
            }
            super.onWindowVisibilityChanged(visibility)
        } catch (_: Throwable) {
        }
    }

    /**
     * Pause media playback, fire pause trackings, and update OMID media
     * events session. Called from [handleVisibilityChange].
     */
    private fun pauseVideo() {
        try {
            // Visibility pauses before playback starts fire nothing. The WebView is paused, PAUSE
            // trackings fire from the wrapper then inline, and OMID is told.
            if (!started.get())
                return
            webView?.onPause()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == PAUSE }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == PAUSE }?.map { it.url } ?: emptyList(), requestContext)
            }
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.pause()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Resume media playback, fire resume trackings, and update OMID media
     * events session. Called from [handleVisibilityChange].
     */
    private fun resumeVideo() {
        try {
            if (!started.get())
                return
            // Resuming also clears the page's countdownPaused flag.
            webView?.onResume()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == RESUME }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == RESUME }?.map { it.url } ?: emptyList(), requestContext)
            }
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.resume()
                } catch (_: Throwable) {
                }
            }
            webView?.evaluateJavascript("countdownPaused = false;", null)
        } catch (_: Throwable) {
        }
    }

    /**
     * Sets the [CrackleRtbMrecListener] listener for this ad instance.
     *
     * @param listener The [CrackleRtbMrecListener] to set.
     */
    @Keep
    fun setListener(listener: CrackleRtbMrecListener?) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    /**
     * Guard against double-show, create the WebView with layout params,
     * add it to the view hierarchy, and kick off [initAdData].
     */
    private fun scheduleShow() {
        ThreadManager.runOnMainThread {
            try {
                // A second show is rejected with a display failure and leaves the existing WebView
                // as it is.
                if (shown.get()) {
                    listener?.onAdFailedToDisplay("Ad Already Requested To Show")
                } else {
                    shown.set(true)
                    webView = WebView(context)
                    webView!!.setBackgroundColor(Color.TRANSPARENT)
                    // Converts dp to px with the display density, truncating toward zero. For
                    // example, 250 dp at density 2.625 is 656.25, which becomes 656 px.
                    val dpToPxWidth = try {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics
                        ).toInt()
                    } catch (_: Throwable) {
                        0
                    }
                    val dpToPxHeight = try {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics
                        ).toInt()
                    } catch (_: Throwable) {
                        0
                    }
                    this.addView(webView, LayoutParams(dpToPxWidth, dpToPxHeight, Gravity.CENTER))
                    initAdData()
                }
            } catch (ex: Throwable) {
                listener?.onAdFailedToDisplay(ex.message + "\n" + ex.stackTrace.joinToString("\n"))
                requestContext?.errorCode = 900
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.collectedErrorUrls, requestContext)
                }
            }
        }
    }

    /**
     * JS callback: video playback completed. Loads the end card, fires
     * complete tracking + OMID complete event and sets finished state.
     */
    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            // skipped is set before the end card loads, so visibility changes after this point go
            // to the end card. finished is set last, after the OMID complete event has been
            // posted.
            skipped.set(true)
            loadEndCard()
            listener?.onAdFourthQuartileGenerated()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == COMPLETE }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == COMPLETE }?.map { it.url } ?: emptyList(), requestContext)
            }
        } catch (_: Throwable) {
        }
        ThreadManager.runOnMainThread {
            try {
                mediaEvents?.complete()
            } catch (_: Throwable) {
            }
        }
        finished.set(true)
    }

    /**
     * JS callback: video reached first-quartile (25%). Fires quartile
     * tracking events and OMID first-quartile event.
     */
    @JavascriptInterface
    fun trackFirstQuartile() {
        // The OMID event is posted first, then the listener and the wrapper and inline trackings
        // run on the calling thread.
        ThreadManager.runOnMainThread {
            try {
                mediaEvents?.firstQuartile()
            } catch (_: Throwable) {
            }
        }
        try {
            listener?.onAdFirstQuartileGenerated()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == FIRST_QUARTILE }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == FIRST_QUARTILE }?.map { it.url } ?: emptyList(), requestContext)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: ad impression. Marks impression as fired,
     * fires impression trackers and OMID impression event.
     */
    @JavascriptInterface
    fun trackImpression() {
        ThreadManager.runOnMainThread {
            try {
                adEvents?.impressionOccurred()
            } catch (_: Throwable) {
            }
        }
        try {
            listener?.onAdImpression()
            // Set after the listener callback. It enables the close trackings in destroy and the
            // privacy-icon click.
            impressionFired.set(true)
            val impressionUrls = resolvedVastAd?.collectedImpressions?.map { it.url }
            if (impressionUrls != null && vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(
                    impressionUrls,
                    requestContext
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: video reached mid-point (50%). Fires mid-point
     * tracking events and OMID mid-point event.
     */
    @JavascriptInterface
    fun trackMidPoint() {
        ThreadManager.runOnMainThread {
            try {
                mediaEvents?.midpoint()
            } catch (_: Throwable) {
            }
        }
        try {
            listener?.onAdSecondQuartileGenerated()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == MIDPOINT }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == MIDPOINT }?.map { it.url } ?: emptyList(), requestContext)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: video playback started. Updates state, fires all start-phase
     * trackings, schedules the viewability check, and sets initial volume.
     */
    @JavascriptInterface
    fun trackStart(dur: Double, pWidth: String, pHeight: String, iconVis: String, videoMuted: Boolean) {
        ThreadManager.runOnMainThread {
            try {
                // Starts a 2000 ms delayed viewability check through ViewabilityCallback. The !!
                // throws inside the try when there is no WebView, and then the check is skipped.
                DelayedTask(webView!!, ViewabilityCallback(this@CrackleRtbMrecVideo), 2000L).start()
            } catch (_: Throwable) {
            }
        }
        try {
            listener?.onAdDisplayed()
            // Player size arrives from the page as strings and is stored as "w,h".
            videoSize = "$pWidth,$pHeight"
            volumeState = if (videoMuted) "muted" else ""
            muted.set(videoMuted)
            requestContext?.videoSize = videoSize
            requestContext?.playerState = volumeState

            // Creative-view trackings fire before start trackings, each from the wrapper chain
            // first and then from the inline creative.
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == CREATIVE_VIEW }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == CREATIVE_VIEW }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == START }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == START }?.map { it.url } ?: emptyList(), requestContext)
            }
            // Icon view trackings fire unless the page reports the icon's display as "none".
            if (iconVis != "none") {
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(icon?.iconViewTracking, requestContext)
                }
            }
            // Measurable-impression URLs come from ActiveView extensions; extensions of other
            // types are ignored.
            val measurableImpressionUrls = resolvedVastAd?.collectedExtensions?.filterIsInstance<ActiveView>()
                ?.mapNotNull { it.measurableImpressionUrl } ?: emptyList()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(measurableImpressionUrls, requestContext)
            }
            // The start volume is the music stream's current level over its maximum. For example,
            // 7 of 15 gives about 0.467, and a muted start reports 0.
            volume = if (!videoMuted) {
                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1f
            } else {
                0f
            }
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.start(dur.toFloat(), volume)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: video reached third-quartile (75%). Fires quartile
     * tracking events and OMID third-quartile event.
     */
    @JavascriptInterface
    fun trackThirdQuartile() {
        ThreadManager.runOnMainThread {
            try {
                mediaEvents?.thirdQuartile()
            } catch (_: Throwable) {
            }
        }
        try {
            listener?.onAdThirdQuartileGenerated()
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == THIRD_QUARTILE }?.map { it.url } ?: emptyList(), requestContext)
            }
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == THIRD_QUARTILE }?.map { it.url } ?: emptyList(), requestContext)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: periodic video progress tick. Updates volume from
     * [AudioManager] and fires any progress tracking events at [dur].
     */
    @JavascriptInterface
    fun trackVideoProgress(dur: Int) {
        try {
            // The volume is re-read on every tick, and OMID is told only when it differs from the
            // last value sent.
            val currentVolume = if (!muted.get()) {
                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1f
            } else {
                0f
            }
            if (volume != currentVolume) {
                volume = currentVolume
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.volumeChange(volume)
                    } catch (_: Throwable) {
                    }
                }
            }
            // dur is the whole playback second reported by the page, and seconds with nothing due
            // return here. For example, with {5: [a, b]} a tick at 5 fires a and b and removes the
            // entry, so a second tick at 5 fires nothing.
            val quartiles = progressEvents[dur] ?: return
            if (vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(quartiles, requestContext)
            }
            (progressEvents as? MutableMap<Int, List<String>>)?.remove(dur)
        } catch (_: Throwable) {
        }
    }

    /**
     * JS callback: ad audio unmuted. Fires unmute + custom click
     * trackings and updates internal volume state.
     */
    @JavascriptInterface
    fun unMuteAudio() {
        // Ignored after completion. Unlike mute, the unmute volume is read from the music stream
        // rather than set to a fixed value.
        if (!finished.get()) {
            try {
                volumeState = ""
                requestContext?.playerState = volumeState
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(resolvedVastAd?.wrapperLinearTrackingEvents?.filter { it.event == UNMUTE }?.map { it.url } ?: emptyList(), requestContext)
                }
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(creative?.linear?.trackingEvents?.filter { it.event == UNMUTE }?.map { it.url } ?: emptyList(), requestContext)
                }
                muted.set(false)
                if (vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(
                        resolvedVastAd?.inline?.creatives
                            ?.filter { it.linear != null }
                            ?.flatMap { creative ->
                                creative.linear?.videoClicks?.customClicks ?: emptyList()
                            }
                            ?.map { it.url } ?: emptyList(),
                        requestContext,
                    )
                }
                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                volume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0).toFloat()
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.volumeChange(volume)
                    } catch (_: Throwable) {
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Load end-card HTML on the main thread, replacing the player
     * content when the video completes. Does nothing without end cards.
     */
    internal fun loadEndCard() {
        try {
            // Without serialized end-card companions, the player page stays in place after
            // completion.
            if (trackingData == "") {
                return
            }
            // Bridge for MRAID events sent to the end card
            mraidBridge = webView?.let { MraidBridge(it) }
            ThreadManager.runOnMainThread {
                try {
                    val contentData = resources.assets.open("video_ad_ec.html").bufferedReader().use { it.readText() }
                    val baseUrlData = contentData
                        .replace("PRIVACY_IMG", encodeUrlForTemplate(privacyImageUrl))
                    // Loading into the same WebView replaces the player page. A null base URL is
                    // used here, unlike the asset base URL used for the player.
                    webView?.loadDataWithBaseURL(null, baseUrlData, "text/html", "UTF-8", null)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

}
