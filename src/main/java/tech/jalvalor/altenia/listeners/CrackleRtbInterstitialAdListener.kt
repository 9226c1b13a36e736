package tech.jalvalor.altenia.listeners

import androidx.annotation.Keep
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.altenia.AdError
import tech.jalvalor.altenia.data.AdDataFullScreen

/** Events of a CrackleRtbInterstitialAd (VAST video or static HTML, shown full screen). */
@Keep
interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(adData: AdDataFullScreen)

    /** [configParams] is the bid's coreConfigParams when a bid came back, else null. */
    fun onAdLoadFailed(error: AdError, configParams: JsonObject?)
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdDismissed()
}
