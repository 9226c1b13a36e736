package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** The older full-screen ad listener: as [CrackleNewAdListener] without the impression. */
@Keep
interface CrackleAdListener {
    fun onAdLoaded(eCpm: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdDisplayed()
    fun onAdFailedToShow(adsError: AdsError)
    fun onAdDismissed()
    fun onAdClicked()
}
