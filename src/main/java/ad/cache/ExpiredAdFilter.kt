package ad.cache

import tech.jalvalor.core_sdk.core.InAppBid

/**
 * Matches bids that have expired or carry an empty token.
 */
internal object ExpiredAdFilter : (InAppBid) -> Boolean {
    /**
     * Uses wall-clock time. A bid whose expiry equals the current millisecond is kept.
     */
    override fun invoke(bid: InAppBid): Boolean =
        bid.expiry < System.currentTimeMillis() || bid.o.toString().isEmpty()
}
