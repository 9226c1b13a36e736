package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit's stats for one day as sent to the server: i to r are the counters, in order.
 * Every element is required.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i2")
data class SspRequestItem(
    @SerialName("a") val appName: String,
    @SerialName("b") val sdkVersion: String,
    @SerialName("c") val sessionId: String,
    @SerialName("d") val appKey: String,
    @SerialName("e") val sspDemand: String,
    @SerialName("f") val uniqueId: String,
    @SerialName("g") val payloadName: String,
    @SerialName("h") val adId: String,
    @SerialName("i") val i: String,
    @SerialName("j") val j: String,
    @SerialName("k") val k: String,
    @SerialName("l") val l: String,
    @SerialName("m") val m: String,
    @SerialName("n") val n: String,
    @SerialName("o") val o: String,
    @SerialName("p") val p: String,
    @SerialName("q") val q: String,
    @SerialName("r") val r: String,
    @SerialName("s") val price: String,
    @SerialName("t") val floor: String
)
