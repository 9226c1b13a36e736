package tech.jalvalor.altenia.listeners

import androidx.annotation.Keep

/** Events of a CrackleRtbMrecVideo (VAST video in a 300x250 view). */
@Keep
interface CrackleRtbMrecListener {
    fun onAdLoadSucceeded()
    fun onAdLoadFailed()
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()

    /** The video has been on screen for 2 seconds. */
    fun onAdViewabilityGenerated()
    fun onAdFirstQuartileGenerated()
    fun onAdSecondQuartileGenerated()
    fun onAdThirdQuartileGenerated()
    fun onAdFourthQuartileGenerated()
}
