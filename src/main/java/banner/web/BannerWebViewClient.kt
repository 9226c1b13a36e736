/*
 * Drives a banner from the WebView side. When a page finishes, it starts an Open Measurement
 * session if the SDK is active and schedules a delayed action. It then sets the MRAID state to
 * DEFAULT, fires the ready, state and viewability events, tells the listener about display and
 * impression, and pings the impression tracker. A click notifies the listener, pings the click
 * tracker at most once per pending flag and may open the URL in another app. Losing the render
 * process tears the banner down through destroyAd.
 */
package banner.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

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

import mraid.BannerAdState

import ads.bidding.BannerErrorLogger as BannerViewCallback

import viewability.DelayedTask

import ads.util.TrackingHelper

class BannerWebViewClient(val banner: BannerWebView, private val context: Context) : WebViewClient() {
    /**
     * This can run again on a later load, so any earlier session is finished and replaced below.
     */
    override fun onPageFinished(view: WebView?, s: String?) {
        super.onPageFinished(view, s)
        try {
            if (Omid.isActive()) {
                val partner = Partner.createPartner("crackletech","1.5.2")
                if (partner != null) {
                    // Configures an HTML display creative whose impression counts when rendering
                    // begins. Impressions are owned natively and there is no media event owner.
                    val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                      CreativeType.HTML_DISPLAY,
                      ImpressionType.BEGIN_TO_RENDER,
                      Owner.NATIVE,
                      Owner.NONE,
                      false
                    )

                    val adSessionContext =
                        AdSessionContext.createHtmlAdSessionContext(partner, banner, "", null)

                    // Initialize the adSession
                    if (banner.adSession != null) {
                        // Finishing the previous session first means a reload never leaves two
                        // sessions open for one view.
                        banner.adSession?.finish()
                        banner.adSession = null
                    }
                    banner.adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext) // Create the ad session

                    // Register the WebView with the adSession
                    if (banner.adSession != null) banner.adSession!!.registerAdView(banner)
                    // Start the session immediately
                    if (banner.adSession != null) {
                        // The view is registered before the session starts, so measurement covers
                        // this banner.
                        banner.adSession!!.start()
                    }

                    // AdEvents is tied to the new session; loaded is signalled before
                    // impressionOccurred.
                    banner.adEvents = AdEvents.createAdEvents(banner.adSession)

                    // Trigger the Loaded event
                    if (banner.adEvents != null) {
                        banner.adEvents!!.loaded()
                    }

                    // Trigger the Impression event
                    if (banner.adEvents != null) {
                        banner.adEvents!!.impressionOccurred()
                    }
                }
            }
            // Starts whether or not OMID is active, after a 1000 delay. A failure here is caught
            // along with the OMID errors.
            DelayedTask(banner, BannerDelayedAction(banner), 1000).start()
        } catch (e: Throwable) {
            val error = "OMID_BANNER_EXCEPTION $e"
            (banner.listener as BannerViewCallback?)?.reportError(error, false)
        }
        // These MRAID steps sit outside the try, so they run even when the session setup threw.
        banner.bannerAdState = BannerAdState.DEFAULT
        banner.mraidBridge.fireEvent("fireMraidReadyEvent")
        // The state is interpolated by name, for example newAdState=DEFAULT.
        banner.mraidBridge.fireEvent("fireMraidStateChangeEvent?newAdState=${banner.bannerAdState}")
        // Sent without changing banner.viewable, so the next updateViewability call compares
        // against the field, not against this event.
        banner.mraidBridge.fireEvent(
            "fireMraidViewabilityChangeEvent?isVisibleState=true",
        )
        (banner.listener as BannerViewCallback?)?.let { callback ->
            callback.view.listener?.onAdDisplayed()
            callback.view.listener?.run {
                onAdImpression()
            }
            // The impression tracker is pinged on every page finish.
            BidRequestManager.pingUrl(callback.response.impressionTracker)
            if (!callback.view.showRequested.get()) {
                callback.view.showRequested.set(true)
                // This counter is shared through TrackingHelper by every banner, not kept per
                // view.
                val visibleCount = TrackingHelper.bannerImpressionCount
                visibleCount.set(visibleCount.get() + 1)
            }
        }
    }

    /**
     * Returning true tells the WebView the app has handled the dead renderer, so the app process
     * is not killed.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        try {
            banner.destroyAd()
        } catch (e: Throwable) {
            //ignore
        }
        return true
    }

    /**
     * Every navigation is claimed by returning true, so the WebView never loads the new page
     * itself.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String,
    ): Boolean {
        (banner.listener as BannerViewCallback?)?.let { callback ->
            callback.view.listener?.run {
                onAdClicked()
            }
            // getAndSet makes the tracker ping and the count happen only for the first click while
            // pending stays set.
            if (!callback.view.pending.getAndSet(true)) {
                BidRequestManager.pingUrl(callback.response.clickTracker)
                val clickCount = TrackingHelper.bannerClickCount
                clickCount.set(clickCount.get() + 1)
            }
        }
        try {
            if (banner.externalOpenAllowed.get()) {
                val uri = Uri.parse(url)
                uri?.run {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = this
                    // The BROWSABLE category plus the cleared component and selector limit the
                    // intent to browsable handlers chosen by the action and URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    // NEW_TASK is required when starting an activity from a context that may not
                    // be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    // Fires only after startActivity returns; if it throws, the error is swallowed
                    // and no open event is sent.
                    banner.mraidBridge.fireEvent("open")
                }
            }
        } catch (e: Throwable) {
            //ignore
        }
        return true
    }
}
