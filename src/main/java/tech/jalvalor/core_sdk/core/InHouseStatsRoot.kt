/*
 * A serializable container for the in-house ad counters, one InHouseStat per ad, empty by default.
 */
package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h1")
data class InHouseStatsRoot(
    @SerialName("a") val ads: AdItemList<InHouseStat> = AdItemList()
)
