package tech.jalvalor.core_sdk.core

/**
 * A bid won in an in-app auction, waiting in BidRequester.bidQueue. InAppBid() with no arguments
 * stands for "no bid": its SSP name is empty.
 */
class InAppBid(
    // the bid price
    val p: Double = 0.0,
    // wall-clock time in ms after which the bid is dropped
    val expiry: Long = 0L,
    // name of the SSP that made the bid
    val n: String = "",
    // the bid token handed to the SSP when it loads the bid: a String, or a List for some formats
    val o: Any = "",
    // the Crackle ad unit id (AdUnitConfig.b) the bid was made for
    val adId: String = "",
    val isBidding: Boolean = false,
    // the SSP's own ad unit id the bid was made for; used as the ad unit id when loading the bid
    val i: String = ""
)
