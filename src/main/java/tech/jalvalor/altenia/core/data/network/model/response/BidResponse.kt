package tech.jalvalor.altenia.core.data.network.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so keys missing from the response decode to null instead of failing.
 * privacyIconDisplay alone defaults to false, but an explicit JSON null still yields null.
 */
@Serializable
@Keep
data class BidResponse(
    val price: Double? = null,
    val adm: String? = null,
    val demandPartner: String? = null,
    val creativeWidth: Int? = null,
    val creativeHeight: Int? = null,
    val clickTracker: String? = null,
    val impressionTracker: String? = null,
    val firstQuarterTracker: String? = null,
    val secondQuarterTracker: String? = null,
    val thirdQuarterTracker: String? = null,
    val fourthQuarterTracker: String? = null,
    val expiryTime: Int? = null,
    val logEnabled: Int? = null,
    val rewardedUrl: String? = null,
    val viewabilityUrl: String? = null,
    val customParams: JsonObject? = null,
    val renderingParams: JsonObject? = null,
    val optParams: JsonObject? = null,
    val coreConfigParams: JsonObject? = null,
    val vastParams: JsonObject? = null,
    val privacyIconDisplay: Boolean? = false,
    val creativeType: String? =null
)
