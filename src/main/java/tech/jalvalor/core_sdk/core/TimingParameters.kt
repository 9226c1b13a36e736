package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Running statistics of a duration in milliseconds. min starts at Long.MAX_VALUE so that the
 * first sample, taken with min(min, sample), becomes the minimum.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d4")
data class TimingParameters(
    @SerialName("a") var total: Long = 0L,
    @SerialName("b") var count: Long = 0L,
    @SerialName("c") var max: Long = 0L,
    @SerialName("d") var min: Long = Long.MAX_VALUE
)
