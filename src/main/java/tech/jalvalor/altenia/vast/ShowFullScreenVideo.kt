/*
 * Runs a fullscreen video ad in a WebView that loads an HTML player template from the app assets,
 * and when handleClickSkip runs it hands off to an end-card page or closes. The player's
 * JavaScript calls the methods exposed under the name "android". Each of those callbacks forwards
 * its event to the shared static adEventListener and, on the main thread, to the OMID ad or media
 * events when they exist. Atomic flags such as started, completed, paused and muted carry playback
 * state between those bridge calls and the lifecycle callbacks. onCreate reads the intent extras,
 * builds the WebView and starts loading the template, then optionally starts OMID setup; a delayed
 * check closes the ad if it has not been flagged as rendered by then.
 */
package tech.jalvalor.altenia.vast

import ads.util.TrackingHelper

import app.webview.AdChromeClient
import app.webview.AdEventListener
import app.webview.AdHtmlLoader
import app.webview.DefaultValues
import app.webview.OmidSessionSetup
import app.webview.PrivacyHtmlLoader
import app.webview.VideoWebViewClient
import app.webview.ViewabilityObserver

import viewability.DelayedTask

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.safedk.android.utils.Logger

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.R

import tech.jalvalor.altenia.core.domain.manager.ThreadManager

import mraid.BannerAdState

import mraid.MraidBridge

import network.ConnectivityChecker

class ShowFullScreenVideo : AppCompatActivity() {
    // Playback timing and volume state fields
    var volume: Float = 0.0F
    /**
     * These are epoch milliseconds. The render timeout reports readyTime - createTime and
     * finishTime - createTime. If readyTime is still 0 when the timeout fires, the first value
     * comes out as a large negative number.
     */
    var createTime = 0L
    var readyTime = 0L
    var finishTime = 0L
    /**
     * Every use goes through a safe call, so if the layout has no such view, the WebView steps
     * silently do nothing.
     */
    var webView: WebView? = null

    // OMID session and ad measurement fields
    var adSessionConfiguration: AdSessionConfiguration? = null
    var adSessionContext: AdSessionContext? = null
    var partner: Partner? = null
    /**
     * onDestroy finishes adSession and then nulls it. adEvents and mediaEvents are only called
     * through safe calls inside try blocks, so their events are dropped while they are null.
     */
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    var mediaEvents: MediaEvents? = null

    /**
     * Created in showEndCardOrFinish around the same WebView. Once an end card is reported, it
     * carries MRAID visibility changes from onPause and onResume, and the open event from end-card
     * clicks.
     */
    var mraidBridge: MraidBridge? = null

    // Playback and loading flags
    val paused = AtomicBoolean(false)
    /**
     * Set by trackStart. Until it is set, video clicks are ignored, privacy clicks need
     * privacyIconShown, and pause or resume is not reported as a video event.
     */
    val started = AtomicBoolean(false)
    /**
     * Set by trackCompleteVideo. After that, muteAudio and unMuteAudio return at once, skip no
     * longer reports onSkipped, and pause and resume stop sending video events.
     */
    val completed = AtomicBoolean(false)
    val skipClicked = AtomicBoolean(false)
    var loadState: BannerAdState = BannerAdState.LOADING

    // UI visibility and network flags
    val privacyIconShown = AtomicBoolean(false)
    /**
     * Refreshed from ConnectivityChecker in setupWebView and in showEndCardOrFinish. When false at
     * skip time, the end card is not shown.
     */
    val networkConnected = AtomicBoolean(false)
    /**
     * Checked by the delayed render timeout; while it is false when that check runs, the activity
     * reports error 402 and closes.
     */
    val rendered = AtomicBoolean(false)

    // Creative metadata fields
    var skipOffset: Int = 5
    var iconResourceUrl: String = ""

    var clickUrl: String = ""

    /**
     * An empty value is replaced in onCreate by a default opt-out address built from
     * TrackingHelper.ttIdQuery. A later empty check in handleClickPrivacyIcon therefore only
     * matters if the field is cleared after onCreate.
     */
    var iconClickUrl: String = ""
    /**
     * Both local paths come from intent extras and are reset to empty in onDestroy.
     */
    var localVideoUrl: String = ""
    var localIconUrl: String = ""

    /**
     * Starts true, and trackStart overwrites it with the player's reported state. It decides
     * whether trackVideoProgress samples the device volume or treats the volume as 0.
     */
    val muted: AtomicBoolean = AtomicBoolean(true)
    val endCardVisible = AtomicBoolean(false)
    /**
     * -1 means no end card has been reported. onPause and onResume switch to MRAID visibility
     * events once it is 0 or more. It is also the first argument of onClick, so a video click
     * reports -1.
     */
    var endCardIndex = -1
    /**
     * Volatile, and every append happens inside synchronized(this), so text from bridge threads,
     * background asset reads and the main thread is not lost. The whole log goes into the 402
     * timeout error message.
     */
    @Volatile
    var debugLog: String = ""

    /**
     * These are static, so every instance shares one listener and one end-card setup, and they
     * outlive any single activity.
     */
    companion object {
        // Shared static callbacks and default end-card configuration values
        var adEventListener: AdEventListener? = null
        /**
         * An empty value makes showEndCardOrFinish close the ad instead of loading the end-card
         * page.
         */
        var endCardUrl: String = ""
        var defaultEndCardText: String = DefaultValues.defaultRenderingParams
        var iconHorizontalPosition: String = "left"
        var iconVerticalPosition: String = "bottom"
        var iconWidth: String = "15"
        var iconHeight: String = "15"

        /**
         * Logs the call, then returns quietly on a null intent. There is no catch here, so a
         * failure to start the activity reaches the caller; openExternalUrl swallows it.
         */
        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    /**
     * The outer try covers all setup. Any throwable that escapes the inner handlers is reported as
     * error 900 with its stack trace, and the activity finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            createTime = System.currentTimeMillis()

            // Report a render error and close when the player has not rendered in time
            ThreadManager.runOnMainThreadWithDelayed(Runnable {
                // This check is posted before any other setup, so the delay covers the whole
                // startup. The isFinishing and isDestroyed guard stops it from reporting or
                // finishing again after the ad has already closed.
                if (!rendered.get() && !isFinishing && !isDestroyed) {
                    finishTime = System.currentTimeMillis()
                    adEventListener?.onError(
                        402,
                        "SLOW_ACTIVITY_RENDER_ERR process Time is ${readyTime - createTime} and finish time is ${finishTime - createTime}and info logs are \n$debugLog "
                    )
                    finish()
                }
            }, TrackingHelper.progressTimeoutB.get())

            // Configure orientation from the launching intent
            val orientation = intent.getIntExtra("ORIENTATION", 0)
            requestedOrientation = when (orientation) {
                1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // Extract configuration passed in the launching intent
            val videoUrl = intent.getStringExtra("videoUrl") ?: ""
            val videoType = intent.getStringExtra("videoType") ?: ""
            skipOffset = intent.getIntExtra("offsetTime", 5)
            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconResourceUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            iconClickUrl = intent.getStringExtra("iconClickUrl") ?: ""
            val vendorList = intent.getStringArrayListExtra("vendorList") ?: arrayListOf()
            val jsResourceList = intent.getStringArrayListExtra("jsResourceList") ?: arrayListOf()
            val paramsList = intent.getStringArrayListExtra("paramsList") ?: arrayListOf()
            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""

            // Prepare fullscreen UI and web player
            setContentView(R.layout.full_screen_video)
            webView = findViewById(R.id.webView)
            setupWebView(videoUrl, videoType)
            // Applied after the content view exists, and applied again on every focus change.
            applyFullscreenFlags()

            // Use default opt-out icon destination if none was provided
            if (iconClickUrl.isEmpty()) {
                iconClickUrl = "https://sdk-provider.example/ad-opt-out/${TrackingHelper.ttIdQuery}"
            }

            // Initialize OMSDK partner and prepare session bootstrap script
            try {
                // partner is only created while OMID is active. Otherwise the session script is
                // never loaded and every OMID field stays null, so all measurement calls become
                // no-ops.
                if (Omid.isActive()) {
                    partner = Partner.createPartner("examplevendor", "1.5.2")
                }

                if (partner != null) {
                    // OmidSessionSetup is the callback that receives the script text, or null if
                    // reading the asset failed. On a cache hit it runs right away on this thread.
                    loadAssetThen(OmidSessionSetup(this@ShowFullScreenVideo, jsResourceList, vendorList, paramsList, videoUrl), "omsdk-v1_5_2.js")
                }
            } catch (e: Throwable) {
                // An OMID failure is only logged and the configuration fields are cleared; the ad
                // itself keeps running.
                synchronized(this) { debugLog = "$debugLog\nOMID setup failed - ${e.message}\n${e.stackTrace.joinToString("\n")} " }
                adSessionConfiguration = null
                adSessionContext = null
            }
        } catch (e: Throwable) {
            adEventListener?.onError(900, "${e.message}\n${e.stackTrace.joinToString("\n")}")
            finish()
        }
    }

    // Back navigation is disabled while the ad is shown
    override fun onBackPressed() {
    }

    /**
     * Sets paused before anything else, so a later window-focus change can tell that a pause
     * already happened.
     */
    override fun onPause() {
        try {
            // Pause web content and playback loop
            super.onPause()
            webView?.onPause()
            paused.set(true)
            // While the video is mid-playback, the pause goes to the listener and to OMID. After
            // completion with an end card shown, it goes out instead as MRAID not-visible.
            if (started.get() && !completed.get()) {
                adEventListener?.onVideoPaused()
                // In this class, OMID calls are always posted to the main thread and each has its
                // own try, so a failing measurement call cannot stop the bridge method that sent
                // it.
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.pause()
                    } catch (_: Throwable) {
                    }
                }
            } else if (endCardIndex >= 0) {
                try {
                    mraidBridge?.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=false")
                } catch (_: Throwable) {
                }
            }
            // Notify player JS that countdown/playback is paused
            webView?.evaluateJavascript("countdownPaused = true;", null)
        } catch (e: Throwable) {
        }
    }

    /**
     * On API 30 and above, the insets controller hides the system bars and lets a swipe show them
     * only for a moment. Older versions use the deprecated immersive-sticky visibility flags
     * instead.
     */
    fun applyFullscreenFlags() {
        try {
            // Hide system bars for immersive fullscreen playback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        } catch (_: Throwable) {
        }

    }

    /**
     * The session finish is posted, so it runs after onDestroy has returned.
     */
    override fun onDestroy() {
        // Finish OMID session on the main thread
        ThreadManager.runOnMainThread {
            try {
                adSession?.finish()
                adSession = null
            } catch (_: Throwable) {
            }
        }
        try {
            // Release WebView resources
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
            localVideoUrl = ""
            localIconUrl = ""
            super.onDestroy()
        } catch (e: Throwable) {
        }
    }

    /**
     * Clears paused and mirrors onPause: the listener and OMID get a resume event during playback,
     * or the end card gets MRAID visible.
     */
    override fun onResume() {
        try {
            // Resume web content and playback state
            super.onResume()
            webView?.onResume()

            paused.set(false)
            if (started.get() && !completed.get()) {
                adEventListener?.onVideoResumed()
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.resume()
                    } catch (_: Throwable) {
                    }
                }
            } else if (endCardIndex >= 0) {
                try {
                    mraidBridge?.fireEvent("fireMraidViewabilityChangeEvent?isVisibleState=true")
                } catch (_: Throwable) {
                }
            }
            // Notify player JS that countdown/playback can continue
            webView?.evaluateJavascript("countdownPaused = false;", null)
        } catch (e: Throwable) {
        }
    }

    /**
     * The paused flag stops a repeat call. Losing focus runs onPause only if not already paused,
     * and regaining focus runs onResume only if paused. For example, after openExternalUrl sets
     * paused, the focus loss it causes does not run onPause again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            // Pause when focus is lost and resume after focus returns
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
            // The fullscreen flags are applied again here so the bars are hidden once more after
            // focus returns.
            applyFullscreenFlags()
        } catch (e: Throwable) {
        }
    }

    /**
     * Results are cached in TrackingHelper.assetCache by file name, shared across instances. A
     * cache hit calls back synchronously on the calling thread. A miss reads the asset in the
     * background and posts the callback to the main thread.
     */
    fun loadAssetThen(callback: (String?) -> Unit, fileName: String) {
        try {
            // Return cached asset immediately when available
            val cached = TrackingHelper.assetCache[fileName]
            if (cached != null) {
                callback.invoke(cached)
                return
            }
            // Read asset text on background thread and post result to callback
            ThreadManager.runBackgroundTask {
                try {
                    // The whole asset is read as UTF-8 text and stored in the cache before the
                    // callback runs, so a later call for the same file skips the read.
                    val loaded = BufferedReader(
                        InputStreamReader(assets.open(fileName), Charsets.UTF_8),
                        8192
                    ).use { it.readText() }
                    TrackingHelper.assetCache[fileName] = loaded
                    ThreadManager.runOnMainThread {
                        callback.invoke(loaded)
                    }
                } catch (e: Throwable) {
                    // On a read failure the callback still runs, with null, so callers must handle
                    // a missing asset.
                    synchronized(this) { debugLog = "$debugLog\nAsset read failed for $fileName - ${e.message} " }
                    ThreadManager.runOnMainThread {
                        callback.invoke(null)
                    }
                }
            }
        } catch (e: Throwable) {
            // If scheduling the background read throws, the failure is only logged and the
            // callback is never invoked.
            synchronized(this) { debugLog = "$debugLog\nAsset read direct failed for $fileName - ${e.message} " }
        }
    }

    /**
     * Marking paused first means the focus loss caused by the external app does not send a second
     * pause. When focus returns, onResume runs and playback resumes.
     */
    fun openExternalUrl(url: String) {
        try {
            // Mark activity as paused before opening external browser/app
            paused.set(true)
            // An ACTION_VIEW intent opens the parsed URL. Any exception, including no app to
            // handle it, is swallowed.
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }.also {
                startActivitySafely(this, it)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun closeAd(msg: String) {
        try {
            // Forward close event to SDK listener and finish fullscreen
            adEventListener?.onClose(msg)
            finish()
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun onEndCardChanged(index: Int) {
        try {
            // Track displayed end card and notify SDK listener
            endCardIndex = index
            adEventListener?.onEndCardChanged(index)
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickEndCard(posX: Int, posY: Int, clickUrl: String) {
        try {
            // Ignore empty click targets
            if (clickUrl == "") return
            // Report end-card click and open destination
            adEventListener?.onClick(endCardIndex, posX, posY)
            openExternalUrl(clickUrl)
            mraidBridge?.fireEvent("open")
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.adUserInteraction(InteractionType.CLICK)
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            // Open privacy link only for valid/eligible states
            if (!started.get() && !privacyIconShown.get()) return
            if (iconClickUrl == "") return
            // Notify listener and open privacy destination
            adEventListener?.onPrivacyIconClick()
            openExternalUrl(iconClickUrl)
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickSkip() {
        try {
            // Mark skip and report skip-click before video completion
            skipClicked.set(true)
            adEventListener?.onSkipClick()
            if (!completed.get()) {
                try {
                    adEventListener?.onSkipped()
                    ThreadManager.runOnMainThread {
                        try {
                            mediaEvents?.skipped()
                        } catch (_: Throwable) {
                        }
                    }
                } catch (_: Throwable) {
                }
            }
            // Continue to end card or complete activity
            showEndCardOrFinish()
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickVideo(posX: Int, posY: Int) {
        try {
            // Allow video click only after playback starts and clickable URL exists
            if (!started.get()) return
            if (clickUrl == "") return
            // Report click and open main click-through URL
            adEventListener?.onClick(endCardIndex, posX, posY)

            openExternalUrl(clickUrl)
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.adUserInteraction(InteractionType.CLICK)
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackJsIssues(msg: String) {
        try {
            // Store player-side issues in the debug log
            synchronized(this) { debugLog += "\nJs Info Received - Issue is $msg " }

        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun muteAudio() {
        // Update local mute flag and report mute state
        if (completed.get()) return
        try {
            adEventListener?.onMute()
            muted.set(true)
            volume = 0.0F
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.volumeChange(volume)
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun unMuteAudio() {
        // Read current media volume and report unmute state
        if (completed.get()) return
        try {
            adEventListener?.onUnmute()
            muted.set(false)
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            val curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            volume = (curVolume.toFloat() / maxVolume * 1.0).toFloat()
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.volumeChange(volume)
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackImpression() {
        try {
            // Report viewable impression to SDK and OMID
            adEventListener?.onAdImpression()
            ThreadManager.runOnMainThread {
                try {
                    adEvents?.impressionOccurred()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackStart(dur: Double, pWidth: String, pHeight: String, iconVis: String, videoMuted: Boolean) {
        try {
            // Mark playback started, sync initial mute state, and report start event
            adEventListener?.onVideoStart(pWidth, pHeight, iconVis, videoMuted)
            started.set(true)
            muted.set(videoMuted)
            volume = if (!videoMuted) {
                val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                val curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                curVolume.toFloat() / maxVolume * 1.0F
            } else 0.0F

            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.start(dur.toFloat(), volume)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }

        try {
            // Start viewability timer after playback starts
            ThreadManager.runOnMainThread {
                try {
                    // A DelayedTask over the WebView, with a ViewabilityObserver and 2000 ms, is
                    // created and started on the main thread. Each call to trackStart starts
                    // another one.
                    val task = webView?.let { DelayedTask(it, ViewabilityObserver(), 2000L) }
                    task?.start()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackVideoProgress(dur: Int) {
        try {
            // Forward playback progress and detect volume changes
            adEventListener?.onVideoProgress(dur)
            val curVolume: Float = if (!muted.get()) {
                val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                val volume1 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume1 = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                volume1.toFloat() / maxVolume1 * 1.0F
            } else
                0.0F

            // While muted, the sample is 0, which matches the 0 that muteAudio stored, so no
            // repeat event is sent.
            if (volume != curVolume) {
                volume = curVolume
                ThreadManager.runOnMainThread {
                    try {
                        mediaEvents?.volumeChange(volume)
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        try {
            // Report first quartile progress to SDK and OMID
            adEventListener?.onFirstQuartile()
            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.firstQuartile()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        try {
            // Report midpoint progress to SDK and OMID
            adEventListener?.onMidpoint()

            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.midpoint()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        try {
            // Report third quartile progress to SDK and OMID
            adEventListener?.onThirdQuartile()

            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.thirdQuartile()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            // Mark completion and report final playback event
            completed.set(true)
            adEventListener?.onVideoComplete()

            ThreadManager.runOnMainThread {
                try {
                    mediaEvents?.complete()
                } catch (_: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
    }

    fun showEndCardOrFinish() {
        // Connectivity is checked again at this moment. With no end-card URL or no network, the ad
        // closes with an empty message. Otherwise the MRAID bridge is built on the current WebView
        // and the end-card asset is loaded through PrivacyHtmlLoader, which receives the HTML or
        // null. Any exception also closes the ad.
        try {
            // Show end card when network is available, otherwise finish
            networkConnected.set(ConnectivityChecker.isConnected(this))
            if (endCardUrl == "" || !networkConnected.get()) {
                adEventListener?.onClose("")
                finish()
                return
            }
            // Prepare MRAID bridge and load end-card HTML asset
            mraidBridge = webView?.let { wv -> MraidBridge(wv) }
            loadAssetThen(PrivacyHtmlLoader(this@ShowFullScreenVideo), "video_fs_ec.html")
        } catch (e: Throwable) {
            adEventListener?.onClose("")
            finish()
        }
    }

    fun setupWebView(videoUrl: String, videoType: String) {
        try {
            // Configure WebView settings for fullscreen video playback
            val wvSettings = webView?.settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webView?.addJavascriptInterface(this@ShowFullScreenVideo, "android")
            wvSettings?.cacheMode = WebSettings.LOAD_DEFAULT
            wvSettings?.javaScriptEnabled = true
            wvSettings?.mediaPlaybackRequiresUserGesture = false
            wvSettings?.setSupportZoom(false)
            wvSettings?.builtInZoomControls = false
            wvSettings?.displayZoomControls = false
            wvSettings?.domStorageEnabled = true
            wvSettings?.loadsImagesAutomatically = true
            wvSettings?.setSupportMultipleWindows(false)
            wvSettings?.loadWithOverviewMode = true
            wvSettings?.useWideViewPort = true
            wvSettings?.javaScriptCanOpenWindowsAutomatically = true
            wvSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            wvSettings?.allowFileAccess = true
            wvSettings?.allowContentAccess = true
            webView?.webChromeClient = AdChromeClient(this@ShowFullScreenVideo)
            webView?.webViewClient = VideoWebViewClient(this@ShowFullScreenVideo)
            try {
                // Choose video fullscreen HTML template from asset file based on video type
                val fileName: String = when (videoType) {
                    "application/x-mpegURL" -> "video_fs_hls.html"
                    "video/mp4" -> "video_fs.html"
                    "video/webm" -> "video_fs.html"
                    "video/x-quicktime" -> "video_fs.html"
                    "video/3gpp" -> "video_fs.html"
                    "application/x-mpegurl" -> "video_fs_hls.html"
                    "application/dash+xml" -> "video_fs_dash.html"
                    else -> {
                        // An unknown type reports error 200 and finishes. The return leaves only
                        // setupWebView, so onCreate still applies fullscreen flags and may start
                        // OMID setup.
                        adEventListener?.onError(200, "Invalid Ad Format Error for format: $videoType")
                        finish()
                        return
                    }
                }
                networkConnected.set(ConnectivityChecker.isConnected(this))
                // AdHtmlLoader receives the template text, or null if the read failed, together
                // with the type and URL needed to fill it.
                loadAssetThen(AdHtmlLoader(fileName, this@ShowFullScreenVideo, videoType, videoUrl), fileName)
            } catch (e: Throwable) {
                adEventListener?.onError(900, "${e.message}\n${e.stackTrace.joinToString("\n")}")
                finish()
            }
        } catch (e: Throwable) {
        }
    }
}
