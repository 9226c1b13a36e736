package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two optional flags. The serial name is the class name.
 */
@Serializable
data class GamParameters(
    @SerialName("a") val a: Boolean? = null,
    @SerialName("b") val b: Boolean? = null
)
