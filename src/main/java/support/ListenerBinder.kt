package support

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Sets on a Mintegral rewarded-video handler one listener that passes its events to a
 * [CrackleNewAdListener] and the reward of a completed view to a [CrackleUserRewardListener].
 */
internal object ListenerBinder {
    /** The callers pass the handler again as [ad]; the listener needs nothing more from it. */
    fun bind(
        handler: MBBidRewardVideoHandler,
        listener: CrackleNewAdListener,
        rewardListener: CrackleUserRewardListener,
        ad: Any
    ) {
        handler.setRewardVideoListener(object : RewardVideoListener {
            override fun onLoadSuccess(ids: MBridgeIds?) {}

            // The video is cached and can be shown: that is the load. The price is the caller's.
            override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                listener.onAdLoaded(0.0)
            }

            override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
                listener.onAdFailedToLoad(AdsError(0, message.orEmpty()))
            }

            override fun onAdShow(ids: MBridgeIds?) {
                listener.onAdDisplayed()
                listener.onAdImpression()
            }

            override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                if (rewardInfo != null && rewardInfo.isCompleteView) {
                    rewardListener.onUserRewarded(
                        CrackleReward(rewardInfo.rewardAmount?.toIntOrNull() ?: 1, rewardInfo.rewardName.orEmpty())
                    )
                }
                listener.onAdDismissed()
            }

            override fun onShowFail(ids: MBridgeIds?, message: String?) {
                listener.onAdFailedToShow(AdsError(0, message.orEmpty()))
            }

            override fun onVideoAdClicked(ids: MBridgeIds?) {
                listener.onAdClicked()
            }

            override fun onVideoComplete(ids: MBridgeIds?) {}

            override fun onEndcardShow(ids: MBridgeIds?) {}
        })
    }
}
