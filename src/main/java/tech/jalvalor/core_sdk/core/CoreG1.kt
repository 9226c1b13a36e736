package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g1")
data class CoreG1(
    @SerialName("a") val a: String = "",
    @SerialName("b") val b: Double = 0.0,
    @SerialName("c") val c: Double = 0.0,
    @SerialName("d") val d: Double = 0.0,
    @SerialName("e") val e: Boolean = false,
    @SerialName("f") val f: String = "",
    @SerialName("g") val frequencyCap: Int = 0,
    @SerialName("h") val frequencyWindowSeconds: Int = 0
)
