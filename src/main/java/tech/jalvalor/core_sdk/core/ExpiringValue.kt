package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The per-ad-unit notice records, with the time of the last floor refresh in a.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h5")
data class ExpiringValue(
    @SerialName("a") val a: Long = 0L,
    @SerialName("b") val adItemList: AdItemList<BidderConfig> = AdItemList()
)
