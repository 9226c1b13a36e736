/*
 * Pairs a name with a list of FailureCallback entries, both serialized under short keys.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either key may be missing when decoding; the property defaults then fill it.
 */
@Keep
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d2")
data class NamedPayload(
    @SerialName("a") val name: String = "",
    @SerialName("b") val options: AdItemList<FailureCallback> = AdItemList()
)
