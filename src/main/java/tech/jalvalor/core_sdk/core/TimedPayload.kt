package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.AdItemList
import ad.cache.AppStore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If key "a" is absent, lastSyncTime takes the clock time when the object is built or decoded.
 */
@Keep
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d1")
data class TimedPayload(
    @SerialName("a")
    var lastSyncTime: Long = System.currentTimeMillis(),
    @SerialName("b")
    var meta: AdItemList<NamedPayload> = AdItemList(),
    @SerialName("c")
    var savedVersion: String = "",
    @SerialName("d")
    val uid: String = AppStore.defaultKind()
)
