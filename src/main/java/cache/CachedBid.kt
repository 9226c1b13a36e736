package cache

import app.vast.ResolvedVastAd
import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

/**
 * A bid kept for a later load: the banner's, until [expiry] (epoch millis); the rewarded ad's
 * (TrackingHelper.cachedRewardedBids) with the VAST document parsed after its load had timed out.
 */
data class CachedBid(
    val response: BidResponse?,
    val expiry: Long = 0L,
    val vastDocument: ResolvedVastAd? = null
)
