package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One SSP's stats inside one ad unit's day as sent to the server: j to w are the counters, in
 * order. Every element is required.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i3")
data class ShowCallbackAdapter(
    @SerialName("a") val appName: String,
    @SerialName("b") val sdkVersion: String,
    @SerialName("c") val sessionId: String,
    @SerialName("d") val appKey: String,
    @SerialName("e") val sspDemand: String,
    @SerialName("f") val uniqueId: String,
    @SerialName("g") val payloadName: String,
    @SerialName("h") val adId: String,
    @SerialName("i") val creativeId: String,
    @SerialName("j") val j: String,
    @SerialName("k") val k: String,
    @SerialName("l") val l: String,
    @SerialName("m") val m: String,
    @SerialName("n") val n: String,
    @SerialName("o") val o: String,
    @SerialName("p") val p: String,
    @SerialName("q") val q: String,
    @SerialName("r") val r: String,
    @SerialName("s") val s: String,
    @SerialName("t") val t: String,
    @SerialName("u") val u: String,
    @SerialName("v") val v: String,
    @SerialName("w") val w: String,
    @SerialName("x") val price: String,
    @SerialName("y") val extra: String
)
