package tech.jalvalor.altenia.core.data.network.model.response

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The wire keys are the short names of ads/serialization/BidResponseSerializer. Every field has a
 * default, so keys missing from the response decode to null instead of failing.
 * privacyIconDisplay alone defaults to false, but an explicit JSON null still yields null.
 */
@Serializable
@Keep
data class BidResponse(
    @SerialName("wp") val price: Double? = null,
    val adm: String? = null,
    @SerialName("dp") val demandPartner: String? = null,
    @SerialName("w") val creativeWidth: Int? = null,
    @SerialName("h") val creativeHeight: Int? = null,
    @SerialName("cU") val clickTracker: String? = null,
    @SerialName("iU") val impressionTracker: String? = null,
    @SerialName("q1") val firstQuarterTracker: String? = null,
    @SerialName("q2") val secondQuarterTracker: String? = null,
    @SerialName("q3") val thirdQuarterTracker: String? = null,
    @SerialName("q4") val fourthQuarterTracker: String? = null,
    @SerialName("exp") val expiryTime: Int? = null,
    @SerialName("log") val logEnabled: Int? = null,
    @SerialName("rU") val rewardedUrl: String? = null,
    @SerialName("vU") val viewabilityUrl: String? = null,
    @SerialName("cP") val customParams: JsonObject? = null,
    @SerialName("rP") val renderingParams: JsonObject? = null,
    @SerialName("oP") val optParams: JsonObject? = null,
    @SerialName("cCP") val coreConfigParams: JsonObject? = null,
    @SerialName("vP") val vastParams: JsonObject? = null,
    @SerialName("pI") val privacyIconDisplay: Boolean? = false,
    @SerialName("cT") val creativeType: String? =null
)
