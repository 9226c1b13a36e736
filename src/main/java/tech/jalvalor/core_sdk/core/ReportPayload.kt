package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Thirteen required strings. Nothing in the SDK builds or reads one apart from ReportGroup.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o5")
data class ReportPayload(
    @SerialName("a") val a: String,
    @SerialName("b") val b: String,
    @SerialName("c") val c: String,
    @SerialName("d") val d: String,
    @SerialName("e") val e: String,
    @SerialName("f") val f: String,
    @SerialName("g") val g: String,
    @SerialName("h") val h: String,
    @SerialName("i") val i: String,
    @SerialName("j") val j: String,
    @SerialName("k") val k: String,
    @SerialName("l") val l: String,
    @SerialName("m") val m: String
)
