package resources

import tech.jalvalor.core_sdk.R

/** String resources the SDK's own views use. */
object SdkStrings {
    /** Countdown label of the full-screen ad; takes the seconds left. */
    val skipCountdown: Int = R.string.skip_countdown
}
