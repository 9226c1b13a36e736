package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit's stats for one day, with a list of per-SSP stats. used is set once the entry has
 * been sent to the server.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d3")
data class FailureCallback(
    @SerialName("a") val adUnitId: String = "",
    @SerialName("b") val loadTimes: TimingParameters = TimingParameters(),
    @SerialName("c") val counts: Timestamps = Timestamps(),
    @SerialName("d") val launchCounts: Timestamps = Timestamps(),
    @SerialName("e") var revenue: Double = 0.0,
    @SerialName("f") var revenueCount: Long = 0L,
    @SerialName("g") val sspStats: AdItemList<SspStats> = AdItemList(),
    @SerialName("h") var used: Boolean = false
)
