package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three event counters, counted up by AdStatsTracker.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d5")
data class Timestamps(
    @SerialName("a") var requests: Long = 0L,
    @SerialName("b") var impressions: Long = 0L,
    @SerialName("c") var loaded: Long = 0L
)
