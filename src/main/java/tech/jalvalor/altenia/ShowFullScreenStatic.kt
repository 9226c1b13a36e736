/*
 * Shows a full-screen ad from HTML markup passed in the launching intent, inside a portrait,
 * immersive WebView. onCreate reads the markup and a JSON config whose "close" object later styles
 * the close button, then builds the WebView and its MraidBridge, and schedules a timeout that
 * reports failure unless rendered is true by then. The page drives its own close controls through
 * the methods exposed to JavaScript as "android": enableBackPress unlocks the back key, and
 * enableCloseActivity shows and styles the close button. Pauses and resumes, including those
 * caused by focus changes, are passed to the page as its countdownPaused variable and as MRAID
 * viewability events. All close and failure reports go through the shared companion callback.
 */
package tech.jalvalor.altenia

import callbacks.AdCallback
import app.webview.DefaultValues
import mraid.MraidBridge
import mraid.BannerAdState
import ads.util.TrackingHelper
import ui.ChromeClient
import ui.LayoutIds
import ui.ViewIds
import ui.WebClient

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import tech.jalvalor.altenia.core.domain.manager.ThreadManager

/**
 * Every report goes through callback with a safe call, so a null callback drops reports silently
 * while the activity still finishes.
 */
internal class ShowFullScreenStatic : AppCompatActivity() {

    var webView: WebView? = null
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    var mraidBridge: MraidBridge? = null
    /**
     * Read from the "icon_display" intent extra, false when absent.
     */
    var iconDisplay: Boolean = false
    companion object {
        /**
         * Lives in the companion, so it is shared by every instance, and assigning it changes the
         * target for any instance still open.
         */
        var callback: AdCallback? = null
    }
    /**
     * Set at the start of onCreate. loadStartTime is set just before the markup loads, and the
     * timeout message reports their difference.
     */
    var createTime: Long = 0L
    var loadStartTime: Long = 0L
    /**
     * True between onPause and onResume, so onWindowFocusChanged never pauses or resumes twice.
     */
    val paused: AtomicBoolean = AtomicBoolean(false)
    /**
     * If this is still false when the onCreate timeout fires, the ad is reported as failed and the
     * activity closes.
     */
    val rendered: AtomicBoolean = AtomicBoolean(false)
    var adMarkup: String = ""
    val state: BannerAdState = BannerAdState.LOADING
    var configParams: String = ""
    var closeConfig: JSONObject = JSONObject()
    /**
     * Stays false until the page calls enableBackPress. Until then onBackPressed swallows the back
     * key.
     */
    val backPressEnabled: AtomicBoolean = AtomicBoolean(false)
    val closing: AtomicBoolean = AtomicBoolean(false)
    /**
     * Volatile so the main-thread timeout sees the latest value when it appends it to the failure
     * message.
     */
    @Volatile
    var infoLogs: String = ""

    /**
     * On API 30 and later, content draws behind the bars, which are hidden and can be revealed by
     * a swipe. Older versions use sticky immersive flags instead. It is called again on every
     * focus change so bars revealed briefly are hidden again.
     */
    fun hideSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
            }
        } catch (_: Throwable) {
            // Ignore insets errors
        }
    }
    /**
     * Called from page JavaScript on a WebView thread rather than the main thread, which is why
     * the flag is atomic.
     */
    @JavascriptInterface
    fun enableBackPress() {
        try {
            backPressEnabled.set(true)
        } catch (t: Throwable) {
            // Ignore exception
        }
    }

    /**
     * The view is looked up on the calling JavaScript thread, but showing and styling it is posted
     * to the main thread.
     */
    @JavascriptInterface
    fun enableCloseActivity() {
        val closeButton = findViewById<ImageView>(ViewIds.closeButtonId)
        ThreadManager.runOnMainThread({
            showCloseButton(closeButton)
        })
    }

    /**
     * A click reports onAdClosed and then finishes. A failure while showing the button finishes
     * the activity without reporting a close.
     */
    private fun showCloseButton(closeButton: ImageView) {
        try {
            closeButton.visibility = View.VISIBLE
            layoutCloseButton()
            closeButton.setOnClickListener {
                callback?.onAdClosed()
                finish()
            }
        } catch (exception: Throwable) {
            finish()
        }
    }

    /**
     * Back does nothing until the page enables it. After that, default handling runs, the close is
     * reported, and the activity finishes.
     */
    override fun onBackPressed() {
        try {
            if (backPressEnabled.get()) {
                super.onBackPressed()
                callback?.onAdClosed()
                finish()
                return
            }
            return
        } catch (exception: Throwable) {
            // Ignore exception
            return
        }
    }
    /**
     * The timeout is scheduled before anything else so slow setup is covered too. Malformed config
     * JSON or a missing "close" object throws here and goes to handleException with code 900.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            createTime = System.currentTimeMillis()
            // Report and close if the ad has not rendered in time
            ThreadManager.runOnMainThreadWithDelayed(
                {
                    // Skips the report when the activity is already finishing or destroyed, for
                    // example after the user closed it.
                    if (! rendered.get() && !isFinishing && !isDestroyed) {
                        // With createTime 1000 and loadStartTime 1120, the message says 120. If
                        // setup failed before loading began, loadStartTime is still 0 and the
                        // difference is negative.
                        callback?.onAdFailedToShow(402, "STATIC_SLOW_ACTIVITY_RENDER_ERR and time to load ${(loadStartTime - createTime)} and info logs are \n${infoLogs} ")
                        finish()
                    }
                }, timeDelay = TrackingHelper.progressTimeoutA.get()
            )
            adMarkup = intent.getStringExtra("ad_markup") ?: ""
            // fix orientation
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            configParams = intent.getStringExtra("config_params") ?: DefaultValues.defaultRenderingParams
            // getJSONObject throws if "close" is absent, which aborts onCreate.
            closeConfig = JSONObject(configParams).getJSONObject("close")
            setContentView(LayoutIds.fullScreenLayoutId)
            // A bridge is created only when the WebView is found.
            webView = findViewById<WebView?>(ViewIds.webViewId1).also {
                mraidBridge = it?.let { view -> MraidBridge(view) }
            }
            iconDisplay = intent.getBooleanExtra("icon_display", false)
            setupWebView()
            hideSystemBars()
        } catch (exception: Throwable) {
            handleException(exception, 900)
        }
    }
    /**
     * The OM session is finished first, and the WebView is detached from its parent before it is
     * destroyed.
     */
    override fun onDestroy() {
        try {
            adSession?.finish()
            adSession = null
            super.onDestroy()
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
        } catch (t: Throwable) {
            // Ignore exception
        }
    }
    override fun onPause() {
        try {
            super.onPause()
            webView?.onPause()
            paused.set(true
            )
            // The page learns of the pause through its global countdownPaused and an MRAID
            // viewability event with isVisibleState=false.
            webView?.evaluateJavascript("countdownPaused = true;", null)
            mraidBridge?.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=${false}")
        } catch (t: Throwable) {
            // Ignore exception
        }
    }
    override fun onResume() {
        try {
            super.onResume()
            webView?.onResume();
            paused.set(false
            )
            webView?.evaluateJavascript("countdownPaused = false;", null)
            mraidBridge?.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=${true}")
        } catch (t: Throwable) {
            // Ignore exception
        }
    }
    /**
     * Losing focus, for example to a dialog or the notification shade, counts as a pause, and
     * regaining it counts as a resume. The paused flag stops repeat calls.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            super.onWindowFocusChanged(hasFocus)
            if (!hasFocus) {
                if (!paused.get()) {
                    onPause()
                }
            } else {
                if (paused.get()) {
                    onResume()
                }
            }
            hideSystemBars()
        } catch (t: Throwable) {
            // Ignore exception
        }
    }
    /**
     * Registers this activity as the JavaScript object "android" before the markup loads, so page
     * scripts can call the annotated methods. Chrome and web clients receive this activity so they
     * can report back into it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        try {
            val webSettings = webView?.settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webView?.addJavascriptInterface(this, "android")
            webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
            webSettings?.javaScriptEnabled = true
            webSettings?.mediaPlaybackRequiresUserGesture = false
            webSettings?.setSupportZoom(false)
            webSettings?.displayZoomControls = false
            webSettings?.builtInZoomControls = false
            webSettings?.domStorageEnabled = true
            webSettings?.loadsImagesAutomatically = true
            webSettings?.setSupportMultipleWindows(false)
            webSettings?.loadWithOverviewMode = true
            webSettings?.useWideViewPort = true
            webSettings?.javaScriptCanOpenWindowsAutomatically = true
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            webSettings?.allowFileAccess = false
            webSettings?.allowContentAccess = false
            webView?.setBackgroundColor(Color.BLACK)
            // inject markup here
            loadStartTime = System.currentTimeMillis()
            webView?.loadDataWithBaseURL(null, adMarkup, "text/html", "UTF-8", null);
            // Cookie setup has its own catch, so a failure there does not abort the rest of setup.
            try {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(webView, true)
            } catch (_: Throwable) {
            }
            webView?.webChromeClient = ChromeClient(this)
            webView?.webViewClient = WebClient(this)
        } catch (exception: Throwable) {
            // Any other setup failure is reported with code 1003 and closes the activity.
            handleException(exception, 1003)
        }
    }
    /**
     * control_size is multiplied by screen density: 30 at density 2.5 gives 75 px. If that step
     * throws, 75 px is used. A missing config key throws and finishes the activity.
     */
    private fun layoutCloseButton() {
        try {
            val closeButton = findViewById<ImageView>(ViewIds.closeButtonId);
            val controlSize = closeConfig.getInt("control_size")
            val horizontalAlignment = closeConfig.getString("horizontal_alignment")
            val verticalAlignment = closeConfig.getString("vertical_alignment")
            val padding = closeConfig.getInt("padding")
            val foregroundColor = closeConfig.getString("foreground_color")
            val backgroundColor = closeConfig.getString("background_color")

            val layoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = try {
                resources.displayMetrics.run { (controlSize.toFloat() * density).toInt() }
            } catch (t: Throwable) {
                75
            }
            layoutParams.height = try {
                resources.displayMetrics.run { (controlSize.toFloat() * density).toInt() }
            } catch (t: Throwable) {
                75
            }
            // Old alignment rules are cleared first so repeated calls do not stack conflicting
            // rules.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            // Values other than top/bottom or left/right add no rule, which leaves that axis at
            // RelativeLayout's default top or start edge.
            when (verticalAlignment.lowercase()) {
                "top" -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                "bottom" -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            when (horizontalAlignment.lowercase()) {
                "left" -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                "right" -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            when {
                verticalAlignment.equals("top", ignoreCase = true) && horizontalAlignment.equals(
                    "left",
                    ignoreCase = true
                ) -> layoutParams.setMargins(
                    padding,
                    padding,
                    0,
                    0
                )

                verticalAlignment.equals("top", ignoreCase = true) && horizontalAlignment.equals(
                    "right",
                    ignoreCase = true
                ) -> layoutParams.setMargins(
                    0,
                    padding,
                    padding,
                    0
                )

                verticalAlignment.equals(
                    "bottom",
                    ignoreCase = true
                ) && horizontalAlignment.equals("left", ignoreCase = true) -> layoutParams.setMargins(
                    padding,
                    0,
                    0,
                    padding
                )

                verticalAlignment.equals(
                    "bottom",
                    ignoreCase = true
                ) && horizontalAlignment.equals("right", ignoreCase = true) -> layoutParams.setMargins(
                    0,
                    0,
                    padding,
                    padding
                )
            }
            closeButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
            closeButton.layoutParams = layoutParams
            closeButton.requestLayout()
            // Color.parseColor throws on an unparseable string, and the catch below then finishes
            // the activity.
            closeButton.setColorFilter(
                Color.parseColor(foregroundColor),
                PorterDuff.Mode.SRC_IN
            )
            closeButton.setBackgroundColor(Color.parseColor(backgroundColor));
        } catch (exception: Throwable) {
            finish()
        }
    }
    /**
     * Builds the message from the exception message plus each stack frame on its own line. A null
     * message becomes the text "null". The activity always finishes after the report.
     */
    private fun handleException(exception: Throwable, errorCode: Int) {
        val stackTrace = exception.stackTrace.joinToString("\n")
        callback?.onAdFailedToShow(errorCode, exception.message + "\n" + stackTrace)
        finish()
    }
    /**
     * Shows the opt-out button. A click opens a URL built from TrackingHelper.ttIdQuery with
     * ACTION_VIEW, and failures such as no app to handle it are ignored. It has no JavaScript
     * annotation, so the page cannot call it directly.
     */
    fun showAdOptOut() {
        try {
            val url = "https://optout.example/ad-opt-out/${TrackingHelper.ttIdQuery}"
            val adOptOutBtn = findViewById<ImageView>(ViewIds.adOptOutButtonId)
            adOptOutBtn.visibility = View.VISIBLE
            adOptOutBtn.setOnClickListener {
                try{
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                    )
                } catch (_: Throwable) {

                }
            }
        } catch (_: Throwable) {

        }
    }


}
