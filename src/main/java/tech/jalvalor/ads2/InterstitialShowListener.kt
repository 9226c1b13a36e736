/*
 * Translates MBridge new-interstitial callbacks into CrackleNewAdListener events. A show runs the
 * caller's callback, then reports display and impression. Closing or failing to show clears the
 * shared interstitial flag on ZZS12 and the handler's video cache before the listener is told, and
 * failures also go to the owner's error report. Load, resource, end-card, video-complete and
 * reward-close callbacks do nothing here.
 */
package tech.jalvalor.ads2


import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.s5.ZZS5 as ZZS12

internal class InterstitialShowListener(
    private val showCallback: () -> Unit,
    private val listener: CrackleNewAdListener,
    private val interstitialHandler: Any,
    private val owner: ZZS12,
) : NewInterstitialListener {
    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onEndcardShow(ids: MBridgeIds?) = Unit

    override fun onVideoComplete(ids: MBridgeIds?) = Unit

    override fun onShowFail(
        ids: MBridgeIds?,
        reason: String?,
    ) {
        ZZS12.isInterstitialAdCalled.set(false)
        (interstitialHandler as MBNewInterstitialHandler).clearVideoCache()
        listener.onAdFailedToShow(AdsError(0, reason.orEmpty()))
        // The report embeds the raw reason, so a null reason appears as "null" here, while the
        // AdsError above gets an empty message.
        owner.reportError("onShowFailIntInInt?$reason")
    }

    /**
     * This close callback does nothing, so the flag and cache are reset only through onAdClose and
     * onShowFail.
     */
    override fun onAdCloseWithNIReward(
        ids: MBridgeIds?,
        rewardInfo: RewardInfo?,
    ) {
    }

    override fun onAdClose(
        ids: MBridgeIds?,
        rewardInfo: RewardInfo?,
    ) {
        ZZS12.isInterstitialAdCalled.set(false)
        (interstitialHandler as MBNewInterstitialHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) = Unit

    override fun onResourceLoadSuccess(ids: MBridgeIds?) = Unit

    override fun onResourceLoadFail(
        ids: MBridgeIds?,
        reason: String?,
    ) = Unit

    override fun onAdShow(ids: MBridgeIds?) {
        showCallback.invoke()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }
}
