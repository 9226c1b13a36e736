/*
 * Hosts an HTML ad in a fixed-size WebView and waits to load it until the view first takes up
 * screen space. The pre-draw listener set up in init runs checkVisibility before every frame. The
 * first visible frame injects the measurement script into adData and loads it. Every frame then
 * passes its visibility to updateViewability, which fires MRAID viewability events only when the
 * state changes. The view and window visibility callbacks keep the shared visible flag current, so
 * a hidden view or window reports not viewable. destroyAd removes the listener, finishes the ad
 * session and destroys the WebView two seconds later.
 */
package banner.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView

import com.iab.omid.library.crackletech.ScriptInjector
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession

import java.util.concurrent.atomic.AtomicBoolean

import mraid.BannerAdState

import mraid.MraidBridge

import ads.bidding.BannerErrorLogger as BannerViewCallback

import tech.jalvalor.altenia.core.domain.manager.ThreadManager

import ads.util.TrackingHelper

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class BannerWebView(
    context: Context,
    width: Float,
    height: Float,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : WebView(context, attrs, defStyleAttr) {
    /**
     * Has a private setter and is assigned only through setListener. Each error report casts it to
     * the imported callback type, and while it is null those reports are dropped.
     */
    var listener: BannerErrorHandler? = null
        private set
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    /**
     * Built with this view during construction; the client and this class send MRAID events
     * through it.
     */
    val mraidBridge = MraidBridge(this)
    /**
     * Must be non-empty before the first visible frame, because injection is tried only once.
     */
    internal var adData: String = ""
    /**
     * Starts as LOADING; the client sets it to DEFAULT when the page finishes.
     */
    internal var bannerAdState: BannerAdState = BannerAdState.LOADING
    /**
     * Set by the first visible frame whether or not loading then succeeds; updateViewability does
     * nothing until it is true.
     */
    internal val scriptInjected = AtomicBoolean(false)
    /**
     * When false, updateViewability ignores its argument and forces viewability to false.
     */
    internal val visible = AtomicBoolean(true)
    /**
     * Last viewability sent to the ad. It starts false, so the first visible frame after injection
     * fires a true event.
     */
    internal val viewable = AtomicBoolean(false)
    /**
     * The client checks this before opening a clicked link in another app; this file never clears
     * it.
     */
    internal val externalOpenAllowed = AtomicBoolean(true)
    /**
     * Values are in dp; init overwrites them with the constructor arguments, and onMeasure
     * converts them to pixels.
     */
    private var width: Float = 300.0f
    private var height: Float = 250.0f
    /**
     * Declared lateinit because it is assigned inside the try block, so destroyAd must check
     * isInitialized.
     */
    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

    init {
        try {
            // The ad markup and the injected scripts run as JavaScript, and DOM storage is enabled
            // for them.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowContentAccess = false
            settings.builtInZoomControls = false // Disable zoom controls
            settings.displayZoomControls = false // Hide zoom buttons
            isScrollContainer = false // Disable scrolling
            isVerticalScrollBarEnabled = false // Disable vertical scrolling
            isHorizontalScrollBarEnabled = false // Disable horizontal scrolling
            scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY // Don't show scrollbars
            overScrollMode = OVER_SCROLL_NEVER // Disable the bouncing effect at edges
            settings.setSupportZoom(false)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // The constructor parameters have the same names as these fields, so this. is needed
            // to store them.
            this.width = width
            this.height = height
            // This client handles page completion, clicks and loss of the render process.
            setWebViewClient(BannerWebViewClient(this, context))
            // Create the OnPreDrawListener
            preDrawListener =
                ViewTreeObserver.OnPreDrawListener {
                    // checkVisibility always returns true, so the frame is never cancelled.
                    checkVisibility(this)
                }
            // Add the OnPreDrawListener to the ViewTreeObserver
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (e: Throwable) {
            val error = "WEBVIEW_INIT_EXCEPTION $e"
            (listener as BannerViewCallback?)?.reportError(error, true)
        }
    }

    /**
     * Counts the view as visible when any part of it is on screen. For example, a view half
     * scrolled off screen still has a non-empty global rect, and alpha 0.1 still passes. Any
     * exception counts as not visible.
     */
    private fun checkVisibility(view: BannerWebView): Boolean {
        val visibility =
            try {
                val rect = Rect()
                // Check if the WebView is visible and occupying screen space
                (view.visibility == VISIBLE) &&
                    (view.alpha > 0.0f) &&
                    view.getGlobalVisibleRect(rect) &&
                    (rect.height() > 0) &&
                    (rect.width() > 0)
            } catch (e: Throwable) {
                false
            }
        // getAndSet makes injection run only once, even though this method runs before every
        // frame.
        if (visibility && !view.scriptInjected.getAndSet(true)) {
            try {
                // An empty adData still uses up the one-time flag, so this ad is never loaded
                // later.
                if (view.adData == "") {
                    (view.listener as BannerViewCallback?)?.reportError("Empty Banner Adm ", true)
                } else {
                    // Point the mraid.js reference at the bundled asset
                    view.adData = view.adData.replace("mraid.js", "file:///android_asset/mraid.js")
                    // Load external script content
                    val scriptContent =
                        view.resources.assets.open("omsdk-v1_5_2.js").bufferedReader().use {
                            // Reads the whole bundled script into memory; this happens once per
                            // view.
                            it.readText()
                        }
                    // Inject the script content directly into HTML
                    val html = ScriptInjector.injectScriptContentIntoHtml(scriptContent, view.adData)
                    // Load the data with the injected HTML and proper MIME type
                    view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
            } catch (e: Throwable) {
                val error = "SET_DATA_EXCEPTION $e"
                (view.listener as BannerViewCallback?)?.reportError(error, true)
            }
        }
        // Runs every frame, including the one that just queued the load.
        view.updateViewability(visibility)
        return true
    }

    /**
     * Example: with visible true and viewable false, a call with true sets viewable and fires
     * isVisibleState=true, and a repeat call fires nothing. With visible false, the argument is
     * ignored, and one false event fires only if viewable was true.
     */
    fun updateViewability(visibility: Boolean) {
        try {
            if (scriptInjected.get()) {
                if (visible.get()) {
                    if (viewable.get() != visibility) {
                        viewable.set(visibility)
                        mraidBridge.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=$visibility")
                    }
                } else if (viewable.get()) {
                    viewable.set(false)
                    mraidBridge.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=false")
                }
            }
        } catch (e: Throwable) {
            //ignore
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        try {
            // The parent's measure specs are ignored; the size always comes from the stored dp
            // values converted by dpToPx.
            val widthInPx = TrackingHelper.dpToPx(context,width)
            val heightInPx = TrackingHelper.dpToPx(context,height)
            setMeasuredDimension(widthInPx, heightInPx)
            val desiredWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(widthInPx, MeasureSpec.EXACTLY)
            val desiredHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(heightInPx, MeasureSpec.EXACTLY)
        } catch (e: Throwable) {
            //ignore
        }
    }

    override fun onVisibilityChanged(
        changedView: View,
        visibility: Int,
    ) {
        try {
            // changedView can be this view or an ancestor, so this view's own visibility is
            // checked as well.
            super.onVisibilityChanged(changedView, visibility)
            val vis =
                (visibility == VISIBLE) &&
                    (this.visibility == VISIBLE)
            visible.set(vis)
            updateViewability(vis)
        } catch (e: Throwable) {
            //ignore
        }
    }

    /**
     * Uses the same rule as onVisibilityChanged, but for the window. Whichever callback runs last
     * sets visible.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        try {
            super.onWindowVisibilityChanged(visibility)
            val vis =
                (visibility == VISIBLE) &&
                    (this.visibility == VISIBLE)
            visible.set(vis)
            updateViewability(vis)
        } catch (e: Throwable) {
            //ignore
        }
    }

    internal fun setListener(bannerWebViewListener: BannerErrorHandler) {
        listener = bannerWebViewListener
    }

    /**
     * Detaches the frame listener first, so no more injection or viewability checks run during the
     * delay before destruction.
     */
    fun destroyAd() {
        try {
            if (this::preDrawListener.isInitialized) {
                val viewTreeObserver = viewTreeObserver
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }
            if (adSession != null) {
                // The session is finished before the reference is cleared, so OMID sees the
                // session end.
                adSession!!.finish()
            }
            adSession = null
            // Destroy the WebView after a delay
            ThreadManager.runOnMainThreadWithDelayed({
                destroyWebView(this)
            },2000)
        } catch (e: Throwable) {
            val error = "DESTROY_BANNER_EXCEPTION $e"
            (listener as BannerViewCallback?)?.reportError(error, false)
        }
    }

    companion object {
        /**
         * Destroy the Android WebView.
         */
        fun destroyWebView(webView: BannerWebView) {
            // Any later call on this view after destroy is not supported by WebView.
            webView.destroy() // Destroy the WebView to free resources
        }
    }
}
