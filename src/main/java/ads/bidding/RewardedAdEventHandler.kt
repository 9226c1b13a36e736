/*
 * Turns full-screen events into calls on the rewarded ad's listener, tracking pings and shared
 * counters. A close grants the reward once, dismisses the ad, drops its reference and pings the
 * rewarded URL. A failed show resets the same state and logs diagnostics. Atomic flags on the ad
 * keep the reward, the click count and the impression count to one each, even when events repeat.
 */
package ads.bidding

import callbacks.AdCallback
import app.bidding.BidRequestManager
import ads.util.TrackingHelper
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd
import tech.jalvalor.altenia.data.CrackleReward

class RewardedAdEventHandler(private val rewardedAd: CrackleRtbRewardedAd) : AdCallback {
    override fun onAdClosed() {
        try {
            // The first close grants a reward of 1 labeled crackle-reward, and isRewarded blocks a
            // second grant.
            if (!rewardedAd.isRewarded.get()) {
                rewardedAd.listener?.onUserRewarded(
                    CrackleReward(
                        1,
                        "crackle-reward"
                    )
                )
                rewardedAd.isRewarded.set(true)
            }
            rewardedAd.listener?.onAdDismissed()
            // Resetting isShowing and clearing and nulling reference are repeated on the failure
            // path below, so both ways of ending the ad leave it in the same state.
            rewardedAd.isShowing.set(false)
            rewardedAd.reference?.clear()
            rewardedAd.reference = null
            BidRequestManager.pingUrl(rewardedAd.bidResponse?.rewardedUrl)
        }catch (e:Throwable){}
    }

    override fun onAdFailedToShow(errCode: Int, errMsg: String) {
        try {
            rewardedAd.listener?.onAdFailedToDisplay(errMsg)
            rewardedAd.isShowing.set(false)
            rewardedAd.reference?.clear()
            rewardedAd.reference = null
            // The log carries the download flags, connection type, device info, current time,
            // error code, message and full markup.
            BidRequestManager.addErrorLog(
                rewardedAd.sdkTag,
                "Sdk Ver: 2.2.29  assetDownloaded: ${rewardedAd.assetDownloaded}  assetDownloadedPassed: ${rewardedAd.assetDownloadedPassed}  connectionType: ${rewardedAd.connectionType} Device Info: ${rewardedAd.deviceInfo} Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $errCode\n=Adm is \n ${rewardedAd.adm}",
                rewardedAd.demandPartner
            )
        }catch (e:Throwable){}
    }

    override fun onAdClicked() {
        try {
            rewardedAd.listener?.onAdClicked()
            if (!rewardedAd.clickCounted.get()) {
                rewardedAd.clickCounted.set(true)
                TrackingHelper.rewardedClickCount.incrementAndGet()
            }
            // Unlike the counter above, the click tracker is pinged on every click.
            rewardedAd.bidResponse?.clickTracker?.let {
                BidRequestManager.pingUrl(it)
            }
        }catch (e:Throwable){}
    }

    override fun onAdDisplayed() {
        try {
            rewardedAd.listener?.onAdDisplayed()
            rewardedAd.listener?.onAdImpression()
            rewardedAd.isDisplayed.set(true)
            // The listener's display and impression calls fire on every display, but the counter
            // and the impression tracker fire only on the first.
            if (!rewardedAd.impressionCounted.get()) {
                rewardedAd.impressionCounted.set(true)
                TrackingHelper.rewardedImpressionCount.incrementAndGet()
                rewardedAd.bidResponse?.impressionTracker?.let {
                    BidRequestManager.pingUrl(it)
                }
            }
        }catch (e:Throwable){}
    }

    override fun onAdViewabilityGenerated() {
        try {
            rewardedAd.bidResponse?.viewabilityUrl?.let { BidRequestManager.pingUrl(it) }
        }catch (e:Throwable){}
    }
}
