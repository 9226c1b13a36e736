/*
 * Writes end-card and icon settings into the video activity's shared static fields, where the web
 * view client reads them after each page load.
 */
package app.webview

import tech.jalvalor.altenia.vast.ShowFullScreenVideo

object PlayerConfigStore {

    fun setCmpData(cmpData: String) {
        try {
            ShowFullScreenVideo.endCardUrl = cmpData
        } catch (_: Throwable) {
        }
    }

    fun setPlayerConfig(
        config: String,
        iconWidth: Int?,
        iconHeight: Int?,
        horizontalPosition: String?,
        verticalPosition: String?
    ) {
        try {
            ShowFullScreenVideo.defaultEndCardText = config
            // Missing values fall back to a 15 by 15 icon at the bottom left. Sizes are stored as
            // strings because the client appends px to them.
            ShowFullScreenVideo.iconWidth = iconWidth?.toString() ?: "15"
            ShowFullScreenVideo.iconHeight = iconHeight?.toString() ?: "15"
            ShowFullScreenVideo.iconHorizontalPosition = horizontalPosition ?: "left"
            ShowFullScreenVideo.iconVerticalPosition = verticalPosition ?: "bottom"
        } catch (_: Throwable) {
        }
    }
}
