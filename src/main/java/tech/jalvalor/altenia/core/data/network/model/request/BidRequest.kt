package tech.jalvalor.altenia.core.data.network.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * The body of one bid request (BidApiService.requestBid). No serializer of it is left in the tree,
 * so its keys are the property names.
 *
 * @param flag AlteNia.bidRequestFlag at request time.
 * @param omidVersion the OM SDK version the renderers load ("1.5.2").
 * @param testNet the ad's requireConfigParams.
 * @param f true once the timing config of this ad type ("eT" of its last "oP") has expired.
 */
@Serializable
@Keep
data class BidRequest(
    val device: Device,
    val user: User,
    val app: App,
    val imp: Impression,
    val regulation: Regulation,
    val flag: Boolean,
    val omidVersion: String,
    val testNet: Boolean,
    val f: Boolean
)
