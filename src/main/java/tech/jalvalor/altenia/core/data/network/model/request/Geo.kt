package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Country as an ISO 3166-1 alpha-3 code and the UTC offset in minutes. */
@Serializable
@Keep
data class Geo(
    @SerialName("cn") val country: String,
    @SerialName("off") val utcoffset: Int
)
