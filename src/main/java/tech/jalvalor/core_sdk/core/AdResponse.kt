package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A server model: a is required, the others are optional and nullable.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o3")
data class AdResponse(
    @SerialName("a") val a: String,
    @SerialName("b") val b: Int? = null,
    @SerialName("c") val c: Int? = null,
    @SerialName("d") val d: Int? = null,
    @SerialName("e") val e: Boolean? = null,
    @SerialName("f") val f: String? = null,
    @SerialName("g") val g: String? = null
)
