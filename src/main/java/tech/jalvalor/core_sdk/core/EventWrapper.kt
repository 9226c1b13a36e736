/*
 * Wraps a list of EventRecord values for serialization under key a.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing key a decodes to a new AdItemList().
 */
@Keep
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.b2")
data class EventWrapper(
    @SerialName("a")
    val settings: AdItemList<EventRecord> = AdItemList()
)
