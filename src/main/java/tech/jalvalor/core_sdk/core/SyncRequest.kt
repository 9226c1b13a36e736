package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the stats upload. Both lists are required, so an empty one is still written.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i1")
data class SyncRequest(
    @SerialName("a") val sspRequestList: List<SspRequestItem>,
    @SerialName("b") val showCallbackAdapterList: List<ShowCallbackAdapter>
)
