/*
 * Stores the CacheAd it receives in the captured rewarded ad's cachedAd property.
 */
package ad.callbacks

import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class RewardedCacheSetter(
    private val ad: CrackleRewardedAd
) : (CacheAd) -> Unit {
    override fun invoke(cacheAd: CacheAd) {
        ad.cachedAd = cacheAd
    }
}
