package tech.jalvalor.core_sdk.core

import ad.cache.ConcurrentQueueCollection
import ad.cache.ConcurrentQueueSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The request times, in milliseconds, counted against the frequency cap of the unit a.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f2")
data class FrequencyCapRecord(
    @SerialName("a") val a: String,
    @SerialName("b")
    @Serializable(with = ConcurrentQueueSerializer::class)
    val b: ConcurrentQueueCollection<Long> = ConcurrentQueueCollection()
)
