package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Impressions of one ad type so far and its click-through rate (clicks / impressions). */
@Serializable
@Keep
data class DeviceExtensions(
    var impressionDepth: Int,
    var adCTR: Float
)
