package callbacks

/**
 * Events of a static full-screen ad (ShowFullScreenStatic): FullScreenCallbackProxy passes them to
 * the ad's own handler (RewardedAdEventHandler, InterstitialAdEventListener).
 */
interface AdCallback {
    fun onAdDisplayed()
    fun onAdClicked()

    /** The ad has been on screen for 2 seconds. */
    fun onAdViewabilityGenerated()
    fun onAdClosed()
    fun onAdFailedToShow(errCode: Int, errMsg: String)
}
