/*
 * Wraps a CrackleNewAdListener for a rewarded video and passes display, impression, click, dismiss
 * and show-failure events through, while dropping load results. Before the listener hears of a
 * dismissal or show failure, the wrapper clears the shared rewarded flag on ZZS12 and the
 * MBRewardVideoHandler's video cache. Failures are also sent to the owner's error report. On
 * display, displayCallback runs before the listener.
 */
package tech.jalvalor.ads2


import com.mbridge.msdk.out.MBRewardVideoHandler

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class RewardedAdListenerWrapper(
    private val listener: CrackleNewAdListener,
    private val rewardVideoHandler: Any,
    private val displayCallback: () -> Unit,
    private val owner: ZZS12,
) : CrackleNewAdListener {
    /**
     * Load events stop here, so the wrapped listener never receives them through this wrapper.
     */
    override fun onAdLoaded(revenue: Double) = Unit

    override fun onAdFailedToLoad(adsError: AdsError) = Unit

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        (rewardVideoHandler as MBRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)
        owner.reportError("onShowFailRwdInRwd?${adsError.message}")
    }

    override fun onAdDisplayed() {
        displayCallback.invoke()
        listener.onAdDisplayed()
    }

    override fun onAdDismissed() {
        ZZS12.isRewardedAdCalled.set(false)
        (rewardVideoHandler as MBRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onAdImpression() = listener.onAdImpression()

    override fun onAdClicked() = listener.onAdClicked()
}
