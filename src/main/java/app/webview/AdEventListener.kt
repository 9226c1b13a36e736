package app.webview

/**
 * Events of the full-screen VAST player (ShowFullScreenVideo and its web view client), as
 * RewardedAdEventHandler2 hears them. Set on ShowFullScreenVideo.adEventListener before the
 * activity starts.
 */
interface AdEventListener {
    /** The page has loaded and the ad is on screen (once per show). */
    fun onAdShown()
    fun onAdImpression()
    fun onVideoStart(pWidth: String, pHeight: String, iconVis: String, muted: Boolean)

    /** A second of playback has passed; [index] is the playhead in seconds. */
    fun onVideoProgress(index: Int)
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onVideoComplete()
    fun onVideoPaused()
    fun onVideoResumed()
    fun onMute()
    fun onUnmute()

    /** The video has been on screen for 2 seconds. */
    fun onAdViewabilityGenerated()

    /** The skip (close) button was tapped. */
    fun onSkipClick()

    /** The video was skipped before it completed. */
    fun onSkipped()

    /** End card [index] is now shown. */
    fun onEndCardChanged(index: Int)

    /** A click on the video ([index] -1) or on end card [index], at [posX], [posY]. */
    fun onClick(index: Int, posX: Int, posY: Int)
    fun onPrivacyIconClick()

    /** The player closed; [msg] is empty for a normal close, else what went wrong. */
    fun onClose(msg: String)
    fun onError(errCode: Int, errMsg: String)
}
