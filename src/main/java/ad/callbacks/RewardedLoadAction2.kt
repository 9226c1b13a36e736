package ad.callbacks

import ad.cache.AdCacheManager
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

/**
 * Hands the rewarded ad's floor price, config and listeners, together with
 * its callbacks, to AdCacheManager.
 */
class RewardedLoadAction2(
    val rewardedAd: CrackleRewardedAd,
    val adUnitId: String
) : () -> Unit {

    override fun invoke() {
        // Each call makes three new callback objects bound to this rewardedAd. Its listeners and
        // floor price are read when this runs.
        AdCacheManager.loadFullScreenAd(
            rewardedAd.floorPrice,
            adUnitId,
            RewardedAdLoadedAction(rewardedAd),
            RewardedAdFailedAction(rewardedAd),
            RewardedAdShownAction(rewardedAd),
            rewardedAd.adConfig,
            rewardedAd.adListener,
            rewardedAd.newAdListener
        )
    }
}
