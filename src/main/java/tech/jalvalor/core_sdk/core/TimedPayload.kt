package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.AdItemList
import ad.cache.AppStore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If key "a" is absent, createdAt takes the clock time when the object is built or decoded.
 */
@Keep
@Serializable
data class TimedPayload(
    @SerialName("a")
    var createdAt: Long = System.currentTimeMillis(),
    @SerialName("b")
    var meta: AdItemList<MetaEntry> = AdItemList(),
    @SerialName("c")
    var tag: String = "",
    @SerialName("d")
    val kind: String = AppStore.defaultKind()
)
