package tech.jalvalor.altenia.listeners

import androidx.annotation.Keep
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.data.AdData

/** Events of a CrackleRtbBannerView (HTML banner or MREC video). */
@Keep
interface CrackleRtbBannerViewListener {
    fun onAdLoadSucceeded(adData: AdData)

    /** [configParams] is the bid's coreConfigParams when a bid came back, else null. */
    fun onAdLoadFailed(errorCode: AdError, configParams: JsonObject?)
    fun onAdFailedToDisplay()
    fun onAdClicked()
    fun onAdDisplayed()
    fun onAdImpression()
}
