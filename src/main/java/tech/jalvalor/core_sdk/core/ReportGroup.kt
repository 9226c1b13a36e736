package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A server model: a name and its reports, both required.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o4")
data class ReportGroup(
    @SerialName("a") val a: String,
    @SerialName("b") val b: List<ReportPayload>
)
