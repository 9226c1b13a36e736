/*
 * Turns MREC events into calls on the banner view's listener and into tracking pings. On clicks
 * and impressions, the view's atomic flags make the click tracker ping and the shared click and
 * impression counters fire once per view. The impression, quartile and viewability URLs are pinged
 * on every event. A successful load builds ad data from the bid response, filling in defaults for
 * missing fields.
 */
package ads.bidding

import app.bidding.BidRequestManager
import ads.util.TrackingHelper
import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.ads.CrackleRtbBannerView
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse
import tech.jalvalor.altenia.data.AdData
import tech.jalvalor.altenia.listeners.CrackleRtbMrecListener

internal class MrecEventListener(
    private val view: CrackleRtbBannerView,
    private val response: BidResponse,
    private val adm: String
) : CrackleRtbMrecListener {
    override fun onAdClicked() {
        view.listener?.onAdClicked()
        // getAndSet checks and marks in one atomic step, so two quick clicks cannot both ping the
        // tracker.
        if(!view.pending.getAndSet(true)){
            BidRequestManager.pingUrl(response.clickTracker)
            TrackingHelper.bannerClickCount.incrementAndGet()
        }
    }

    override fun onAdDisplayed() {
        view.listener?.onAdDisplayed()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        view.listener?.onAdFailedToDisplay()
        BidRequestManager.addErrorLog(
            view.sdkTag,
            "Sdk Ver: 2.2.29 Adm is " + this@MrecEventListener.adm + " + w: ${view.layoutWidth} h: ${view.layoutHeight} cW: ${view.creativeWidth} cH:${view.creativeHeight} Error is $errMsg",
            view.demandPartner
        )
    }

    override fun onAdFirstQuartileGenerated() {
        BidRequestManager.pingUrl(response.firstQuarterTracker)
    }

    override fun onAdFourthQuartileGenerated() {
        BidRequestManager.pingUrl(response.fourthQuarterTracker)
    }

    override fun onAdImpression() {
        view.listener?.onAdImpression()
        BidRequestManager.pingUrl(response.impressionTracker)
        if(!view.showRequested.get()){
            view.showRequested.set(true)
            TrackingHelper.bannerImpressionCount.incrementAndGet()
        }
    }

    override fun onAdLoadFailed() {
        // Every load failure is reported as code 5 with "Internal Error", and the second argument
        // is null.
        view.listener?.onAdLoadFailed(AdError(5, "Internal Error"),null)
    }

    override fun onAdLoadSucceeded() {
        // A missing price becomes 0.0, a missing expiry becomes 10800 and a missing partner
        // becomes an empty string; the sizes come from the view's creative dimensions.
        view.listener?.onAdLoadSucceeded(
            AdData(
                response.price ?: 0.0,
                view.creativeWidth,
                view.creativeHeight,
                response.expiryTime ?: 10800,
                response.demandPartner ?: "",
                response.coreConfigParams
            )
        )
    }

    override fun onAdSecondQuartileGenerated() {
        BidRequestManager.pingUrl(response.secondQuarterTracker)
    }

    override fun onAdThirdQuartileGenerated() {
        BidRequestManager.pingUrl(response.thirdQuarterTracker)
    }

    override fun onAdViewabilityGenerated() {
        BidRequestManager.pingUrl(response.viewabilityUrl)
    }
}
