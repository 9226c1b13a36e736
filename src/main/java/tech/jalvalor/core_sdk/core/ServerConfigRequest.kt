package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the server config request, with the in-house counts not yet reported.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i5")
data class ServerConfigRequest(
    @SerialName("a") val packageName: String,
    @SerialName("b") val countryCode: String,
    @SerialName("c") val sdkVersion: String,
    @SerialName("d") val inAppBids: List<InHouseStat>
)
