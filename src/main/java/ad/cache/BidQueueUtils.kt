/*
 * Copies each settings item with a non-empty payload into a new InAppBid, with its sixth argument
 * true, and appends them all to BidRequester.bidQueue.
 */
@file:JvmName("BidQueueUtils")

package ad.cache

import tech.jalvalor.core_sdk.core.EventWrapper
import tech.jalvalor.core_sdk.core.InAppBid

fun EventWrapper.enqueueNonEmptyBids() {
    val sanitizedBids = settings.items
        .filter { it.payload.isNotEmpty() }
        .map {
            InAppBid(
                it.score, it.timestamp, it.label, it.payload,
                it.category, true, it.source
            )
        }
    BidRequester.bidQueue.addAll(sanitizedBids)
}
