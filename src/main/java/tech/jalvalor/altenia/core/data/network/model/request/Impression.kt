package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One impression slot; banner ("bn") is sent for banner requests only. */
@Serializable
@Keep
data class Impression(
    val id: String,
    @SerialName("bn") val banner: Banner? = null,
    val tagId: String,
    @SerialName("bF") val bidFloor: Double,
    @SerialName("sdkV") val sdkVersion: String
)
