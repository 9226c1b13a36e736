/*
 * Wraps a Crackle ad listener for a rewarded MBridge video and forwards click, display,
 * impression, dismiss and show-failure events. On dismiss or a failed show it first clears
 * ZZS5.isRewardedAdCalled and the handler's video cache. Load events are ignored.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

class RewardedAdCallback(
    private val adListener: CrackleNewAdListener,
    private val videoHandler: Any,
    private val onDisplayed: () -> Unit,
    private val adapter: ZZS5
) : CrackleNewAdListener {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdDismissed() {
        // videoHandler is cast to MBBidRewardVideoHandler next, so any other type throws
        // ClassCastException before the listener is told.
        ZZS5.isRewardedAdCalled.set(false)
        (videoHandler as MBBidRewardVideoHandler).clearVideoCache()
        adListener.onAdDismissed()
    }

    override fun onAdDisplayed() {
        onDisplayed()
        adListener.onAdDisplayed()
    }

    override fun onAdFailedToLoad(adsError: AdsError) {

    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        (videoHandler as MBBidRewardVideoHandler).clearVideoCache()
        adListener.onAdFailedToShow(adsError)
        // A message of timeout is reported as onShowFailRwdInRwdInt?timeout.
        val errorMessage = "onShowFailRwdInRwdInt?${adsError.message}"
        adapter.reportError(errorMessage)
    }

    override fun onAdImpression() {
        adListener.onAdImpression()
    }

    override fun onAdLoaded(ecpm: Double) {

    }
}
