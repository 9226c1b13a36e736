package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** The answer of an SSP to a bid request (SSP.getBid): a bid is ready, or none came. */
@Keep
interface AdLoadCallback {
    fun onAdReady()
    fun onAdError(adsError: AdsError)
}
