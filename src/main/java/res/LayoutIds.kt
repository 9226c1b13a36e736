package res

import tech.jalvalor.core_sdk.R

/** The layouts a native ad is drawn into (src/main/res/layout), by the size the ad is shown at. */
object LayoutIds {
    /** 320x50 banner. */
    val banner = R.layout.banner50
    /** 320x100 banner. */
    val largeBanner = R.layout.banner100
    /** 300x250 rectangle for landscape media (aspect ratio 1 or more). */
    val mediumRectangleWide = R.layout.rectangle_wide
    /** 300x250 rectangle for portrait media. */
    val mediumRectangleTall = R.layout.rectangle_tall
    /** Full-screen native ad. */
    val fullScreenNative = R.layout.fullscreen
}
