package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Impressions and clicks of one in-house ad not yet reported to the server.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h2")
data class InHouseStat(
    @SerialName("a") val adId: String = "",
    @SerialName("b") var impressions: Int = 0,
    @SerialName("c") var clicks: Int = 0
)
