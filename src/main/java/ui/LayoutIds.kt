package ui

import tech.jalvalor.core_sdk.R

/** The layouts of the AlteNia full-screen activities (src/main/res/layout). */
object LayoutIds {
    /** ShowFullScreenStatic: the ad's WebView under a close and an opt-out button. */
    val fullScreenLayoutId = R.layout.full_screen_static
}
