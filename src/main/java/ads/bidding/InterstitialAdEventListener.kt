/*
 * Relays interstitial display events to the ad's publisher listener and pings the bid response's
 * tracking URLs. Every handler reads or updates state held on the ad object and catches and
 * discards any Throwable. Failure and close both clear readiness and release the stored activity
 * reference.
 */
package ads.bidding

import ads.util.TrackingHelper
import app.bidding.BidRequestManager
import callbacks.AdCallback
import tech.jalvalor.altenia.ads.CrackleRtbInterstitialAd

internal class InterstitialAdEventListener(private val ad: CrackleRtbInterstitialAd) : AdCallback {

    override fun onAdFailedToShow(errCode: Int, errMsg: String) {
        try {
            ad.listener?.onAdFailedToDisplay(errMsg)
            ad.isAdReady.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            // The log entry carries the impression id, caching flags, connection type, device
            // info, time, error and full markup, tagged with the demand partner.
            BidRequestManager.addErrorLog(
                ad.impressionUrl,
                "Sdk Ver: 2.2.29  assetDownloaded: ${ad.hasImpression}  assetDownloadedPassed: ${ad.videoCached}  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo} Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $errCode\n=Adm is \n ${ad.adm}",
                ad.demandPartner
            )
        } catch (e: Throwable) {
        }
    }

    override fun onAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            ad.isSkipped.set(true)
            // isLoading acts as a once-only guard. The first display raises the global impression
            // count and pings the impression tracker, while later displays only notify the
            // listener.
            if (!ad.isLoading.get()) {
                ad.isLoading.set(true)
                TrackingHelper.interstitialImpressionCount.set(TrackingHelper.interstitialImpressionCount.get() + 1)
                ad.bidResponse?.impressionTracker?.let { BidRequestManager.pingUrl(it) }
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            ad.bidResponse?.viewabilityUrl?.let {
                BidRequestManager.pingUrl(it)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdClicked() {
        try {
            ad.listener?.onAdClicked()
            // isShowing limits the click count to the first click, but the click tracker below is
            // pinged on every click.
            if (!ad.isShowing.get()) {
                ad.isShowing.set(true)
                TrackingHelper.interstitialClickCount.set(TrackingHelper.interstitialClickCount.get() + 1)
            }
            ad.bidResponse?.clickTracker?.let {
                BidRequestManager.pingUrl(it)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdClosed() {
        try {
            ad.listener?.onAdDismissed()
            ad.isAdReady.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
        } catch (e: Throwable) {
        }
    }
}
