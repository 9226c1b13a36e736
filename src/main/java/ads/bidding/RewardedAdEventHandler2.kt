/*
 * Turns each player callback for one rewarded ad into outgoing tracking requests and app listener
 * calls, reading every URL list from the ad object it was built with. Most VAST events are sent
 * twice, first from the wrapper-level tracking events in resolvedVastAd and then from the
 * creative's own linear tracking events, each filtered by TextSource event type. Bid-response
 * trackers go through BidRequestManager.pingUrl, and VAST lists go through ErrorUrlDispatcher.
 * Atomic flags on the ad (impressionFired, impressionTrackersFired, companionStartFired,
 * companionEndFired, clickTracked) let several sends happen only on the first matching callback.
 * onClose and onError end with the same teardown, which marks the ad as not showing and drops its
 * view reference.
 */
package ads.bidding

import app.bidding.BidRequestManager
import app.vast.ErrorUrlDispatcher
import app.vast.TextSource
import app.webview.AdEventListener
import app.webview.PlayerConfigStore
import ads.util.TrackingHelper
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd
import tech.jalvalor.altenia.data.CrackleReward
import tech.jalvalor.altenia.vast.ShowFullScreenVideo
import tech.jalvalor.altenia.vast4.ActiveView

/**
 * Routes player events for one rewarded ad to its tracking URLs. Every handler catches Throwable,
 * so a failed tracking call never reaches the player. Each ErrorUrlDispatcher call runs only when
 * ad.vastResolver?.errorReporter is non-null. The BidRequestManager pings run either way.
 */
class RewardedAdEventHandler2(
    private val ad: CrackleRtbRewardedAd
) : AdEventListener {

    /**
     * Sets the player state to muted fullscreen on both the ad and its request context before any
     * dispatch, so the context passed along with the mute URLs already carries the new state.
     */
    override fun onMute() {
        try {
            ad.playerState = "muted,fullscreen"
            ad.requestContext?.playerState = "muted,fullscreen"
            if (ad.vastResolver?.errorReporter != null) {
                // The safe-call chain turns a missing resolved ad or tracking list into an empty
                // list, so dispatchErrorUrls gets a non-null list here.
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.MUTE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                // This applies the same MUTE filter to the creative's linear tracking events. If
                // both the wrapper and the creative list a mute URL, both are sent, one after the
                // other.
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.MUTE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.vastAd?.inline?.creatives
                    ?.filter { it.linear != null }
                    ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
                    ?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * This mirrors onMute. The state goes back to plain "fullscreen" on the ad and the context,
     * and then the UNMUTE URLs go out from the wrapper list and then the creative list.
     */
    override fun onUnmute() {
        try {
            ad.playerState = "fullscreen"
            ad.requestContext?.playerState = "fullscreen"
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.UNMUTE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.UNMUTE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.vastAd?.inline?.creatives
                    ?.filter { it.linear != null }
                    ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
                    ?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * compareAndSet(false, true) lets only the first call through, so a repeated impression
     * callback neither counts again nor re-sends trackers.
     */
    override fun onAdImpression() {
        try {
            if (ad.impressionFired.compareAndSet(false, true)) {
                // The shared rewarded impression counter goes up once per ad object, because it
                // sits inside the compareAndSet gate.
                TrackingHelper.rewardedImpressionCount.incrementAndGet()
                // Marks the impression trackers as sent, so onEndCardChanged does not send
                // collectedImpressions again after this.
                ad.impressionTrackersFired.set(true)
                // The bid-response impression tracker is pinged whether or not an error reporter
                // exists. A null tracker is handed to pingUrl unchanged.
                BidRequestManager.pingUrl(ad.bidResponse?.impressionTracker)
                // When collectedImpressions is null, nothing is sent here. impressionTrackersFired
                // is already set by then, so onEndCardChanged will not send them either.
                ad.resolvedVastAd?.collectedImpressions?.let { impressions ->
                    val urls = impressions.map { it.url }
                    if (ad.vastResolver?.errorReporter != null) {
                        ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    override fun onVideoStart(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) {
        try {
            // Width and height arrive as strings, so "1080" and "1920" give a viewportSize of
            // "1080,1920".
            ad.viewportSize = "$pWidth,$pHeight"
            ad.playerState = if (muted) "muted,fullscreen" else "fullscreen"
            // The context fields are copied from the ad after both values are computed, so the ad
            // and its context hold the same size and state before any start URL is sent.
            ad.requestContext?.videoSize = ad.viewportSize
            ad.requestContext?.playerState = ad.playerState
            // The sends go in this order: creativeView from the wrapper, creativeView from the
            // creative, then start from the wrapper and start from the creative.
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.CREATIVE_VIEW }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.CREATIVE_VIEW }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.START }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.START }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            // Only the exact value "none" skips the icon view trackers. When the ad has no icon,
            // the list is null and is passed to the dispatcher unchanged.
            if (iconVis != "none") {
                if (ad.vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = ad.icon?.iconViewTracking, adRequestCtx = ad.requestContext)
                }
            }
            // This picks the ActiveView extensions out of all collected extensions. mapNotNull
            // drops any without a measurable impression URL, so two extensions with one URL
            // between them yield a one-item list.
            val activeViewUrls = ad.resolvedVastAd?.collectedExtensions
                ?.filterIsInstance<ActiveView>()
                ?.mapNotNull { it.measurableImpressionUrl }
                ?: emptyList()
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = activeViewUrls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onFirstQuartile() {
        try {
            // The quartile handlers ping a bid-response tracker first and then send the VAST
            // lists. Here it is the first-quarter tracker; onMidpoint, onThirdQuartile and
            // onVideoComplete use the second, third and fourth trackers.
            BidRequestManager.pingUrl(ad.bidResponse?.firstQuarterTracker)
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.FIRST_QUARTILE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.FIRST_QUARTILE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * index selects a companion end card. An out-of-range index makes getOrNull return null
     * instead of throwing.
     */
    override fun onEndCardChanged(index: Int) {
        try {
            // The URL falls back in this order: the companion's static resource URL if it is
            // non-empty, then the media file URL, then an empty string. With two companions, index
            // 5 has no entry, so the media file URL is used.
            val companionUrl = ad.companions.getOrNull(index)
                ?.staticResource?.url?.takeIf { it.isNotEmpty() }
                ?: ad.mediaFile?.url
                ?: ""
            ad.requestContext?.mediaUrl = companionUrl
            // The chosen companion's creativeView URLs are sent on every end-card change, unlike
            // the gated sends below.
            val trackingUrls = ad.companions.getOrNull(index)?.trackingEvents
                ?.filter { it.event == TextSource.CREATIVE_VIEW }?.map { it.url } ?: emptyList()
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = trackingUrls, adRequestCtx = ad.requestContext)
            }
            // companionStartFired lets the creativeView URLs of all resource-less companions go
            // out only on the first end-card change.
            if (ad.companionStartFired.compareAndSet(false, true)) {
                val allCompanionStartUrls = ad.resolvedVastAd?.companionsWithoutResource
                    ?.flatMap { it.companionAds?.companions ?: emptyList() }
                    ?.flatMap { it.trackingEvents }
                    ?.filter { it.event == TextSource.CREATIVE_VIEW }
                    ?.map { it.url } ?: emptyList()
                if (ad.vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = allCompanionStartUrls, adRequestCtx = ad.requestContext)
                }
            }
            // This is skipped once onAdImpression has set the flag. Otherwise the impression list
            // is sent on the first end-card change and the flag is set here.
            if (ad.impressionTrackersFired.compareAndSet(false, true)) {
                ad.resolvedVastAd?.collectedImpressions?.let { impressions ->
                    val urls = impressions.map { it.url }
                    if (ad.vastResolver?.errorReporter != null) {
                        ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    override fun onSkipClick() {
        try {
            // rewardGiven is set only after the listener call and the ping have run. If either
            // throws, the flag stays false and a later skip click tries again.
            if (!ad.rewardGiven.get()) {
                ad.adListener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
                BidRequestManager.pingUrl(ad.bidResponse?.rewardedUrl)
                ad.rewardGiven.set(true)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Tells the app listener that the ad is displayed and has an impression, then sends the LOADED
     * URLs from the wrapper and the creative. This listener impression call is not gated by
     * impressionFired.
     */
    override fun onAdShown() {
        try {
            ad.adListener?.onAdDisplayed()
            ad.adListener?.onAdImpression()
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.LOADED }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.LOADED }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onVideoProgress(index: Int) {
        try {
            // index keys a map from progress slots to URL lists. A missing key returns at once
            // with nothing sent.
            val trackingUrls = ad.slotEvents[index] ?: return
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = trackingUrls, adRequestCtx = ad.requestContext)
            }
            // When the map is mutable, the slot is removed after this call, even if nothing was
            // dispatched. The same index firing again then finds no entry. A read-only map keeps
            // the entry.
            if (ad.slotEvents is MutableMap) {
                (ad.slotEvents as MutableMap).remove(index)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onThirdQuartile() {
        try {
            // The third-quarter tracker from the bid response is pinged before the THIRD_QUARTILE
            // lists.
            BidRequestManager.pingUrl(ad.bidResponse?.thirdQuarterTracker)
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.THIRD_QUARTILE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.THIRD_QUARTILE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onPrivacyIconClick() {
        try {
            // Sends the icon's click tracking URLs. A missing icon or click block yields null,
            // which is passed straight to the dispatcher.
            val companionUrls = ad.icon?.iconClicks?.iconClickTrackings
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = companionUrls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Pause sends only the two VAST lists, with no bid-response ping. onSkipped and onVideoResumed
     * have the same shape.
     */
    override fun onVideoPaused() {
        try {
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.PAUSE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.PAUSE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onVideoComplete() {
        try {
            // Completion pings the fourth-quarter tracker from the bid response before the
            // COMPLETE lists.
            BidRequestManager.pingUrl(ad.bidResponse?.fourthQuarterTracker)
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.COMPLETE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.COMPLETE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            // Viewability is reported from three sources in order: the bid-response
            // viewabilityUrl, the VAST ViewableImpression viewable URLs, then the ActiveView
            // extension URLs.
            BidRequestManager.pingUrl(ad.bidResponse?.viewabilityUrl)
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = ad.resolvedVastAd?.viewableImpression?.viewableUrls, adRequestCtx = ad.requestContext)
            }
            // This uses the same ActiveView selection as onVideoStart but reads
            // viewableImpressionUrl, so one extension can feed both events.
            val viewableUrls = ad.resolvedVastAd?.collectedExtensions
                ?.filterIsInstance<ActiveView>()
                ?.mapNotNull { it.viewableImpressionUrl }
                ?: emptyList()
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = viewableUrls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * An index of -1 is a click on the video. Any other value is taken as a companion index.
     */
    override fun onClick(index: Int, position: Int, offset: Int) {
        try {
            ad.adListener?.onAdClicked()
            // A zero position is stored as "-1", while position 120 with offset 30 gives "120,30".
            ad.lastClickPosition = if (position != 0) {
                "$position,$offset"
            } else {
                "-1"
            }
            // The click position stays on the request context only while this call's URLs are
            // sent. The last steps reset both copies to "-1".
            ad.requestContext?.clickPosition = ad.lastClickPosition
            if (index == -1) {
                if (ad.vastResolver?.errorReporter != null) {
                    // Video click trackings come from every wrapper's videoClicks, flattened into
                    // one list. The creative's own clickTrackings follow.
                    val trackings = ad.resolvedVastAd?.wrapperVideoClicks
                        ?.flatMap { it.clickTrackings }
                        ?.map { it.url } ?: emptyList()
                    ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = trackings, adRequestCtx = ad.requestContext)
                }
                if (ad.vastResolver?.errorReporter != null) {
                    val trackings = ad.creative?.linear?.videoClicks?.clickTrackings
                        ?.map { it.url } ?: emptyList()
                    ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = trackings, adRequestCtx = ad.requestContext)
                }
            } else {
                // An index past the end of the companion list gives an empty list rather than an
                // exception.
                val companionTrackings = ad.companions.getOrNull(index)?.companionClickTrackings ?: emptyList()
                if (ad.vastResolver?.errorReporter != null) {
                    ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = companionTrackings, adRequestCtx = ad.requestContext)
                }
                // companionEndFired lets the click trackings of all resource-less companions go
                // out only on the first companion click.
                if (ad.companionEndFired.compareAndSet(false, true)) {
                    val allCompanionClickUrls = ad.resolvedVastAd?.companionsWithoutResource
                        ?.flatMap { it.companionAds?.companions ?: emptyList() }
                        ?.flatMap { it.companionClickTrackings }
                        ?.map { it } ?: emptyList()
                    if (ad.vastResolver?.errorReporter != null) {
                        ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = allCompanionClickUrls, adRequestCtx = ad.requestContext)
                    }
                }
            }
            // The bid-response click tracker is pinged on every click. The shared click counter
            // rises only on the first click, through clickTracked.
            BidRequestManager.pingUrl(ad.bidResponse?.clickTracker)
            if (ad.clickTracked.compareAndSet(false, true)) {
                TrackingHelper.rewardedClickCount.incrementAndGet()
            }
            ad.lastClickPosition = "-1"
            ad.requestContext?.clickPosition = "-1"
        } catch (e: Throwable) {
        }
    }

    override fun onSkipped() {
        // Skip sends the SKIP lists only. The reward is handled in onSkipClick, not here.
        try {
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.SKIP }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.SKIP }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onVideoResumed() {
        try {
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.RESUME }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.RESUME }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onMidpoint() {
        try {
            // The midpoint handler pings the second-quarter tracker from the bid response before
            // the MIDPOINT lists.
            BidRequestManager.pingUrl(ad.bidResponse?.secondQuarterTracker)
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.MIDPOINT }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.MIDPOINT }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onClose(msg: String) {
        try {
            // The listener hears of the dismissal before any tracking, so the app is told even if
            // a later step throws.
            ad.adListener?.onAdDismissed()
            // Both closeLinear and close URLs are sent, each from the wrapper and then the
            // creative, making four sends in all.
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.CLOSE_LINEAR }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.CLOSE_LINEAR }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.resolvedVastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TextSource.CLOSE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            if (ad.vastResolver?.errorReporter != null) {
                val urls = ad.creative?.linear?.trackingEvents
                    ?.filter { it.event == TextSource.CLOSE }?.map { it.url } ?: emptyList()
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = urls, adRequestCtx = ad.requestContext)
            }
            // Clearing the cached assets has its own try, so a failure here does not skip the
            // teardown and logging that follow.
            try {
                ad.clearCachedAsset("video")
                ad.clearCachedAsset("icon")
            } catch (e: Throwable) {
            }
            // The teardown marks the ad as not showing, clears and drops the view reference, nulls
            // the adEventListener slot on ShowFullScreenVideo, and calls setCmpData with an empty
            // string.
            ad.isShowing.set(false)
            ad.viewReference?.clear()
            ad.viewReference = null
            ShowFullScreenVideo.adEventListener = null
            PlayerConfigStore.setCmpData("")
            // A non-empty msg is logged as a rendering error together with the ad markup. With an
            // empty msg, a log is written only when impressionFired was never set, and it carries
            // asset download and connection details. A normal close after an impression writes no
            // log.
            if (msg != "") {
                BidRequestManager.addErrorLog(
                    ad.adUnitId,
                    "Sdk Ver: 2.2.29  Time is : ${System.currentTimeMillis()}\n" +
                        "Adm is ${ad.adm} Error While Rendering Is: $msg",
                    ad.errorLogEndpoint
                )
            } else if (!ad.impressionFired.get()) {
                BidRequestManager.addErrorLog(
                    ad.adUnitId,
                    "Sdk Ver: 2.2.29 No Impression Error" +
                        " Time is : ${System.currentTimeMillis()} Adm is ${ad.adm}" +
                        " assetDownloaded: ${ad.assetDownloaded}" +
                        "  assetDownloadedPassed: ${ad.assetDownloadedPassed}" +
                        "  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo}",
                    ad.errorLogEndpoint
                )
            }
        } catch (e: Throwable) {
        }
    }

    override fun onError(index: Int, errMsg: String) {
        try {
            // The listener is told that display failed before the error code is derived and any
            // URLs are sent.
            ad.adListener?.onAdFailedToDisplay(errMsg)
            // Index 200 becomes 405, 402 stays 402, and any other index, for example 404, becomes
            // 900.
            val errCode = when (index) {
                200 -> 405
                402 -> 402
                else -> 900
            }
            // The code is stored on the request context before collectedErrorUrls are dispatched
            // with that same context.
            ad.requestContext?.errorCode = errCode
            if (ad.vastResolver?.errorReporter != null) {
                ErrorUrlDispatcher.dispatchErrorUrls(errorUrls = ad.resolvedVastAd?.collectedErrorUrls, adRequestCtx = ad.requestContext)
            }
            // This has its own try, for the same reason as in onClose: the log and the reset
            // below still run.
            try {
                ad.clearCachedAsset("video")
                ad.clearCachedAsset("icon")
            } catch (e: Throwable) {
            }
            // Unlike onClose, onError always writes a log, and the log holds the raw index rather
            // than the mapped code.
            BidRequestManager.addErrorLog(
                ad.adUnitId,
                "Sdk Ver: 2.2.29" +
                    "  assetDownloaded: ${ad.assetDownloaded}" +
                    "  assetDownloadedPassed: ${ad.assetDownloadedPassed}" +
                    "  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo}" +
                    " Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $index\n" +
                    "Adm is \n ${ad.adm}",
                ad.errorLogEndpoint
            )
            // Same teardown as onClose.
            ad.isShowing.set(false)
            ad.viewReference?.clear()
            ad.viewReference = null
            ShowFullScreenVideo.adEventListener = null
            PlayerConfigStore.setCmpData("")
        } catch (e: Throwable) {
        }
    }
}
