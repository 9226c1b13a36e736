package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The in-house ads, in b, with two Long values from the server.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h3")
data class ErrorLogBatch(
    @SerialName("a") val a: Long = 0L,
    @SerialName("b") val b: AdItemList<ErrorLog2> = AdItemList(),
    @SerialName("c") val c: Long = 0L
)
