package ads.util

import tech.jalvalor.altenia.AdError

/** The errors the AlteNia SDK itself reports to the ad listeners' onAdLoadFailed. */
object AdErrorCode {
    val NOT_INITIALIZED = AdError(-1, "SDK is not initialized")
    val EMPTY_AD_UNIT = AdError(1, "Ad unit id is empty")
    val NO_AD_SIZES = AdError(2, "No ad sizes set")
    val NO_BID = AdError(3, "No bid")
    val INTERNAL_ERROR = AdError(5, "Internal Error")
    val CREATION_FAILED = AdError(6, "Ad view creation failed")
}
