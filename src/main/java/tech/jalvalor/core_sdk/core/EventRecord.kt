/*
 * Immutable event value with text fields, a Double score and a Long timestamp, encoded by
 * kotlinx.serialization.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys a to f, not the property names, form the encoded format.
 */
@Keep
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.b1")
data class EventRecord(
    @SerialName("a")
    val label: String,
    @SerialName("b")
    val category: String,
    @SerialName("c")
    val source: String,
    @SerialName("d")
    val score: Double,
    @SerialName("e")
    val timestamp: Long,
    @SerialName("f")
    val payload: String
)
