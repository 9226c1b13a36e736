/*
 * Accepts a bid only when its adId equals sdkInfo.b and some filter's ssp name contains the bid's
 * n; empty filters reject every bid.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.InAppBid

class CredentialMatchPredicate(
    val sdkInfo: AdUnitConfig,
    val filters: List<AdSource>
) : Function1<InAppBid, Boolean> {

    override operator fun invoke(inAppBid: InAppBid): Boolean {
        return inAppBid.adId == sdkInfo.b
                && filters.any { adSource ->
            adSource.ssp.name.contains(inAppBid.n)
        }
    }
}
