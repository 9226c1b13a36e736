package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The frequency-cap records kept by FrequencyCapManager. No hand-written serializer describes
 * it, so the class keeps the default serial name.
 */
@Serializable
data class FrequencyCapState(
    @SerialName("a") val a: AdItemList<FrequencyCapRecord> = AdItemList()
)
