package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One SSP's stats inside one ad unit's stats for one day. used is set once the entry has been
 * sent to the server.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d6")
data class SspStats(
    @SerialName("a") val name: String = "",
    @SerialName("b") val loadTimes: TimingParameters = TimingParameters(),
    @SerialName("c") val loadTimeStats: TimingParameters = TimingParameters(),
    @SerialName("d") val requests: Timestamps = Timestamps(),
    @SerialName("e") val counts: Timestamps = Timestamps(),
    @SerialName("f") var revenue: Double = 0.0,
    @SerialName("g") var revenueCount: Long = 0L,
    @SerialName("h") var used: Boolean = false
)
