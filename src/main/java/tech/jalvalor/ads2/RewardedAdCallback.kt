/*
 * Wraps another CrackleNewAdListener for a rewarded video, forwarding clicks, displays and
 * impressions. On dismissal or show failure it first resets isRewardedAdCalled and clears the
 * handler's video cache, then forwards the event. Failure also sends a tagged report.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.out.MBRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

/**
 * handler must be an MBRewardVideoHandler, or the dismiss and failure paths throw
 * ClassCastException.
 */
class RewardedAdCallback(listener: CrackleNewAdListener, handler: Any, onShown: () -> Unit, mintegralSsp: ZZS12) :
    CrackleNewAdListener {
    private val listener = listener
    private val handler = handler
    private val onShown = onShown
    private val mintegralSsp = mintegralSsp
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        ZZS12.isRewardedAdCalled.set(false)
        (handler as MBRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onAdDisplayed() {
        // onShown runs before the wrapped listener hears of the display.
        onShown()
        listener.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        (handler as MBRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)
        // Report the show failure together with the SDK versions
        val message = "onShowFailRwdInRwdInt?" + adsError.message
        mintegralSsp.reportError(message)
    }

    /**
     * Load events are dropped, so the wrapped listener never learns of loads through this object.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {}
    override fun onAdImpression() {
        listener.onAdImpression()
    }

    override fun onAdLoaded(revenue: Double) {}
}
