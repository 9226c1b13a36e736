package ui

import tech.jalvalor.core_sdk.R

/** The views of LayoutIds.fullScreenLayoutId. */
object ViewIds {
    val webViewId1 = R.id.webViewId1

    /** Hidden until the ad's script calls android.enableCloseActivity(). */
    val closeButtonId = R.id.closeButtonId

    /** Hidden until ShowFullScreenStatic.showAdOptOut(). */
    val adOptOutButtonId = R.id.adOptOutButtonId
}
