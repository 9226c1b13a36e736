/*
 * Forwards MBridge bid interstitial events to a CrackleNewAdListener. A shown ad runs the
 * callback, then reports display and impression. Close and show failure both clear
 * isInterstitialAdCalled and the handler's video cache before telling the listener, and show
 * failures also go to adapter.reportError with the SDK message. Load, resource and video progress
 * events are ignored.
 */
package tech.jalvalor.ads2

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5

internal class InterstitialListener(
    private val callback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val handler: Any,
    private val adapter: ZZS5,
) : NewInterstitialListener {

    override fun onAdShow(p0: MBridgeIds?) {
        callback.invoke()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
        ZZS5.isInterstitialAdCalled.set(false)
        (handler as MBBidNewInterstitialHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onShowFail(p0: MBridgeIds?, p1: String?) {
        ZZS5.isInterstitialAdCalled.set(false)
        (handler as MBBidNewInterstitialHandler).clearVideoCache()
        listener.onAdFailedToShow(
            AdsError(
                code = 0,
                message = p1.orEmpty(),
            )
        )
        // If p1 is null, the concatenation yields the text null, unlike the orEmpty used for the
        // AdsError above.
        val message = "onShowFailIntInInt?" + p1
        adapter.reportError(message)
    }

    override fun onAdClicked(p0: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onVideoComplete(p0: MBridgeIds?) {

    }

    override fun onEndcardShow(p0: MBridgeIds?) {

    }

    override fun onLoadCampaignSuccess(p0: MBridgeIds?) {

    }

    override fun onResourceLoadSuccess(p0: MBridgeIds?) {

    }

    override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {

    }

    override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {

    }

}
