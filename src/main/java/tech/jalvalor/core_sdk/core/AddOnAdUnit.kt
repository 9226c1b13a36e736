package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings of the SSP named a inside an ad unit: its share c of the price, its own ad unit
 * id and its frequency cap (frequencyCap loads per frequencyWindowSeconds). Every element is
 * optional.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g1")
data class AddOnAdUnit(
    @SerialName("a") val a: String = "",
    @SerialName("b") val b: Double = 0.0,
    @SerialName("c") val c: Double = 0.0,
    @SerialName("d") val d: Double = 0.0,
    @SerialName("e") val e: Boolean = false,
    @SerialName("f") val adUnitId: String = "",
    @SerialName("g") val frequencyCap: Int = 0,
    @SerialName("h") val frequencyWindowSeconds: Int = 0
)
