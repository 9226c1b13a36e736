package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An in-house ad as sent by the server: g requests per h seconds is its frequency cap, i to j
 * the time window it may show in, k its floor price and o its weight in the random choice.
 * c is the ad unit id a request for this ad uses. Every element is optional.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h4")
data class ErrorLog2(
    @SerialName("a") val adUnitId: String = "",
    @SerialName("b") val b: String = "",
    @SerialName("c") val c: String = "",
    @SerialName("d") val adId: String = "",
    @SerialName("e") val creativeId: String = "",
    @SerialName("f") val campaignId: String = "",
    @SerialName("g") val g: Int = 0,
    @SerialName("h") val h: Int = 0,
    @SerialName("i") val i: Long = 0L,
    @SerialName("j") val j: Long = 0L,
    @SerialName("k") val k: Double = 0.0,
    @SerialName("l") val placementId: String = "",
    @SerialName("m") val siteId: String = "",
    @SerialName("n") val zoneId: String = "",
    @SerialName("o") val o: Int = 0
)
