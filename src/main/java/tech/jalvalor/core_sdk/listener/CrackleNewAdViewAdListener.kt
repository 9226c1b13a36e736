package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd

/** Events of a banner or native ad. */
@Keep
interface CrackleNewAdViewAdListener {
    fun onAdLoaded(crackleAd: CrackleAd)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
    fun onAdImpression()
}
