/*
 * Wraps a CrackleNewAdListener for rewarded video and adds cleanup around the events it passes on.
 * Display runs the callback first. Show failure and dismissal clear isRewardedAdCalled and the
 * handler's video cache before forwarding. Load events are dropped, and show failures are also
 * reported through adapter.reportError.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

internal class RewardedAdListener(
    private val listener: CrackleNewAdListener,
    private val handler: Any,
    private val callback: () -> Unit,
    private val adapter: ZZS5,
) : CrackleNewAdListener {

    override fun onAdDisplayed() {
        callback.invoke()
        listener.onAdDisplayed()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
    }

    override fun onAdFailedToLoad(adsError: AdsError) {

    }

    override fun onAdLoaded(revenue: Double) {

    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        (handler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)
        val message = "onShowFailRwdInRwd?" + adsError.message
        adapter.reportError(message)
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        ZZS5.isRewardedAdCalled.set(false)
        (handler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }

}
