package cache

import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

/** A bid kept for a later banner load, until [expiry] (epoch millis). */
data class CachedBid(
    val response: BidResponse?,
    val expiry: Long
)
