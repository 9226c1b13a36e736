/*
 * Stores a cache result on one rewarded interstitial, replacing its cachedAd every time it is
 * invoked.
 */
package ad.callbacks

import functions.RevenueCallback
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

internal class RewardedInterstitialSetter(
	private val rewardedInterstitial: CrackleRewardedInterstitialAd,
) : RevenueCallback<CacheAd, Unit> {
	override fun invoke(cacheAd: CacheAd) {
		rewardedInterstitial.cachedAd = cacheAd
	}
}
