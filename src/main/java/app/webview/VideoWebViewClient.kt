/*
 * Drives the full-screen video ad's web view. When a page finishes, it pushes player config and
 * icon placement into the page as JavaScript, then either starts the video or, after skip was
 * clicked, switches the page into end-card mode. The activity's atomic flags choose the path:
 * skipClicked selects video or end card, endCardVisible makes onAdShown fire once, and
 * privacyIconShown gates click reporting. On the video path it also opens a fresh OMID session
 * from the context OmidSessionSetup stored on the activity. Load, network and renderer failures
 * report an error or a close, depending on the stage, and finish the activity.
 */
package app.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties
import com.safedk.android.utils.Logger
import mraid.BannerAdState
import org.json.JSONObject
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import tech.jalvalor.altenia.vast.ShowFullScreenVideo

internal class VideoWebViewClient(private val videoActivity: ShowFullScreenVideo) : WebViewClient() {

    /**
     * The first try block sets up the page and picks the video or end-card path. Only the video
     * path falls through to the OMID session setup below.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            // rendered is set first, so it holds even if a later step throws.
            videoActivity.rendered.set(true)

            val iconWidth = ShowFullScreenVideo.iconWidth
            val iconHeight = ShowFullScreenVideo.iconHeight
            val hPos = ShowFullScreenVideo.iconHorizontalPosition
            val vPos = ShowFullScreenVideo.iconVerticalPosition
            // JSONObject.quote turns each value into an escaped, double-quoted JS string literal;
            // for example width 15 becomes "15px".
            val hPosJs = JSONObject.quote(hPos)
            val vPosJs = JSONObject.quote(vPos)
            val iconWidthJs = JSONObject.quote("${iconWidth}px")
            val iconHeightJs = JSONObject.quote("${iconHeight}px")

            // The side opposite each anchor is unset so that an earlier rule cannot pull the icon
            // away. For example, right and top unset left and bottom.
            val oppositeHor = if (hPos == "right") "left" else "right"
            val oppositeVer = if (vPos == "bottom") "top" else "bottom"
            // true only for the top-right corner; every other placement passes false to
            // setPlayerConfig.
            val isPrivacyPresent = (hPos == "right" && vPos == "top")

            // The flag keeps onAdShown to one call, even though this handler runs again when the
            // end-card page loads.
            if (!videoActivity.endCardVisible.get()) {
                ShowFullScreenVideo.adEventListener?.onAdShown()
                videoActivity.endCardVisible.set(true)
            }

            // The config text is quoted as a JS string and parsed by JSON.parse inside the page,
            // so bad JSON fails in the page and not in this catch.
            val privacyIconJS = "javascript:window.setPlayerConfig(JSON.parse(${JSONObject.quote(ShowFullScreenVideo.defaultEndCardText)}), $isPrivacyPresent)"

            val updatePrivacyStyles = """
                        (function() {
                            var el = document.getElementById('privacyImage');
                            if (!el) return;
                            el.style.setProperty('position', 'fixed', 'important');
                            el.style.setProperty('width', $iconWidthJs, 'important');
                            el.style.setProperty('height', $iconHeightJs, 'important');
                            el.style.setProperty($vPosJs, '10px', 'important');
                            el.style.setProperty($hPosJs, '10px', 'important');
                            el.style.setProperty('$oppositeVer', 'unset', 'important');
                            el.style.setProperty('$oppositeHor', 'unset', 'important');
                            el.style.setProperty('display', 'block', 'important');
                        })();
                        """.trimIndent()
            // Both scripts go in one call; the style script returns early when the page has no
            // privacyImage element.
            videoActivity.webView?.evaluateJavascript("$privacyIconJS;\n$updatePrivacyStyles", null)

            // End-card path: after a skip, this page load is the end card. It sets state DEFAULT,
            // fires the MRAID ready and state-change events, and starts the end cards at index 0.
            if (videoActivity.skipClicked.get()) {
                // Setting this flag enables click reporting in shouldOverrideUrlLoading.
                videoActivity.privacyIconShown.set(true)
                videoActivity.loadState = BannerAdState.DEFAULT
                videoActivity.mraidBridge?.fireEvent("fireMraidReadyEvent")
                videoActivity.mraidBridge?.fireEvent("fireMraidStateChangeEvent?newAdState=${videoActivity.loadState}")
                // endCardUrl holds the CMP data set through PlayerConfigStore, and the page parses
                // it as JSON.
                val json = JSONObject.quote(ShowFullScreenVideo.endCardUrl)
                videoActivity.webView?.evaluateJavascript("javascript:initEndCards(JSON.parse($json))", null)
                videoActivity.endCardIndex = 0
                ShowFullScreenVideo.adEventListener?.onEndCardChanged(0)
                // End cards do not start an OMID session.
                super.onPageFinished(view, url)
                return
            } else {
                // Video path: moves the controls away from the icon's corner. With the icon at
                // bottom right, the CTA goes to the bottom left. With the icon at top left or top
                // right, both mute buttons go to the bottom left. Any other placement moves
                // nothing.
                val updateButtons = """
                                (function() {
                                    var x = $hPosJs;
                                    var y = $vPosJs;
                                    var m = '10px';
                                    function pin(el, top, right, bottom, left) {
                                        if (!el) return;
                                        el.style.setProperty('position', 'fixed', 'important');
                                        el.style.setProperty('top',    top    !== null ? top    : 'unset', 'important');
                                        el.style.setProperty('right',  right  !== null ? right  : 'unset', 'important');
                                        el.style.setProperty('bottom', bottom !== null ? bottom : 'unset', 'important');
                                        el.style.setProperty('left',   left   !== null ? left   : 'unset', 'important');
                                    }
                                    var mute   = document.getElementById('muteButton');
                                    var unmute = document.getElementById('unMuteButton');
                                    var cta    = document.getElementById('ctaButton');
                                    
                                     if (y === 'bottom' && x === 'right') {
                                        pin(cta, null, null, m, m);
                                    } else if (y === 'top' && x === 'left') {
                                        pin(mute,   null, null, m, m);
                                        pin(unmute, null, null, m, m);
                                    } else if (y === 'top' && x === 'right') {
                                        pin(mute,    null, null, m, m);
                                        pin(unmute,  null, null, m, m);
                                    }
                                })();
                                """.trimIndent()
                // beginVideo gets the skip offset and true, and the button script runs right after
                // it in the same evaluation.
                videoActivity.webView?.evaluateJavascript("beginVideo(${videoActivity.skipOffset}, true);\n$updateButtons", null)
            }
        } catch (t: Throwable) {
            // Before a skip a setup failure counts as error 900, and after a skip only a close is
            // reported. The finally block makes sure the base handler still runs.
            try {
                if (!videoActivity.skipClicked.get()) {
                    ShowFullScreenVideo.adEventListener?.onError(900, "${t.message}\n${t.stackTrace.joinToString("\n")}")
                } else {
                    ShowFullScreenVideo.adEventListener?.onClose("")
                }
                videoActivity.finish()
            } finally {
                super.onPageFinished(view, url)
            }
            return
        }
        // Failures in OMID setup are ignored, so measurement problems never end the ad.
        try {
            if (videoActivity.partner != null) {
                val sessionContext: AdSessionContext? = videoActivity.adSessionContext
                if (sessionContext != null) {
                    // Any earlier session is finished first, so an old session is never left
                    // running beside the new one.
                    if (videoActivity.adSession != null) {
                        videoActivity.adSession?.finish()
                        videoActivity.adSession = null
                    }
                    // The view is registered and the event objects are created before start(), and
                    // loaded() is sent only after the session has started.
                    videoActivity.adSession = AdSession.createAdSession(
                        videoActivity.adSessionConfiguration,
                        sessionContext
                    )

                    videoActivity.adSession?.registerAdView(videoActivity.webView)

                    videoActivity.adEvents = AdEvents.createAdEvents(videoActivity.adSession)

                    videoActivity.mediaEvents = MediaEvents.createMediaEvents(videoActivity.adSession)

                    videoActivity.adSession?.start()

                    // Marks the media as skippable at skipOffset, not autoplay, in a standalone
                    // position.
                    val vastProperties = VastProperties.createVastPropertiesForSkippableMedia(
                        videoActivity.skipOffset,
                        false,
                        Position.STANDALONE
                    )

                    videoActivity.adEvents?.loaded(vastProperties)
                }
            }
        } catch (_: Throwable) {
        }
        super.onPageFinished(view, url)
    }

    /**
     * Only main-frame timeouts, host lookup failures and connect failures end the ad. Other errors
     * are logged and passed to the base handler.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        try {
            // A null error is passed straight to the base handler without logging.
            error ?: run {
                super.onReceivedError(view, request, error)
                return
            }
            synchronized(videoActivity) { videoActivity.debugLog += "\nNetwork Error Received - Error is ${error.description} and code is ${error.errorCode} and is MainFrame ${request?.isForMainFrame == true} and url is ${request?.url} " }

            if (request?.isForMainFrame == true && (error.errorCode == ERROR_TIMEOUT || error.errorCode == ERROR_HOST_LOOKUP
                || error.errorCode == ERROR_CONNECT)
            ) {
                // Before the ad has been shown, this reports error 402 with the collected debug
                // log; once shown, a close is reported instead.
                if (!videoActivity.endCardVisible.get()) {
                    ShowFullScreenVideo.adEventListener?.onError(402, "Network Error Info Logs are \n${videoActivity.debugLog} ")
                } else {
                    ShowFullScreenVideo.adEventListener?.onClose("")
                }
                videoActivity.finish()
                return

            }

            super.onReceivedError(view, request, error)
        } catch (_: Throwable) {
        }
    }
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        try {
            // HTTP errors are only logged and never end the ad.
            synchronized(videoActivity) { videoActivity.debugLog += "\nHTTP Error Received - code=${errorResponse?.statusCode} and is MainFrame ${request?.isForMainFrame == true} and url=${request?.url}" }
            super.onReceivedHttpError(view, request, errorResponse)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returning true tells WebView the app has handled the renderer crash, so the app process is
     * not killed. The dead view is destroyed and the ad ends, as error 900 before a skip or as a
     * close after it.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.let {
            try {
                it.destroy()
            } catch (_: Throwable) {
            }
        }
        try {
            if (!videoActivity.skipClicked.get()) {
                ShowFullScreenVideo.adEventListener?.onError(900, "Render process gone")
            } else {
                ShowFullScreenVideo.adEventListener?.onClose("")
            }
            videoActivity.finish()
        } catch (_: Throwable) {
        }
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        try {
            // Each request is only logged, and the base result lets WebView load it normally.
            synchronized(videoActivity) { videoActivity.debugLog += "\nShouldInterceptRequest Received. IsMainFrame=${request?.isForMainFrame} and url=${request?.url}" }
            return super.shouldInterceptRequest(view, request)
        } catch (_: Throwable) {
            return super.shouldInterceptRequest(view, request)
        }
    }
    /**
     * Always returns true, so the WebView never navigates by itself. Before a skip, links are
     * dropped; after a skip, they open through an external ACTION_VIEW activity.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            if (videoActivity.skipClicked.get()) {
                if (Uri.parse(url) != null) {

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivityWithSafeDkLog(videoActivity, intent)


                    videoActivity.mraidBridge?.fireEvent("open")
                }
                // The click goes to the listener with the current end-card index and zero
                // coordinates, and an OMID click interaction is posted to the main thread.
                if (videoActivity.privacyIconShown.get()) {
                    ShowFullScreenVideo.adEventListener?.onClick(videoActivity.endCardIndex, 0, 0)
                    ThreadManager.runOnMainThread {
                        sendUserClickEvent(videoActivity)
                    }
                }

            }
        } catch (_: Throwable) {
        }

        super.shouldOverrideUrlLoading(view, url)
        return true
    }

    companion object {
        /**
         * Does nothing when no OMID session created media events, and any library error is
         * swallowed.
         */
        fun sendUserClickEvent(
            videoActivity: ShowFullScreenVideo
        ) {
            try {
                videoActivity.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (_: Throwable) {
            }
        }

        /**
         * The log line is written before the null check, so a null intent is logged but starts
         * nothing.
         */
        fun startActivityWithSafeDkLog(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
