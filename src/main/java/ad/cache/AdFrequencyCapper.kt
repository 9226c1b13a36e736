package ad.cache

import tech.jalvalor.core_sdk.core.InAppBid

/**
 * The in-app bid a load carries: whether there is one to use, using it up, and dropping it for
 * the SSP it belongs to.
 */
object AdFrequencyCapper {

    /**
     * True for a bid that names its SSP and has neither expired nor lost its token; InAppBid()
     * (no bid) gives false.
     */
    fun hasBid(bid: InAppBid): Boolean = bid.n.isNotEmpty() && !ExpiredAdFilter(bid)

    /**
     * Called when [sspName] has loaded: a bid of that SSP is used up, so it leaves the shared
     * queue.
     */
    fun record(bid: InAppBid, sspName: String) {
        if (bid.n == sspName) BidRequester.bidQueue.remove(bid)
    }

    /**
     * The bid without [sspName]'s claim on it: no bid when it belongs to that SSP, else the bid
     * unchanged.
     */
    fun excludeSsp(bid: InAppBid, sspName: String): InAppBid = if (bid.n == sspName) InAppBid() else bid
}
