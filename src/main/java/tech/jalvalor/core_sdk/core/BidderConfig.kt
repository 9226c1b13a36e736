package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Win and loss notices of one ad unit, kept by NoticeSender. bidPrice is the latest price seen.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h6")
data class BidderConfig(
    @SerialName("a") val adUnitId: String = "",
    @SerialName("d") var totalBidCount: Long = 0L,
    @SerialName("e") var bidRevenue: Double = 0.0,
    @SerialName("f") var price: Long = 0L,
    @SerialName("g") var bidPrice: Double = 0.0,
    @SerialName("i") val i: Double = 0.0,
    @SerialName("j") val j: String = ""
)
