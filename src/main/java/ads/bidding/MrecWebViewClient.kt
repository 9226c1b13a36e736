/*
 * Drives a video ad hosted in a WebView through its page loads, link clicks and renderer crashes,
 * keeping all its state in the shared CrackleRtbMrecVideo object. The first finished load marks
 * the video started, passes the player its config, opens an OMID session and fires LOADED
 * trackers. Any later load marks it ready, sends the MRAID ready and state events, starts the end
 * cards and fires creativeView trackers, plus the impression once. Links are taken over only after
 * the skipped flag is set, and click trackers fire only once ready. Every load also pins the
 * privacy icon, and a five-second timer loads the end card if no impression came.
 */
package ads.bidding

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

import app.vast.ErrorUrlDispatcher
import app.vast.EventType

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties

import org.json.JSONObject

import tech.jalvalor.altenia.ads.CrackleRtbMrecVideo
import tech.jalvalor.altenia.core.domain.manager.ThreadManager

import mraid.BannerAdState

    class MrecWebViewClient(private val video: CrackleRtbMrecVideo) : WebViewClient() {
        /**
         * Returning true tells the WebView the renderer crash was handled, so the app process is
         * not killed; the video is destroyed first and any error from that is ignored.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            try {
                video.destroy()
            } catch (e: Throwable) {}
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            try {
                // Links are taken over only for a non-null, non-empty URL once skipped is set;
                // otherwise, or if anything below throws before the return, the base class
                // decides.
                if (url != null && url != "" && video.skipped.get()) {
                    video.openUrl(url)
                    video.mraidBridge?.fireEvent("open")

                    // The URL is opened and the MRAID open event sent on any such click, but click
                    // trackers fire only after a later page load has set ready.
                    if (video.ready.get()) {
                        try {
                            // Companion click tracking
                            val clickTrackingEvents = video.companions.getOrNull(video.endCardIndex)
                                ?.companionClickTrackings ?: emptyList()
                            // Trackers of the current end card (the companion at endCardIndex,
                            // none if out of range) go out on every click, and only when the VAST
                            // document has an error reporter, the same gate used for every
                            // dispatch here.
                            if (video.vastDocument?.errorReporter != null) {
                                ErrorUrlDispatcher.dispatchErrorUrls(clickTrackingEvents, video.adReport)
                            }

                            // endCardClicked lets the click trackers of companions without
                            // resource go out on the first click only.
                            if (!video.endCardClicked.get()) {
                                video.endCardClicked.set(true)
                                val companionClickTracking =
                                    video.vastAd?.companionsWithoutResource?.flatMap { it.companionAds?.companions ?: emptyList() }?.flatMap { it.companionClickTrackings } ?: emptyList()
                                if (video.vastDocument?.errorReporter != null) {
                                    ErrorUrlDispatcher.dispatchErrorUrls(companionClickTracking, video.adReport)
                                }
                            }
                        } catch (e: Throwable) {}

                        // OMID / VIEWABILITY
                        ThreadManager.runOnMainThread {
                            // Posted to the main thread after the trackers; their errors are
                            // swallowed, so this still runs.
                            reportClickEvent(video)
                        }
                    }
                    // Returning true keeps the WebView from navigating to the URL itself.
                    return true
                }
            } catch (e: Throwable) {}
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            try {
                // started splits the loads: the first finished load takes this branch, every later
                // one the else branch.
                if (!video.started.get()) {
                    video.started.set(true)
                    // Hand the player its configuration
                    val sessionId = JSONObject.quote(video.sessionId)
                    // JSONObject.quote makes a JS string literal, so the page gets the raw text
                    // and JSON.parse decodes it as JSON; the OMID session is then started on the
                    // main thread.
                    video.webView?.evaluateJavascript("javascript:window.setPlayerConfig(JSON.parse($sessionId),true)", null)

                    // OMID / Viewability
                    ThreadManager.runOnMainThread { startOmidSession(video) }

                    // LOADED tracking events
                    try {
                        // LOADED trackers come from both the wrapper's linear tracking and the
                        // linear creative's own tracking; each list is empty when its source is
                        // missing.
                        val trackingEvents =
                            video.vastAd?.wrapperLinearTrackingEvents
                                ?.filter { it.event == EventType.LOADED }
                                ?.map { it.url }
                                ?: emptyList()
                        if (video.vastDocument?.errorReporter != null) {
                            ErrorUrlDispatcher.dispatchErrorUrls(trackingEvents, video.adReport)
                        }

                        val linearTrackingEvents = video.linearCreative
                            ?.linear
                            ?.trackingEvents
                            ?.filter { it.event == EventType.LOADED }
                            ?.map { it.url }
                            ?: emptyList()
                        if (video.vastDocument?.errorReporter != null) {
                            ErrorUrlDispatcher.dispatchErrorUrls(linearTrackingEvents, video.adReport)
                        }
                    } catch (e: Throwable) {}
                } else {
                    // ready and the DEFAULT state are set before the MRAID events, so the
                    // state-change event carries DEFAULT.
                    video.ready.set(true)

                    video.bannerAdState = BannerAdState.DEFAULT

                    // MRAID ready and state change events
                    video.mraidBridge?.fireEvent("fireMraidReadyEvent")
                    video.mraidBridge?.fireEvent(
                        "fireMraidStateChangeEvent?newAdState=" + video.bannerAdState
                    )

                    // Set up the player and the end cards
                    val sessionId = JSONObject.quote(video.sessionId)
                    // The player config is sent again on this load, then initEndCards gets
                    // trackingData passed the same quoted way.
                    video.webView?.evaluateJavascript(
                        "javascript:window.setPlayerConfig(JSON.parse($sessionId), true)",
                        null
                    )
                    val encoded = JSONObject.quote(video.trackingData)
                    video.webView?.evaluateJavascript("javascript:window.initEndCards(JSON.parse($encoded))", null)
                    // The first companion becomes the shown end card; the creativeView lookup
                    // below and the click lookups read it through endCardIndex.
                    video.endCardShown.set(true)
                    video.endCardIndex = 0

                    try {
                        // Report the first companion's static resource, else the media file
                        val staticResources = video.companions.getOrNull(0)?.staticResource?.url?.takeIf { it.isNotEmpty() }
                        // Example: a first companion whose static URL is empty falls back to
                        // mediaInfo's URL, and with neither the report gets an empty string.
                        video.adReport?.mediaUrl = staticResources ?: video.mediaInfo?.url ?: ""

                        // creativeView tracking events
                        val companionTrackingEvents =
                            video.companions.getOrNull(video.endCardIndex)
                                ?.trackingEvents
                                ?.filter { it.event == EventType.CREATIVE_VIEW }
                                ?.map { it.url }
                                ?: emptyList()
                        if (video.vastDocument?.errorReporter != null) {
                            ErrorUrlDispatcher.dispatchErrorUrls(companionTrackingEvents, video.adReport)
                        }
                        // Unlike their click trackers, these creativeView trackers are not guarded
                        // and go out on every later load.
                        val companionTrackingEvent =
                            video.vastAd?.companionsWithoutResource?.flatMap { it.companionAds?.companions ?: emptyList() }
                                ?.flatMap { it.trackingEvents }
                                ?.filter { it.event == EventType.CREATIVE_VIEW }
                                ?.map { it.url }
                                ?: emptyList()
                        if (video.vastDocument?.errorReporter != null) {
                            ErrorUrlDispatcher.dispatchErrorUrls(companionTrackingEvent, video.adReport)
                        }
                    } catch (e: Throwable) {}

                    // impressionFired lets the listener callback and impression trackers fire at
                    // most once, and tells the five-second timer an impression happened.
                    if (!video.impressionFired.get()) {
                        video.impressionFired.set(true)
                        video.listener?.onAdImpression()

                        // Impression tracking
                        try {
                            val impressions =
                                video.vastAd?.collectedImpressions?.map { it.url }
                            // Impressions go out only when collectedImpressions exists and the
                            // error-reporter gate holds.
                            if (impressions != null && video.vastDocument?.errorReporter != null) {
                                ErrorUrlDispatcher.dispatchErrorUrls(impressions, video.adReport)
                            }
                        } catch (e: Throwable) {}
                    }
                }

                // Position the privacy icon
                val pc = video.companionAd?.width ?: 15
                // Size and sides come from the companion ad, defaulting to 15 by 15 px at top
                // right; oe is the horizontal side opposite pe.
                val pd = video.companionAd?.height ?: 15
                val pe = video.companionAd?.xPosition ?: "right"
                val pf = video.companionAd?.yPosition ?: "top"
                val oe = if (pe == "right") "left" else "right"
                val peLiteral = JSONObject.quote(pe)
                val pfLiteral = JSONObject.quote(pf)
                // Example: pe "left" and pf "bottom" give bottom:0 and left:0 and unset top and
                // right, clearing offsets on the other sides; pe and pf enter as quoted JS
                // strings, pc and pd as they are.
                val pix = """
                    (function() {
                        var el = document.getElementById('privacyImage');
                        if (!el) return;
                        el.style.cssText = 'position:fixed !important; display:block !important; ' +
                            'width:${pc}px !important; height:${pd}px !important; ' +
                            $pfLiteral + ':0px !important; ' + $peLiteral + ':0px !important; ' +
                            '${if (pf == "bottom") "top" else "bottom"}:unset !important; ${oe}:unset !important; ' +
                            'z-index:9999 !important;';
                    })();
                    """.trimIndent()
                // Runs on every finished load, in both branches.
                video.webView?.evaluateJavascript(pix, null)

                // Only while no later load has set ready: the script moves the mute and unmute
                // buttons to top right when the icon sits bottom-left, appending rules so they
                // override earlier ones in cssText.
                if (!video.ready.get()) {
                    try {
                        val mut = """
                            (function() {
                                if ($pfLiteral !== 'bottom' || $peLiteral !== 'left') return;
                            
                                // Privacy icon is bottom-left: move mute/unmute to top-right
                                ['muteButton', 'unMuteButton'].forEach(function(id) {
                                    var el = document.getElementById(id);
                                    if (!el) return;
                                    el.style.cssText = el.style.cssText +
                                        'top:10px !important; right:10px !important; ' +
                                        'bottom:unset !important; left:unset !important;';
                                });
                            })();
                            """.trimIndent()
                        video.webView?.evaluateJavascript(mut, null)

                    } catch (e: Throwable) {}
                }

            } catch (e: Throwable) {
                // A failure is reported with its message and stack trace, unless the ad was
                // already skipped.
                if (!video.skipped.get()) {
                    val error = e.message + "\n" + e.stackTrace.joinToString("\n")
                    video.listener?.onAdFailedToDisplay(error)
                }
            } finally {
                // finally hands the load to the base class whether or not the steps above threw.
                super.onPageFinished(view, url)
            }
        }

        companion object {
            /**
             * Runs only when OMID is active and a partner is set: the stored session reference is
             * cleared, a new session built from the video's config and context, the WebView
             * registered and the event objects created before start(); loaded is sent after start
             * as non-skippable and standalone.
             */
            private fun startOmidSession(video: CrackleRtbMrecVideo) {
                try {
                    if (Omid.isActive() && video.omidPartner != null) {
                        // Cleanup existing session
                        video.adSession?.apply { video.adSession = null }

                        video.adSession = AdSession.createAdSession(video.adSessionConfig, video.adSessionContext)

                        video.adSession?.registerAdView(video.webView)
                        // Omid Video Events Init
                        video.adEvents = AdEvents.createAdEvents(video.adSession)
                        video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)

                        video.adSession?.start()

                        val vastProperties =
                            VastProperties.createVastPropertiesForNonSkippableMedia(false, Position.STANDALONE)

                        // Omid Video Events
                        video.adEvents?.loaded(vastProperties)
                    }
                } catch (e: Throwable) {}

                // Fall back to the end card if there is no impression after 5 s
                try {
                    // Scheduled even when OMID is off or threw, as it has its own try: after 5000
                    // ms the end card loads unless impressionFired was set by then.
                    ThreadManager.runOnMainThreadWithDelayed({ endAdIfNotImpressed(video) }, 5000)
                } catch (e: Throwable) {}
            }

            /**
             * Called from the delayed timer; does nothing once an impression fired.
             */
            private fun endAdIfNotImpressed(video: CrackleRtbMrecVideo) {
                if (!video.impressionFired.get()) {
                    video.loadEndCard()
                }
            }

            /**
             * With no OMID session mediaEvents is null and nothing is sent; any OMID error is
             * swallowed.
             */
            private fun reportClickEvent(video: CrackleRtbMrecVideo) {
                try {
                    video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
                } catch (e: Throwable) {}
            }
        }
    }
