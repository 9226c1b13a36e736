/*
 * This client drives a static full-screen ad through state it shares with its
 * ShowFullScreenStatic: the rendered flag, the OMID session and events, the MRAID bridge, the info
 * logs and the static callback. The rendered flag guards the one-time setup after load and later
 * decides whether a lost renderer counts as a close or as a failed show. Each step sits in try
 * blocks, so a failure is swallowed or logged and never escapes to the WebView.
 */
package ui

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import mraid.BannerAdState
import tech.jalvalor.altenia.ShowFullScreenStatic
import viewability.DelayedTask

/**
 * Web view client of the static full-screen ad. Once the page has loaded it marks the ad rendered,
 * starts the OMID session (as the banner does), tells mraid.js the ad is ready, reports the ad
 * displayed, shows the opt-out icon when the bid asks for it and reports viewability after 2 s on
 * screen. Every navigation is a click: it is reported and opened outside the app.
 */
internal class WebClient(private val activity: ShowFullScreenStatic) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // getAndSet makes the setup run once, even if the page finishes loading again. A null view
        // returns before the flag is touched, so a later call with a real view can still run the
        // setup.
        if (view == null || activity.rendered.getAndSet(true)) return
        try {
            if (Omid.isActive()) {
                val adSession = AdSession.createAdSession(
                    AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.HTML_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NONE,
                        false
                    ),
                    AdSessionContext.createHtmlAdSessionContext(
                        Partner.createPartner("crackletech", "1.5.2"), view, "", null
                    )
                )
                adSession.registerAdView(view)
                adSession.start()
                activity.adSession = adSession
                // Both events are sent right after start, in the order loaded and then impression,
                // and kept on the activity with the session.
                activity.adEvents = AdEvents.createAdEvents(adSession).apply {
                    loaded()
                    impressionOccurred()
                }
            }
        } catch (e: Throwable) {
            // The OMID failure is only logged. The MRAID, display and viewability steps below are
            // in their own try block, so they still run.
            activity.infoLogs += "\nOMID setup failed - ${e.message} "
        }
        try {
            activity.mraidBridge?.fireEvent("fireMraidReadyEvent")
            activity.mraidBridge?.fireEvent("fireMraidStateChangeEvent?newAdState=${BannerAdState.DEFAULT}")
            ShowFullScreenStatic.callback?.onAdDisplayed()
            if (activity.iconDisplay) activity.showAdOptOut()
            // DelayedTask checks visibility every 2000 ms until the view is shown, so the
            // viewability callback may come well after display.
            DelayedTask(view, { ShowFullScreenStatic.callback?.onAdViewabilityGenerated() }, 2000L).start()
        } catch (_: Throwable) {
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            ShowFullScreenStatic.callback?.onAdClicked()
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            activity.mraidBridge?.fireEvent("open")
        } catch (_: Throwable) {
        }
        // Returning true keeps the WebView from loading the URL itself, so the ad page stays in
        // place, even when opening the URL threw.
        return true
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            view?.destroy()
        } catch (_: Throwable) {
        }
        try {
            // If the page had rendered, a lost renderer ends the ad as closed. Otherwise it is
            // reported as a failed show with code 900.
            if (activity.rendered.get()) ShowFullScreenStatic.callback?.onAdClosed()
            else ShowFullScreenStatic.callback?.onAdFailedToShow(900, "Render process gone")
            activity.finish()
        } catch (_: Throwable) {
        }
        // Returning true tells Android that the app has handled the lost renderer, so the app
        // process is not killed with it.
        return true
    }
}
