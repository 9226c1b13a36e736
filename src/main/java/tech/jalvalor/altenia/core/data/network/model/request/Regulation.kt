package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** COPPA flag, GDPR applies (IABTCF_gdprApplies), GPP string and US privacy string. */
@Serializable
@Keep
data class Regulation(
    @SerialName("cop") val coppa: Int,
    var gdpr: Int,
    var gpp: String,
    @SerialName("usP") var usPrivacy: String
)
